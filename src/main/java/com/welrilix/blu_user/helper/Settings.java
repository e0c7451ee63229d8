/*
 * Builds the fifteen rows of a settings list, each a title, a summary and an enabled flag, and
 * offers static get/set pairs that persist app flags and values through Preferences. getDefault
 * fills three parallel arrays and pairs them by index. getSectionHeader and getSectionHeaderId map
 * the same fifteen positions to group headers, so a row added or moved must be changed in all five
 * arrays together. Summaries are read live from FacebookApp, Permission, PostSettings,
 * Subscription and the stored email, so the list reflects state at the moment it is built. Each
 * accessor creates its own Preferences from the given context and delegates one read or write to
 * it.
 */
package com.welrilix.blu_user.helper;

import android.content.Context;

import com.facebook.Profile;
import com.welrilix.blu_user.R;
import com.welrilix.blu_user.preferences.Preferences;
import com.welrilix.blu_user.subscription.Subscription;

import java.util.ArrayList;
import java.util.List;

public class Settings {
    public static final String KEY_EMAIL = "email";
    public static final String SERVICE_POST = "service post";
    public static final String SERVICE_ALARM = "service alarm";
    public static final int MAX_SELECTIONS = 20;
    public static final String MAX_SELECTIONS_KEY = "max selection key";
    public static final int LIM_SELECTIONS = 50;
    public static final int LIM_SELECTIONS_SUBSCRIPTION = 500;
    public static final String LAST_CATEGORY_SELECTED_KEY = "last selected category key";
    public static final String SHOW_BANNER = "show banner";
    public static final int LAST_SELECTED_CATEGORY = 0;
    public static final String SHOW_HIDE_BANNER_DIALOG_KEY = "show hide banner dialog key";
    public static final String SHOW_RISK_DIALOG_KEY = "show risk dialog key";
    public static final String RANDOM_POSTING_KEY = "random posting key";

    /**
     * One row of the settings list; the three values are set once in the constructor and only read
     * afterwards.
     */
    private String title;
    private String summary;
    private boolean active;

