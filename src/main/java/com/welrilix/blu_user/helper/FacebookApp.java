/*
 * Holds an app name and id with a default flag, and stores the whole list through Preferences.
 * getAll and setAll each open a fresh Preferences on the given context. getDefaultFacebookApp
 * reads the list and, when no entry is marked default, promotes the first one, saves the list and
 * looks it up again.
 */
package com.welrilix.blu_user.helper;

import android.content.Context;

import com.welrilix.blu_user.preferences.Preferences;

import java.util.List;

public class FacebookApp {
    private String name;
    private String id;
    private boolean isDefault;

    public FacebookApp(String name, String id, boolean isDefault) {
        this.name = name;
        this.id = id;
        this.isDefault = isDefault;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public static List<FacebookApp> getAll(Context context) {
        Preferences preferences = new Preferences(context);
        return preferences.getFacebookApps();
    }

    public static void setAll(Context context, List<FacebookApp> facebookApps) {
        Preferences preferences = new Preferences(context);
        preferences.setFacebookApps(facebookApps);
    }

    public static FacebookApp getDefaultFacebookApp(Context context) {
        FacebookApp result = null;
        List<FacebookApp> facebookAppList = getAll(context);
        // Returns the first entry flagged default, even if several are flagged.
        for (int i = 0; i < facebookAppList.size(); i++) {
            if (facebookAppList.get(i).isDefault()) {
                result = facebookAppList.get(i);
                break;
            }
        }
        // For entries [A, B] with neither flagged, A is flagged, the list is saved, and the
        // recursive call reads the list back and finds A. An empty list returns null.
        if (facebookAppList.size() > 0 && result == null) {
            facebookAppList.get(0).setIsDefault(true);
            setAll(context, facebookAppList);
            result = getDefaultFacebookApp(context);
        }
        return result;
    }
}
