/*
 * Runs one utility action per start, chosen by the int extra under UTIL, and then stops itself;
 * notifications built here and in RequestService point back to this service with these codes. The
 * stop actions call stopService on RequestService or PostService and post a "stopped" status whose
 * tap re-enters this service with ACTION_NO_ACTION, which the switch ignores. Log deletion runs on
 * an AsyncTask so the database work stays off the main thread, and the feature notification
 * appears only when Constant.Feature reports the requested feature disabled.
 */
package com.welrilix.blu_user.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.welrilix.blu_user.R;
import com.welrilix.blu_user.constants.Constant;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu_user.helper.Post;
import com.welrilix.blu_user.notification.Notification;
import com.welrilix.blu_user.notification.Status;

import java.util.List;

public class UtilService extends Service {

    /**
     * Extra key under which callers put one of the Utils codes.
     */
    public static final String UTIL = "util service util";

    /**
     * Action codes read from the UTIL extra; they must stay distinct because onStartCommand
     * switches on them.
     */
    public static class Utils {
        public static final int ACTION_NO_ACTION = 0;
        public static final int ACTION_STOP_POSTING = 1;
        public static final int ACTION_STOP_REQUEST = 2;
        public static final int ACTION_DELETE_LOGS = 3;
        public static final int ACTION_SHOW_FEATURE_NOTIFICATION = 4;
    }

    private final int startMode = START_REDELIVER_INTENT;
    /**
     * Holds only the action of the latest start; each onStartCommand overwrites it.
     */
    private int util = 0;

    public UtilService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A missing extra yields ACTION_NO_ACTION (0), which has no case, so control falls
        // straight through to stopSelf.
        util = intent.getIntExtra(UTIL, Utils.ACTION_NO_ACTION);
        switch (util){

            case Utils.ACTION_STOP_POSTING: stopPosting();       break;
            case Utils.ACTION_STOP_REQUEST: stopRequest();       break;
            case Utils.ACTION_DELETE_LOGS: deleteLogs(intent);     break;
            case Utils.ACTION_SHOW_FEATURE_NOTIFICATION: showFeatureNotification(intent); break;
        }
        // deleteLogs only starts its task, so the service can stop while the deletion is still
        // running in the background.
        stopSelf();
        return startMode;
    }

    /**
     * Shows a status notification when the required feature is not enabled
     * @param intent
     */
    private void showFeatureNotification(Intent intent) {

        String header = "Feature not available. Go pro";
        String content = "Feature not available. Go pro";

        // A missing extra yields 2, which has no label below, so feature 2 returns without a
        // notification even when it is disabled.
        int feature = intent.getIntExtra("require_feature", 2);

        //check if feature is not available, then show a status notification
        if (!Constant.Feature.isEnable(getBaseContext(), feature)) {

            switch (feature) {

                case 0:
                    content = "Schedule posts";
                    break;
                case 1:
                    content = "Add posts/comments";
                    break;
                case 3:
                    content = "Bump posts";
                    break;
                default:
                    return;
            }

            // The feature name is passed as the first string and the "Go pro" text second, and the
            // incoming intent is reused as the tap action.
            Notification.showStatus(getBaseContext(), Notification.UTIL_SERVICE_NOTIFICATION,
                    new Status(R.drawable.ic_notification, content, header),
                    intent);
        }

    }

    /**
     * Stops performing current post requests
     */
    private void stopRequest() {

        //stop request
        Intent intentRequest = new Intent(getBaseContext(), RequestService.class);
        // RequestService's onDestroy calls stopForeground(true), so stopping it also clears its
        // "Initializing..." notification.
        getBaseContext().stopService(intentRequest);

        Intent intent = new Intent(getBaseContext(), UtilService.class);
        intent.putExtra(UTIL, Utils.ACTION_NO_ACTION);

        //request stopped!
        Notification.showStatus(getBaseContext(), Notification.UTIL_SERVICE_NOTIFICATION,
                new Status(R.drawable.ic_notification, "BLU", "Request stopped..."),
                intent);
    }

    /**
     * Stops the post service
     */
    private void stopPosting() {

        //stop posting
        Intent intentPost = new Intent(getBaseContext(), PostService.class);
        // stopService returns false without error when PostService is not running, and the
        // "Service stopped..." status is posted either way.
        getBaseContext().stopService(intentPost);

        Intent intent = new Intent(getBaseContext(), UtilService.class);
        intent.putExtra(UTIL, Utils.ACTION_NO_ACTION);

        //post stopped!
        Notification.showStatus(getBaseContext(), Notification.UTIL_SERVICE_NOTIFICATION,
                new Status(R.drawable.ic_notification, "BLU", "Service stopped..."),
                intent);
    }

    /**
     * Delete logs from database
     * @param intent
     */
    private void deleteLogs(Intent intent) {

        //posts to delete
        final List<Post> posts = Post.getListFromString(intent.getStringExtra("posts"));

        // doInBackground runs on a worker thread; posts is final so the anonymous task can capture
        // it, and onPostExecute adds nothing beyond the superclass.
        new AsyncTask(){

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

            }

            @Override
            protected Object doInBackground(Object[] params) {

                //delete
                int deleted = Accessor.Logs.deleteByPosts(getBaseContext(), posts);
                // The count returned by deleteByPosts is only logged, not reported to the user.
                Notification.log("Deleted logs:", deleted+"");

                return null;
            }
        }.execute();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
