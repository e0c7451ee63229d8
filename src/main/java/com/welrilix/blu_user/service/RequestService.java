/*
 * Receives numbered requests as start intents and routes them by the "request_type" extra. Each
 * start first puts the service in the foreground with a status notification whose tap starts
 * UtilService with ACTION_STOP_REQUEST, and ends with stopSelf. Types 0 to 3 copy the incoming
 * extras into a PostService start intent, or into a status notification when Settings reports
 * PostService already running. Types 4, 5 and 6 reach a running PostService through a
 * LocalBroadcastManager broadcast on the COMMUNICATION action, and type 9 answers with account
 * details in a permission-guarded system broadcast. All of this runs synchronously inside
 * onStartCommand on the main thread.
 */
package com.welrilix.blu_user.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.welrilix.blu_user.R;
import com.welrilix.blu_user.helper.Account;
import com.welrilix.blu_user.helper.Settings;
import com.welrilix.blu_user.notification.Notification;
import com.welrilix.blu_user.notification.Status;
import com.welrilix.blu_user.subscription.Subscription;

public class RequestService extends Service{

    /**
     * Returned from every onStartCommand call; it asks the system to restart the service and
     * redeliver the last intent if the process dies before the start is finished.
     */
    private final int startMode = START_REDELIVER_INTENT;

