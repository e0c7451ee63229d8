/*
 * Checks which Facebook permissions the current access token holds and summarises them as a count.
 * isPermissionApproved resolves a string resource to a permission name and looks it up in the
 * token's granted set. getPermissionsGrantedAsText runs that check for five fixed permissions and
 * reports how many passed.
 */
package com.welrilix.blu_user.helper;

import android.content.Context;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.welrilix.blu_user.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Permission {

    private String title;
    private String perm;
    private boolean read;

    public Permission(String title, String perm, boolean read) {
        this.title = title;
        this.perm = perm;
        this.read = read;
    }

    /**
     * Takes a string resource id, not the permission name. Returns false when there is no current
     * access token.
     */
    public static boolean isPermissionApproved(Context context, int perm) {
        boolean result = false;
        if (AccessToken.getCurrentAccessToken() != null) {
            Set<String> permissions = AccessToken.getCurrentAccessToken().getPermissions();
            result = permissions.contains(context.getResources().getString(perm));
        }
        return result;
    }

    public String getTitle() {
        return title;
    }

    public String getPerm() {
        return perm;
    }

    public static Bundle getParameters(String perm) {
        // Builds the parameter that names a single permission for a request.
        Bundle params = new Bundle();
        params.putString("permission", perm);
        return params;
    }

    public static String getPermissionsGrantedAsText(Context context) {
        // Stays "0/5 granted" when there is no current profile or none of the five checks pass.
        String result = "0/5 granted";
        if (Profile.getCurrentProfile() == null) {
            return result;
        }
        List<Permission> permissions = new ArrayList<>();
        if (Permission.isPermissionApproved(context, R.string.perm_publish)) {
            // The read flag is false only for the publishing permission. The list is used only for
            // its size.
            permissions.add(new Permission("Post to Facebook", context.getResources().getString(R.string.perm_publish), false));
        }
        if (Permission.isPermissionApproved(context, R.string.perm_posts)) {
            permissions.add(new Permission("Comment on Facebook posts", context.getResources().getString(R.string.perm_posts), true));
        }
        if (Permission.isPermissionApproved(context, R.string.perm_managed_groups)) {
            permissions.add(new Permission("Read Facebook groups I manage", context.getResources().getString(R.string.perm_managed_groups), true));
        }
        if (Permission.isPermissionApproved(context, R.string.perm_pages)) {
            permissions.add(new Permission("Read Facebook pages", context.getResources().getString(R.string.perm_pages), true));
        }
        if (Permission.isPermissionApproved(context, R.string.perm_email)) {
            permissions.add(new Permission("Read Facebook email", context.getResources().getString(R.string.perm_email), true));
        }
        if (permissions.size() != 0) {
            // For example, three approved checks give "3/5 granted"; the total stays 5 whatever
            // the token holds.
            result = permissions.size() + "/5 granted";
        }
        return result;
    }

    public boolean isRead() {
        return read;
    }
}
