/*
 * Keeps five posting choices, each stored through Preferences as an index into a label array, and
 * turns them into the values a posting run uses. The static methods read or write one stored
 * choice by its option number, and the option constants, KEYS, SETTINGS_DEFAULT and getOptionsList
 * must all use the same order. A new instance reads rate, loop, update status and retry once, in
 * its constructor. The rate can then be changed for that instance without touching the stored
 * choice.
 */
package com.welrilix.blu_user.helper;

import android.content.Context;

import com.welrilix.blu_user.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The five post options: 0 login behaviour, 1 post/comment rate, 2 loop, 3 update status and 4
 * retry. Each is stored as the index of the chosen entry in its list from getOptionsList.
 */
public class PostSettings {

    public static final int OPTION_LOGIN_BEHAVIOUR = 0;
    public static final int OPTION_RATE = 1;
    public static final int OPTION_LOOP = 2;
    public static final int OPTION_UPDATE_STATUS = 3;
    public static final int OPTION_RETRY = 4;

    /**
     * Default choice per option, read when nothing is stored yet.
     */
    public static final int[] SETTINGS_DEFAULT = new int[]{0, 2, 0, 0, 1};

    /**
     * Preference keys in option order, so KEYS[OPTION_RETRY] is the retry key. An option number
     * outside 0 to 4 throws ArrayIndexOutOfBoundsException in getOption and resetOption.
     */
    private static final String[] KEYS = new String[]{"post option login behaviour", "post option rate",
            "post option loop", "post option update status", "post option retry"};

    private static final String[] LOGIN_BEHAVIOURS = new String[]{"Native app, else web", "Native app only", "Web only"};
    private static final String[] RATES = new String[]{"5 seconds", "10 seconds", "30 seconds", "1 minute", "5 minutes"};
    /**
     * Parallel to RATES: the label at an index names the delay at the same index, for example 3 is
     * "1 minute" and 60 * 1000 = 60000 ms.
     */
    private static final long[] DELAYS = new long[]{5 * 1000, 10 * 1000, 30 * 1000, 60 * 1000, 5 * 60 * 1000};
    private static final String[] LOOPS = new String[]{"No loop", "1 loop", "2 loops", "3 loops"};
    private static final String[] UPDATE_STATUS = new String[]{"No", "Yes"};
    private static final String[] RETRIES = new String[]{"No retry", "1 retry", "2 retries", "3 retries"};

    /**
     * The rate used by this instance, which setPostRateOption may change; postRateOptionDefault
     * keeps the stored choice read at construction.
     */
    private int postRateOption;
    private int postRateOptionDefault;
    private int loopCount;
    private int retryCount;
    private boolean updateStatus;

    public PostSettings(Context context) {
        // Stored choices are read only here, so changes saved after construction do not reach this
        // instance.
        postRateOptionDefault = getOption(context, OPTION_RATE);
        postRateOption = postRateOptionDefault;
        loopCount = getOption(context, OPTION_LOOP);
        // Update status is stored as an index into UPDATE_STATUS, where 1 is "Yes".
        updateStatus = getOption(context, OPTION_UPDATE_STATUS) == 1;
        retryCount = getOption(context, OPTION_RETRY);
    }

    /**
     * Builds a new list on each call, in option order, so get(option) gives that option's labels.
     * The elements are the static arrays themselves, so writing into one changes the labels for
     * every caller.
     */
    public static List<String[]> getOptionsList() {
        List<String[]> list = new ArrayList<>();
        list.add(LOGIN_BEHAVIOURS);
        list.add(RATES);
        list.add(LOOPS);
        list.add(UPDATE_STATUS);
        list.add(RETRIES);
        return list;
    }

    public static int getOption(Context context, int option) {
        Preferences preferences = new Preferences(context);
        // Passes both the option number and its key to Preferences.
        return preferences.getOption(option, KEYS[option]);
    }

    /**
     * Stores which under the option's key; which is not checked here against the option's list, so
     * it should be an index into getOptionsList().get(option).
     */
    public static void resetOption(Context context, int option, int which) {
        Preferences preferences = new Preferences(context);
        preferences.resetOption(KEYS[option], which);
    }

    /**
     * The delay in ms that a rate choice names, for example 2 ("30 seconds") gives 30000.
     */
    public static long getPostDelay(int rateOption) {
        return DELAYS[rateOption];
    }

    /**
     * Uses the run-local rate: after setPostRateOption(1) this returns 10000, while
     * getPostRateOptionDefault still reports the stored choice.
     */
    public long getPostDelay() {
        return getPostDelay(postRateOption);
    }

    public void setPostRateOption(int postRateOption) {
        this.postRateOption = postRateOption;
    }

    public int getPostRateOptionDefault() {
        return postRateOptionDefault;
    }

    /**
     * Extra rounds over the list after the first, as the loop choice names.
     */
    public int getLoopCount() {
        return loopCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isUpdateStatus() {
        return updateStatus;
    }
}
