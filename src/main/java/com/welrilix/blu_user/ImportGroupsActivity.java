package com.welrilix.blu_user;

/**
 * The settings row "Groups": the groups screen, whose pull to refresh imports the user's groups.
 */
public class ImportGroupsActivity extends MeGroupsActivity {
}
