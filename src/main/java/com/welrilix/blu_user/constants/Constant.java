package com.welrilix.blu_user.constants;

import android.content.Context;

import com.welrilix.blu_user.subscription.Subscription;

public class Constant {

    /**
     * Feature numbers: 0 schedule posts, 1 add posts/comments, 2 posting and deleting, 3 bump
     * posts, 4 management.
     */
    public static class Feature {
        public static final int POST = 2;

        /**
         * Posting and deleting are open to every user; every other feature needs a subscription
         * that is not FREE.
         */
        public static boolean isEnable(Context context, int feature) {
            return feature == POST || Subscription.getSubscription(context).getType() != Subscription.FREE;
        }
    }
}