    public RequestService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Built before the notification because it becomes the notification's tap action;
        // UtilService handles ACTION_STOP_REQUEST by calling stopService on this class.
        Intent intentStop = new Intent(this.getBaseContext(), UtilService.class);
        intentStop.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_STOP_REQUEST);

        // The foreground state and this notification are dropped again in onDestroy through
        // stopForeground(true).
        startForeground(Notification.INITIALIZING_ALARM_NOTIFICATION_ID,
                Notification.getStatusNotification(this.getBaseContext(),
                        new Status(R.drawable.ic_notification, "Request",
                                "Initializing..."),
                        intentStop)
        );

        Notification.log("Request", intent.toString());

        // A missing extra falls back to 8, which matches no case, so such an intent only shows the
        // initializing notification and then stops.
        int requestType = intent.getIntExtra("request_type", 8);

        switch (requestType) {

            //add post
            case 5:
                addPost(intent, requestType);
                break;

            //remove post
            case 4:
                removePost(intent, requestType);
                break;

            //start post service with post
            case 0:
                startPostServiceWithPost(intent, requestType);
                break;

            //start post service with delete
            case 3:
                startPostServiceWithDelete(intent, requestType);
                break;

            //start post service with bump
            case 2:
                startPostServiceWithBump(intent, requestType);
                break;

            //continue post service
            case 1:
                // Type 1 takes the same path as type 0, so PostService receives request_type 1 and
                // a require_feature that defaults to 2.
                startPostServiceWithPost(intent, requestType);
                break;

            //show notification
            case 6:
                sendNotification(intent, requestType);
                break;

            //send account info
            case 9:
                sendAccountInfo(intent, requestType);
                break;

        }

        // Every request is handled synchronously above, so the service stops as soon as this one
        // request is done, and onDestroy then removes the foreground notification.
        stopSelf();
        return startMode;
    }

    /**
     * Copies is_group (default 0), the request type, require_feature (default 2) and the
     * graph_objects and posts strings into a PostService start intent. When PostService is already
     * running the intent is not started but passed to Notification.showStatus as the action of a
     * "Click to stop current" status.
     */
    private void startPostServiceWithPost(Intent intent, int requestType) {

        Intent intentPostService = new Intent(this.getBaseContext(), PostService.class);
        intentPostService.putExtra("is_group", intent.getIntExtra("is_group", 0));
        intentPostService.putExtra("request_type", requestType);
        intentPostService.putExtra("require_feature", intent.getIntExtra("require_feature", 2));

        intentPostService.putExtra("graph_objects", intent.getStringExtra("graph_objects"));
        intentPostService.putExtra("posts", intent.getStringExtra("posts"));

        //check if the PostService is running or not
        if (Settings.isPostServiceRunning(getBaseContext())) {
            Notification.showStatus(getBaseContext(), Notification.REQUEST_SERVICE,
                    new Status(R.drawable.ic_notification,
                            "Posts",
                            "Click to stop current"),
                    intentPostService);
        }
        else {
            getBaseContext().startService(intentPostService);
        }
    }

    /**
     * Same forwarding as the post case, except that a missing require_feature defaults to 3, the
     * value UtilService labels "Bump posts".
     */
    private void startPostServiceWithBump(Intent intent, int requestType) {

        Intent intentPostService = new Intent(this.getBaseContext(), PostService.class);
        intentPostService.putExtra("is_group", intent.getIntExtra("is_group", 0));
        intentPostService.putExtra("request_type", requestType);
        intentPostService.putExtra("require_feature", intent.getIntExtra("require_feature",
                3));

        intentPostService.putExtra("graph_objects", intent.getStringExtra("graph_objects"));
        intentPostService.putExtra("posts", intent.getStringExtra("posts"));

        //check if the PostService is running or not
        if (Settings.isPostServiceRunning(getBaseContext())) {
            Notification.showStatus(getBaseContext(), Notification.REQUEST_SERVICE,
                    new Status(R.drawable.ic_notification,
                            "Posts",
                            "Click to stop current"),
                    intentPostService);
        }
        else {
            getBaseContext().startService(intentPostService);
        }

    }

    /**
     * Same forwarding with require_feature defaulting to 2; only the request_type 3 passed through
     * tells PostService this is a delete.
     */
    private void startPostServiceWithDelete(Intent intent, int requestType) {

        Intent intentPostService = new Intent(this.getBaseContext(), PostService.class);
        intentPostService.putExtra("is_group", intent.getIntExtra("is_group", 0));
        intentPostService.putExtra("request_type", requestType);
        intentPostService.putExtra("require_feature", intent.getIntExtra("require_feature",
                2));

        intentPostService.putExtra("graph_objects", intent.getStringExtra("graph_objects"));
        intentPostService.putExtra("posts", intent.getStringExtra("posts"));

        //check if the PostService is running or not
        if (Settings.isPostServiceRunning(getBaseContext())) {
            Notification.showStatus(getBaseContext(), Notification.REQUEST_SERVICE,
                    new Status(R.drawable.ic_notification,
                            "Posts",
                            "Click to stop current"),
                    intentPostService);
        }
        else {
            getBaseContext().startService(intentPostService);
        }
    }

    /**
     * Hands a single "post" to the running PostService through the process-local broadcast its
     * receiver listens for. request_type 5, the required feature and post_design travel with it.
     */
    private void addPost(Intent intent, int requestType) {

        /**
         *  add post if PostService is running
         */
        if (Settings.isPostServiceRunning(getBaseContext())) {

            Intent intent2 = new Intent("com.welrilix.blu.action.COMMUNICATION");
            intent2.putExtra("request_type", requestType);
            intent2.putExtra("post", intent.getStringExtra("post"));
            // A missing require_feature defaults to 2 and a missing post_design to false.
            intent2.putExtra("require_feature", intent.getIntExtra("require_feature", 2));
            intent2.putExtra("post_design", intent.getBooleanExtra("post_design", false));

            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent2);
        }
        else {

            // Without a running PostService the post is dropped. The tap intent carries
            // ACTION_NO_ACTION, which UtilService's switch has no case for, so a tap only starts
            // and stops UtilService.
            Intent intentNoAction = new Intent(getBaseContext(), UtilService.class);
            intentNoAction.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_NO_ACTION);
            Notification.showStatus(getBaseContext(), Notification.REQUEST_SERVICE,
                    new Status(R.drawable.ic_notification,
                            "Posts",
                            "No posts running..."),
                    intentNoAction);
        }

    }

    /**
     * Broadcasts request_type 4 with only the "post" string over the local COMMUNICATION action;
     * unlike addPost, no feature or design extras are sent.
     */
    private void removePost(Intent intent, int requestType) {

        /**
         *  remove post if PostService is running
         */
        if (Settings.isPostServiceRunning(getBaseContext())) {

            Intent intent2 = new Intent("com.welrilix.blu.action.COMMUNICATION");
            intent2.putExtra("request_type", requestType);
            intent2.putExtra("post", intent.getStringExtra("post"));

            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent2);
        }
        else {

            //intent to perform when touching notification
            Intent intentNoAction = new Intent(getBaseContext(), UtilService.class);
            intentNoAction.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_NO_ACTION);
            Notification.showStatus(getBaseContext(), Notification.REQUEST_SERVICE,
                    new Status(R.drawable.ic_notification,
                            "Posts",
                            "No posts running..."),
                    intentNoAction);
        }
    }

    /**
     * Asks the running PostService to broadcast its posts state again.
     */
    private void sendNotification(Intent intent, int requestType) {

        // With no PostService running, nothing is sent and no notification is shown.
        if (Settings.isPostServiceRunning(getBaseContext())) {

            Intent intent2 = new Intent("com.welrilix.blu.action.COMMUNICATION");
            intent2.putExtra("request_type", requestType);

            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent2);
        }
    }

    /**
     * Replies with the account state as a string under request_type 10, in a broadcast that only
     * apps holding the signature permission com.welrilix.blu.permission.COMMUNICATION receive.
     */
    private void sendAccountInfo(Intent intent, int requestType) {

        // These are the values reported when no Facebook profile exists or the lookup throws: name
        // "User", no image, not logged in and not pro.
        String accountName = "User";
        String imageUrl = null;
        boolean isLogged = false;
        boolean isPro = false;

        //request type intent from main just to see user login
        //or not
        boolean canDelete = true;

        try {

            // The SDK is initialized before Profile is read, so the current profile can be looked
            // up even when this service is the first component running in the process.
            FacebookSdk.sdkInitialize(getApplicationContext());

            if (Profile.getCurrentProfile() != null) {

                accountName = Profile.getCurrentProfile().getName();
                isLogged = true;

                // Only a stored type of Subscription.PAID counts as pro; FREE and TRIAL both
                // report false.
                isPro = Subscription.getSubscription(getBaseContext()).getType() == Subscription.PAID;

                // The picture URI is requested at 96 by 96 pixels.
                Uri profilePicture = Profile.getCurrentProfile().getProfilePictureUri(96, 96);
                imageUrl = profilePicture.toString();

            }
        }
        catch (Exception e) {

            // A failure keeps whatever fields were set before it; for example, if the subscription
            // lookup throws, the reply carries the profile name with isLogged true but isPro false
            // and no image.
            e.printStackTrace();
        }

        Account account = new Account(5, accountName, isLogged, imageUrl, isPro, canDelete);

        Intent intent2 = new Intent("com.welrilix.blu.action.COMMUNICATION");
        // Lets the broadcast also reach receivers in apps that are in the stopped state, which the
        // system leaves out by default.
        intent2.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // The reply is tagged 10 rather than the incoming 9.
        intent2.putExtra("request_type", 10);
        intent2.putExtra("account", Account.getAsString(account));

        sendBroadcast(intent2, "com.welrilix.blu.permission.COMMUNICATION");
        Notification.log("PostService", "account info: ");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; only start intents drive this service.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the foreground notification that was posted in onStartCommand, along with the
        // foreground state.
        stopForeground(true);
    }
}
