/*
 * Holds the user's subscription as a type code (FREE, PAID or TRIAL) plus an expiry string, stored
 * and loaded through Preferences. refresh asks Server.getPayment about an email; for a parsed user
 * that has not expired it stores PAID with that user's expiry date and sets the selection limit to
 * 500. Otherwise it stores the free default, sets the limit to 20 and resets the last category to
 * 0. A null or error response leaves all stored values untouched and is returned to the caller as
 * is.
 */
package com.welrilix.blu_user.subscription;

import android.content.Context;

import com.welrilix.blu_user.helper.Settings;
import com.welrilix.blu_user.helper.User;
import com.welrilix.blu_user.preferences.Preferences;
import com.welrilix.blu_user.server.Response;
import com.welrilix.blu_user.server.Server;

public class Subscription {

    public static final int FREE = 0;
    public static final int PAID = 1;
    public static final int TRIAL = 2;

    //------------------------------------------------------------------------------
    //
    //
    //          PREFERENCES
    //
    //
    //------------------------------------------------------------------------------
    public static final String TYPE = "Subscription type";
    public static final String EXPIRY = "Subscription expiry";

    /**
     * Free-form date text that getInfo prints as it is; it stays null when the one-argument
     * constructor is used.
     */
    private String expiry;
    private int type;

    public Subscription(int type, String expiry) {
        this.expiry = expiry;
        this.type = type;
    }

    /**
     * Leaves expiry null, so getInfo would print "expires on null" for such an object.
     */
    public Subscription(int type) {
        this.type = type;
    }

    public String getExpiry() {
        return expiry;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns the subscription loaded in the preferences
     * @param context
     * @return
     */
    public static Subscription getSubscription(Context context) {

        // A new Preferences wrapper is created on each call and nothing is cached here, so every
        // call reads the currently stored value.
        Preferences preferences = new Preferences(context);
        return preferences.getSubscription();
    }

    /**
     * Stores the subscription in the preferences
     * @param context
     * @param subscription
     */
    public static void setSubscription(Context context, Subscription subscription) {

        Preferences preferences = new Preferences(context);
        preferences.setSubscription(subscription);
    }

    /**
     * Helper method to generate subscription string
     * @return
     */
    public String getInfo() {

        String info = "Your active subscription expires on " + expiry;
        return info;
    }

    public static Response refresh(Context context, String email) {

        //refresh user
        Response response = Server.getPayment(email);

        if (response != null
                && !response.isError()) {

            User _user = User.fromJsonObject(response.getJsonObject());

            // A null user, where the JSON could not be turned into a User, is handled like an
            // expired one and downgrades to free.
            if (_user != null
                    && !_user.isExpired()
                    ) {

                setSubscription(context, new Subscription(PAID, _user.getExpiryDate()));
                Settings.setMaxSelections(context, 500);
            }
            else {

                setSubscription(context, getDefault());
                Settings.setMaxSelections(context, 20);
                Settings.setLastCategorySelected(context, 0);
            }
        }

        return response;
    }

    /**
     * Default subscription
     * @return
     */
    private static Subscription getDefault() {

        // The default is FREE with a fixed expiry string.
        Subscription subscription = new Subscription(FREE, "Jan 01, 3015");
        return subscription;
    }

    public static void reset(Context context) {

        // Resets only the stored subscription; the selection limit and last category that refresh
        // changes are left as they are.
        setSubscription(context, Subscription.getDefault());
    }
}
