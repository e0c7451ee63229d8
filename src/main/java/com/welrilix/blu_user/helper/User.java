/*
 * Holds one subscription record for a user, built either from a JSON object through fromJsonObject
 * or as placeholder rows from getDefault. Fields are set once by the constructor and only read
 * afterwards. UserComparator orders records by user id, ignoring case.
 */
package com.welrilix.blu_user.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class User {
    private static final String TYPE_TRIAL = "Trial";

    public static final String ACTIVE = "active";
    public static final String INACTIVE = "inactive";

    private String userId;
    private String subscriptionId;
    private String expiryDate;
    private boolean expired;
    private String paymentType;
    private int id;

    public User(int id, String userId, String subscriptionId, String expiryDate, boolean expired, String paymentType) {
        this.id = id;
        this.userId = userId;
        this.subscriptionId = subscriptionId;
        this.expiryDate = expiryDate;
        this.expired = expired;
        this.paymentType = paymentType;
    }

    public int getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public boolean isExpired() {
        return expired;
    }

    /**
     * Returns five placeholder records with ids 0 to 4. The expired flag alternates starting with
     * true, so ids 0, 2 and 4 are expired and ids 1 and 3 are not.
     */
    public static List<User> getDefault() {
        List<User> userList = new ArrayList<>();
        boolean expired = true;
        for (int i = 0; i < 5; i++) {
            userList.add(new User(i, "sample.user@example_com", "0000sample.user@example_com", "Jan 01, 2030", expired, "Trial"));
            if (expired)
                expired = false;
            else expired = true;
        }
        return userList;
    }

    /**
     * Missing keys fall back to the org.json defaults: id 0, empty strings for the text fields and
     * expired false. A record from this path therefore never has a null payment type for isTrial.
     */
    public static User fromJsonObject(JSONObject jsonObject) {
        User user = new User(jsonObject.optInt("id", 0),
                jsonObject.optString("user_id"),
                jsonObject.optString("subscr_id"),
                jsonObject.optString("expiry_date"),
                jsonObject.optBoolean("expired"),
                jsonObject.optString("payment_type"));
        return user;
    }

    public String getSubscriptionInfo() {
        return "Your active subscription expires on " + expiryDate;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    /**
     * Matches "Trial" ignoring case, so "trial" or "TRIAL" also count. The payment type must be
     * non-null when this is called.
     */
    public boolean isTrial() {
        return paymentType.equalsIgnoreCase(TYPE_TRIAL);
    }

    @Override
    public String toString() {
        return userId;
    }

    /**
     * Orders users alphabetically by user id, ignoring case; both ids must be non-null.
     */
    public static class UserComparator implements Comparator<User> {
        @Override
        public int compare(User lhs, User rhs) {
            return lhs.getUserId().compareToIgnoreCase(rhs.getUserId());
        }
    }
}