    public Settings(String title, String summary, boolean active) {
        this.title = title;
        this.summary = summary;
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Builds the rows in display order. When not logged in, only the first row, App IDs, is
     * disabled and every other row stays enabled.
     */
    public static List<Settings> getDefault(Context context, boolean inLoginState) {
        List<Settings> settingsList = new ArrayList<>();
        boolean[] actives;
        if (inLoginState)
            actives = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, true, true, true};
        else
            actives = new boolean[]{false, true, true, true, true, true, true, true, true, true, true, true, true, true, true};

        String[] titles = new String[]{"App IDs", "Groups", "Manage", "Permissions", "Login behaviour",
                "Post/comment rate", "Loop posts/comments", "Update status", "Retry", "Subscription",
                "Donate", "Help", "Tutorials", "Policy", "Version"};

        // email holds either an empty suffix or " - " plus the stored email, so the subscription
        // summary reads either "Active" or "Active - " followed by the address. getEmail is called
        // twice here, and each call builds its own Preferences.
        String subs, email = "";

        // A failure while reading the email is only printed, which leaves the suffix empty so the
        // rest of the list still builds.
        try {
            if (getEmail(context) != null)
                email = " - " + getEmail(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no current Facebook profile the summary is plain "Inactive" without the email. With
        // a profile, a non-zero subscription type gives "Active" and zero gives "Inactive", both
        // followed by the email suffix. Any exception here falls back to "Inactive" plus the
        // suffix.
        try {
            if (Profile.getCurrentProfile() != null)
                if (Subscription.getSubscription(context).getType() != 0)
                    subs = "Active" + email;
                else
                    subs = "Inactive" + email;
            else
                subs = "Inactive";
        } catch (Exception e) {
            e.printStackTrace();
            subs = "Inactive" + email;
        }

        // Summaries must stay in the same order as titles. For each post option, the stored index
        // from PostSettings.getOption picks a label out of that option's string array in
        // getOptionsList, so a stored value of 1 shows the second label. The groups row only
        // reports whether any group JSON is stored for the default app.
        String[] summaries = new String[]{
                (FacebookApp.getDefaultFacebookApp(context) == null ? "None." :
                        FacebookApp.getDefaultFacebookApp(context).getName() + " - " + FacebookApp.getDefaultFacebookApp(context).getId()),
                (getGroups(context) == null ? "Unavailable" : "Available"),
                "Sort your groups and pages",
                Permission.getPermissionsGrantedAsText(context),
                PostSettings.getOptionsList().get(PostSettings.OPTION_LOGIN_BEHAVIOUR)[PostSettings.getOption(context, PostSettings.OPTION_LOGIN_BEHAVIOUR)],
                PostSettings.getOptionsList().get(PostSettings.OPTION_RATE)[PostSettings.getOption(context, PostSettings.OPTION_RATE)],
                PostSettings.getOptionsList().get(PostSettings.OPTION_LOOP)[PostSettings.getOption(context, PostSettings.OPTION_LOOP)],
                PostSettings.getOptionsList().get(PostSettings.OPTION_UPDATE_STATUS)[PostSettings.getOption(context, PostSettings.OPTION_UPDATE_STATUS)],
                PostSettings.getOptionsList().get(PostSettings.OPTION_RETRY)[PostSettings.getOption(context, PostSettings.OPTION_RETRY)],
                subs,
                "Support developers.",
                "Get assisted now.",
                "Learn how to use different features.",
                "Terms and conditions apply.",
                context.getResources().getString(R.string.current_version)};

        // The three indices advance together and the loop stops at the shortest array, so an extra
        // title, summary or flag is dropped without any error.
        for (int i = 0, j = 0, k = 0; i < titles.length && j < summaries.length && k < actives.length; i++, j++, k++) {
            settingsList.add(new Settings(titles[i], summaries[j], actives[k]));
        }

        return settingsList;
    }

    /**
     * Like every accessor below, this builds a new Preferences from the context on each call and
     * returns its stored value unchanged.
     */
    public static int getMaxSelections(Context context) {
        Preferences preferences = new Preferences(context);
        return preferences.getMaxSelections();
    }

    public static void setMaxSelections(Context context, int max) {
        Preferences pref = new Preferences(context);
        pref.setMaxSelections(max);
    }

    /**
     * Stored group JSON is keyed by the default Facebook app's id. A default app must therefore be
     * set before this is called, and switching apps exposes a different stored list.
     */
    public static void setGroups(Context context, String json) {
        Preferences preferences = new Preferences(context);
        preferences.setGroups(json, FacebookApp.getDefaultFacebookApp(context).getId());
    }

    /**
     * Returns null when no default app is set; getDefault turns that null into the "Unavailable"
     * summary.
     */
    public static String getGroups(Context context) {
        Preferences preferences = new Preferences(context);
        return (FacebookApp.getDefaultFacebookApp(context) == null ? null :
                preferences.getGroups(FacebookApp.getDefaultFacebookApp(context).getId()));
    }

    public static boolean showBanner(Context context) {
        Preferences preferences = new Preferences(context);
        return preferences.showBanner();
    }

    public static void setShowBanner(Context context, boolean show) {
        Preferences preferences = new Preferences(context);
        preferences.setShowBanner(show);
    }

    public static int getLastCategorySelected(Context context) {
        Preferences preferences = new Preferences(context);
        return preferences.getLastCategorySelected();
    }

    public static void setLastCategorySelected(Context context, int selectedCategory) {
        Preferences preferences = new Preferences(context);
        preferences.setLastCategorySelected(selectedCategory);
    }

    public static boolean showHideBannerDialog(Context context) {
        Preferences preferences = new Preferences(context);
        return preferences.showHideBannerDialog();
    }

    public static void setShowHideBannerDialog(Context context, boolean show) {
        Preferences preferences = new Preferences(context);
        preferences.setShowHideBannerDialog(show);
    }

    public static void setShowRiskDialog(Context context, boolean show) {
        Preferences preferences = new Preferences(context);
        preferences.setShowRiskDialog(show);
    }

    public static boolean isRandomPosting(Context context) {
        Preferences preferences = new Preferences(context);
        return preferences.isRandomPosting();
    }

    public static void setRandomPosting(Context context, boolean random) {
        Preferences preferences = new Preferences(context);
        preferences.setRandomPosting(random);
    }

    public static String getEmail(Context context) {
        Preferences preferences = new Preferences(context);
        return preferences.getEmail();
    }

    public static void setEmail(Context context, String email) {
        Preferences preferences = new Preferences(context);
        preferences.setEmail(email);
    }

    /**
     * Maps a row position, 0 to 14 as in getDefault, to its display header. Position 9 carries the
     * current profile's name, so it reads "Profile: " plus the name, or "Profile: Logged out". A
     * position outside 0 to 14 throws ArrayIndexOutOfBoundsException.
     */
    public static String getSectionHeader(int position) {
        String name;
        try {
            // A failure while reading the profile is treated as logged out, so the header lookup
            // still returns.
            name = (Profile.getCurrentProfile() == null ? "Logged out" : Profile.getCurrentProfile().getName());
        } catch (Exception e) {
            e.printStackTrace();
            name = "Logged out";
        }

        String[] sectionHeaders = new String[]{
                "Facebook",
                "Facebook",
                "Facebook",
                "Facebook",
                "Facebook",
                "Post",
                "Post",
                "Post",
                "Post",
                "Profile: " + name,
                "Profile",
                "Support",
                "Support",
                "Support",
                "Support"};

        return sectionHeaders[position];
    }

    /**
     * Gives the same grouping as getSectionHeader, but with fixed strings that do not change with
     * login state. Positions 9 and 10 both give "Profile" here, while getSectionHeader gives them
     * different text.
     */
    public static String getSectionHeaderId(int position) {
        String[] sectionHeaders = new String[]{
                "Facebook",
                "Facebook",
                "Facebook",
                "Facebook",
                "Facebook",
                "Post",
                "Post",
                "Post",
                "Post",
                "Profile",
                "Profile",
                "SupportHelp",
                "SupportHelp",
                "SupportHelp",
                "SupportHelp"};

        return sectionHeaders[position];
    }

    /**
     * These flags hold only what the last setter call recorded, not whether the service is
     * actually alive.
     */
    public static boolean isPostServiceRunning(Context context) {
        Preferences preferences = new Preferences(context);
        return preferences.isPostServiceRunning();
    }

    public static boolean isAlarmServiceRunning(Context context) {
        Preferences preferences = new Preferences(context);
        return preferences.isAlarmServiceRunning();
    }

    public static void setPostServiceRunning(Context context, boolean isRunning) {
        Preferences preferences = new Preferences(context);
        preferences.setPostServiceRunning(isRunning);
    }

    public static void setAlarmServiceRunning(Context context, boolean isRunning) {
        Preferences preferences = new Preferences(context);
        preferences.setAlarmServiceRunning(isRunning);
    }
}
