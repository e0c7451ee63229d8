package com.welrilix.blu_user;

/**
 * The groups the user admins are the me/groups list in the same store, so this is the groups
 * management screen.
 */
public class ManageMeGroupsActivity extends ManageGroupsActivity {
}
