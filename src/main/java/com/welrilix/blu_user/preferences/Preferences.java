/*
 * Wraps the app's default SharedPreferences in typed getters and setters for post options, stored
 * Facebook apps, service-running flags, subscription data and dialog and banner flags. One editor
 * is created in the constructor and shared by every setter. Each setter puts its value and then
 * calls save, so a write reaches storage at once instead of waiting for a later commit. Getters
 * read straight from SharedPreferences and return a fixed default when a key is absent. Lists of
 * apps are stored as three parallel comma-terminated strings, which getFacebookApps splits back
 * apart by position.
 */
package com.welrilix.blu_user.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welrilix.blu_user.helper.FacebookApp;
import com.welrilix.blu_user.helper.PostSettings;
import com.welrilix.blu_user.subscription.Subscription;

import java.util.ArrayList;
import java.util.List;

public class Preferences {
    /********************************************************************************************
     * Constants
     ********************************************************************************************/
    private static final String FACEBOOK_APP_NAMES = "facebook_app_names";
    /**
     * Together with the names key, these keys hold three parallel strings whose i-th entries
     * describe one app.
     */
    private static final String FACEBOOK_APP_IDS = "facebook_app_ids";
    private static final String FACEBOOK_APP_IS_DEFAULT = "facebook_app_is_default";

    private SharedPreferences sharedPreferences;
    /**
     * Shared by all setters; a value put on it stays pending until save commits it.
     */
    private SharedPreferences.Editor editor;

    /********************************************************************************************
     * Constructor
     ********************************************************************************************/
    public Preferences(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sharedPreferences.edit();
    }

    /********************************************************************************************
     * Helper methods
     ********************************************************************************************/

    // Writes the pending changes synchronously
    private void save() {
        editor.commit();
    }

    /********************************************************************************************
     * Options
     ********************************************************************************************/

    public int getOption(int i, String settingsKey) {
        // i indexes PostSettings.SETTINGS_DEFAULT to pick the value returned when settingsKey has
        // never been stored, so i must be within that array's bounds.
        return sharedPreferences.getInt(settingsKey, PostSettings.SETTINGS_DEFAULT[i]);
    }

    public void resetOption(String settingsKey, int which) {
        // Overwrites settingsKey with which, so later getOption calls return it instead of the
        // array default.
        editor.putInt(settingsKey, which);
        save();
    }

    /********************************************************************************************
     * Facebook apps
     ********************************************************************************************/

    public List<FacebookApp> getFacebookApps() {
        List<FacebookApp> result = new ArrayList<>();

        String names = sharedPreferences.getString(FACEBOOK_APP_NAMES, null);
        String ids = sharedPreferences.getString(FACEBOOK_APP_IDS, null);
        String isDefault = sharedPreferences.getString(FACEBOOK_APP_IS_DEFAULT, null);

        // All three strings must be present; if any is missing, as before the first
        // setFacebookApps call, an empty list is returned.
        if (names != null && ids != null && isDefault != null) {
            List<String> nameValues = new ArrayList<>();

            // Retrieving the values from shared preference
            int index = 0;
            // Each value ends with a comma, so any text after the last comma is dropped; for
            // example "A,B," yields [A, B], and an empty string yields no values.
            while (names.indexOf(",", index) != -1) {
                nameValues.add(names.substring(index, names.indexOf(",", index)));

                index = names.indexOf(",", index) + 1;
            }

            List<String> idValues = new ArrayList<>();
            index = 0;
            while (ids.indexOf(",", index) != -1) {
                idValues.add(ids.substring(index, ids.indexOf(",", index)));

                index = ids.indexOf(",", index) + 1;
            }

            List<String> isDefaultValues = new ArrayList<>();
            index = 0;
            while (isDefault.indexOf(",", index) != -1) {
                isDefaultValues.add(isDefault.substring(index, isDefault.indexOf(",", index)));

                index = isDefault.indexOf(",", index) + 1;
            }

            // Populating list
            for (int i = 0; i < nameValues.size() && i < idValues.size(); i++) {
                // Entries pair up by position, and the loop stops at the shorter of the name and
                // id lists; a flag of "1", in any case, marks the default app.
                result.add(new FacebookApp(nameValues.get(i), idValues.get(i), isDefaultValues.get(i).equalsIgnoreCase("1")));
            }
        }

        return result;
    }

    public void setFacebookApps(List<FacebookApp> val) {
        // tokenize strings into comma-separated lists
        String name = "";
        String id = "";
        String isDefault = "";

        // A null list skips the loop and stores three empty strings, which getFacebookApps then
        // reads back as an empty list.
        if (val != null) {
            for (int i = 0; i < val.size(); i++) {
                // A comma would split the name in two when the list is read back.
                name += val.get(i).getName().replace(",", "") + ",";
                // Every id and flag is followed by a comma, the terminator the reader splits on;
                // for two apps where only the second is the default, the flags string becomes
                // "0,1,".
                id += val.get(i).getId() + ",";

                if (val.get(i).isDefault())
                    isDefault += "1,";
                else
                    isDefault += "0,";

            }
        }

        // put into shared preferences
        editor.putString(FACEBOOK_APP_NAMES, name);
        editor.putString(FACEBOOK_APP_IDS, id);
        editor.putString(FACEBOOK_APP_IS_DEFAULT, isDefault);

        save();
    }

