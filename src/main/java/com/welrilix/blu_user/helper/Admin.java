/*
 * Builds an Admin from the "accounts" array of a JSON object, turning each array entry into a
 * User. The list is kept by reference and the getter hands that same list out.
 */
package com.welrilix.blu_user.helper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Admin {

    private final List<User> userList;

    public Admin(List<User> userList) {
        this.userList = userList;
    }

    public List<User> getUserList() {
        return userList;
    }

    public static Admin fromJsonObject(JSONObject jsonObject) {
        // optJSONArray yields null when "accounts" is absent or not an array, so the result is an
        // Admin with an empty list rather than an exception.
        JSONArray jsonArray = jsonObject.optJSONArray("accounts");
        List<User> userList = new ArrayList<>();
        User user;
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                user = User.fromJsonObject(jsonArray.optJSONObject(i));
                userList.add(user);
            }
        }
        return new Admin(userList);
    }

}