    /********************************************************************************************
     * Post service
     ********************************************************************************************/

    public boolean isPostServiceRunning() {
        // False when the flag has never been written.
        return sharedPreferences.getBoolean("service post", false);
    }

    public void setPostServiceRunning(boolean isPostServiceRunning) {
        editor.putBoolean("service post", isPostServiceRunning);

        save();
    }

    /********************************************************************************************
     * Maximum number of expanded list selections
     ********************************************************************************************/

    public void setMaxSelections(int val) {
        editor.putInt("max selection key", val);
        save();
    }

    public int getMaxSelections() {
        // Falls back to 20 selections when no limit has been stored.
        return sharedPreferences.getInt("max selection key", 20);
    }

    /********************************************************************************************
     * Groups
     ********************************************************************************************/

    public void setGroups(String val, String category) {
        // The category string itself is the key, so it shares the key space with other entries
        // such as "email".
        editor.putString(category, val);
        save();
    }

    public String getEmail() {
        // Null until setEmail has stored a value.
        String result = sharedPreferences.getString("email", null);
        return result;
    }

    public void setEmail(String val) {
        editor.putString("email", val);
        save();
    }

    public String getGroups(String category) {
        String result = sharedPreferences.getString(category, null);
        return result;
    }

    /********************************************************************************************
     * Categories of groups (kind 0) and pages (kind 1)
     ********************************************************************************************/

    public String getCategories(int kind) {
        // The kind is appended to form the key, so kind 1 reads "categories 1"; null when nothing
        // is stored.
        return sharedPreferences.getString("categories " + kind, null);
    }

    public void setCategories(String val, int kind) {
        editor.putString("categories " + kind, val);
        save();
    }

    /********************************************************************************************
     * Banner
     ********************************************************************************************/

    public boolean showBanner() {
        // Defaults to true, so the banner shows until setShowBanner(false) has been saved.
        return sharedPreferences.getBoolean("show banner", true);
    }

    public void setShowBanner(boolean val) {
        editor.putBoolean("show banner", val);
        save();
    }

    /********************************************************************************************
     * Show hide banner dialog
     ********************************************************************************************/

    public boolean showHideBannerDialog() {
        // Defaults to true until a false value is stored.
        return sharedPreferences.getBoolean("show hide banner dialog key", true);
    }

    public void setShowHideBannerDialog(boolean val) {
        editor.putBoolean("show hide banner dialog key", val);
        save();
    }

    /********************************************************************************************
     * Show hide risk dialog
     ********************************************************************************************/

    public boolean showRiskDialog() {
        // Defaults to true until a false value is stored.
        return sharedPreferences.getBoolean("show risk dialog key", true);
    }

    public void setShowRiskDialog(boolean val) {
        editor.putBoolean("show risk dialog key", val);
        save();
    }

    /********************************************************************************************
     * Subscription
     ********************************************************************************************/

    public Subscription getSubscription() {
        // With nothing stored, this yields type 0 and a fixed expiry string.
        int type = sharedPreferences.getInt("Subscription type", 0);
        String expiry = sharedPreferences.getString("Subscription expiry", "Jan 01, 3015");

        return new Subscription(type, expiry);
    }

    public void setSubscription(Subscription val) {
        // Type and expiry go under separate keys and are committed together by the single save
        // call.
        editor.putInt("Subscription type", val.getType());
        editor.putString("Subscription expiry", val.getExpiry());
        save();
    }

    /********************************************************************************************
     * Last category selected on data pager
     ********************************************************************************************/

    public int getLastCategorySelected() {
        // Category 0 is returned until a selection has been saved.
        return sharedPreferences.getInt("last selected category key", 0);
    }

    public void setLastCategorySelected(int selectedCategory) {
        editor.putInt("last selected category key", selectedCategory);
        save();
    }

    /********************************************************************************************
     * Random posting
     ********************************************************************************************/

    public boolean isRandomPosting() {
        // Random posting is on unless false has been stored.
        return sharedPreferences.getBoolean("random posting key", true);
    }

    public void setRandomPosting(boolean value) {
        editor.putBoolean("random posting key", value);
        save();
    }

    /********************************************************************************************
     * Alarm service
     ********************************************************************************************/

    public void setAlarmServiceRunning(boolean isAlarmServiceRunning) {
        editor.putBoolean("service alarm", isAlarmServiceRunning);

        save();
    }

    public boolean isAlarmServiceRunning() {
        // False when the flag has never been written.
        return sharedPreferences.getBoolean("service alarm", false);
    }

}
