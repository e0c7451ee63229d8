/*
 * Runs a foreground Android service that works through a list of user-supplied posts against the
 * Facebook Graph API, optionally the user's own timeline first and then a list of groups or pages.
 * Depending on the request type it publishes posts, comments on a random feed item, comments on
 * previously logged posts, or deletes logged posts. Each run goes intent extras → handleIntent →
 * startPosting → a GraphRequest → callback → onRequestSuccessful or onRequestFailed → setOnDelay →
 * startPosting again, until every target has been visited for the configured number of loops.
 * Progress is shown in an ongoing notification, each result is written to the log database, and
 * the current post list is broadcast to the UI. Local broadcasts can add or remove posts while the
 * run is in progress.
 */
package com.welrilix.blu_user.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.welrilix.blu_user.R;
import com.welrilix.blu_user.constants.Constant;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu_user.helper.Account;
import com.welrilix.blu_user.helper.Comment;
import com.welrilix.blu_user.helper.Feed;
import com.welrilix.blu_user.helper.GraphObject;
import com.welrilix.blu_user.helper.Log;
import com.welrilix.blu_user.helper.Permission;
import com.welrilix.blu_user.helper.Post;
import com.welrilix.blu_user.helper.PostSettings;
import com.welrilix.blu_user.helper.Settings;
import com.welrilix.blu_user.helper.Utils;
import com.welrilix.blu_user.notification.Notification;
import com.welrilix.blu_user.notification.Status;
import com.welrilix.blu_user.receiver.CommunicationReceiver;
import com.welrilix.blu_user.subscription.Subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds the whole run state in fields that only advance through the request callbacks and delay
 * timer, so every step after handleIntent is driven by asynchronous completions rather than a
 * loop.
 */
public class PostService extends Service {
    /**
     * START_STICKY lets the system restart the service after it is killed, but then onStartCommand
     * receives a null intent and the service stops itself, so an interrupted run is not resumed.
     */
    private final int startMode = START_STICKY;
    /**
     * Gates every request; updated from the connectivity broadcast and checked before each
     * attempt.
     */
    private boolean isOnline = false;
    /**
     * Set on the main thread in onPreExecute of the remove-post task and read in its onPostExecute
     * to decide whether the removal notice is shown.
     */
    private boolean result = false;
    private boolean isRunning = true;
    /**
     * Only set when the last loop finishes, so onDestroy reports failure for any run stopped
     * early, including one stopped by the user or by a profile change.
     */
    private boolean isSuccessful = false;
    //0 = mygroups, 1 = pages
    private int graphObjectsType = 0;
    //0 = post, 1 = comment, 2 = comment on logged posts, 3 = delete
    private int requestType = 0;
    /**
     * Snapshot of the requested action that is sent to the UI as "post_action", kept apart from
     * requestType so the UI sees the action the run was started with.
     */
    private int initialRequestType = requestType;
    /**
     * -1 is the timeline phase, 0 to graphObjectList.size() - 1 indexes the current target, and a
     * value at or past the size means the current pass is finished.
     */
    private int position = -1;
    /**
     * Counts completed extra passes; a pass is repeated while this is below
     * PostSettings.getLoopCount(), so a loop count of 2 visits every target three times.
     */
    private int loopCounter = 0;
    /**
     * Number of retries spent on the current target; while it is non-zero the request builders
     * keep the same post instead of choosing a new one.
     */
    private int tryCounter = 0;
    private List<GraphObject> graphObjectList = new ArrayList<>();
    private List<Post> postList = new ArrayList<>();
    /**
     * Index into postList of the post last chosen; the request builders advance it before each new
     * target, so it starts at 0 but the first sequential request already uses index 1 when there
     * is more than one post.
     */
    private int currentPostPosition = 0;
    private List<Feed> feedList = new ArrayList<>();
    /**
     * Codes recording why a comment could not find a feed item to reply to; the matching
     * human-readable text goes to feedErrorString.
     */
    private final int FEED_NO_ERROR = 0;
    private final int NO_FEED = 1;
    private final int NULL_FEED = 2;
    private final int NULL_FEED_ID = 3;
    int feedError = FEED_NO_ERROR;
    /**
     * Used as the log entry's error text only when the failure handler receives a null response,
     * which happens for the feed-side failures.
     */
    private String feedErrorString = "";

    /**
     * Listens on the local "com.welrilix.blu.action.COMMUNICATION" action, registered only after
     * handleIntent succeeds, so the UI can edit the running post list. Type 4 removes a post, 5
     * adds one and 6 just asks for a UI refresh.
     */
    private BroadcastReceiver notifyReceiver = new CommunicationReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Notification.log("receiver", "notify onreceive");
            // A missing "request_type" defaults to 8, which matches no case and is ignored.
            switch (intent.getIntExtra("request_type", 8)) {
                case 4:
                    // Posts are matched by id, so the sender only needs a post with the same id,
                    // not the same content.
                    final Post newPost = Post.getFromString(intent.getStringExtra("post"));
                    if (newPost != null) {
                        new AsyncTask() {
                            @Override
                            protected void onPreExecute() {
                                // Runs on the main thread, where the next post is picked from the same list.
                                result = false;
                                for (int i = 0; i < postList.size(); i++) {
                                    if (postList.get(i).getId() == newPost.getId()) {
                                        result = postList.remove(i) != null;
                                    }
                                }
                            }

                            @Override
                            protected Object doInBackground(Object[] params) {
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Object o) {
                                super.onPostExecute(o);
                                Notification.log("post service", "remove post not null before: " + result);
                                // Only a real removal updates the notification, and that update
                                // also stops the service when the list has become empty.
                                if (result) {
                                    publishResults();
                                }
                                // The UI is refreshed even when nothing matched, so the sender
                                // always gets back the current list.
                                notifyUI(currentPostPosition);
                            }
                        }.execute();
                    }
                    Notification.log("post service", "onreceive");
                    break;
                case 5:
                    int feature = intent.getIntExtra("require_feature", 2);
                    Notification.log("Feature required", "" + feature);

                    // Adding a post needs the feature flag carried in the intent (default 2); when
                    // it is off, UtilService is asked to show the feature notification and the
                    // post is dropped.
                    if (!Constant.Feature.isEnable(getBaseContext(), feature)) {
                        Intent intentUtilService = new Intent(getBaseContext(), UtilService.class);
                        intentUtilService.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_SHOW_FEATURE_NOTIFICATION);
                        intentUtilService.putExtra("require_feature", feature);
                        getBaseContext().startService(intentUtilService);
                        break;
                    }
                    Post addedPost = Post.getFromString(intent.getStringExtra("post"));
                    if (addedPost != null) {
                        if (postList == null) break;
                        postList.add(addedPost);
                        // The "post_design" extra overwrites the stored random-posting choice,
                        // which the request builders read before each new target.
                        Settings.setRandomPosting(getBaseContext(), intent.getBooleanExtra("post_design", false));
                        Notification.log("post service", "add post not null");
                        // With no target list the notification uses 100 as its maximum, and while
                        // still in the timeline phase it shows 0 progress.
                        publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "1 post added. Current total: " + postList.size()), graphObjectList != null ? graphObjectList.size() : 100, position != -1 ? position : 0);
                        notifyUI(currentPostPosition);
                    }
                    Notification.log("post service", "onReceive");
                    break;
                case 6:
                    notifyUI(currentPostPosition);
                    Notification.log("post service", "notify onreceive");

                    break;
            }
        }
    };
    private AccessTokenTracker accessTokenTracker;
    private ProfileTracker profileTracker;

    /**
     * Shows the post count after a removal; an empty list ends the service because the request
     * builders cannot pick a post from it.
     */
    private void publishResults() {
        publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "1 post removed. Current total: " + (postList != null ? postList.size() : 0)), graphObjectList != null ? graphObjectList.size() : 100, position != -1 ? position : 0);
        if (postList == null || postList.size() == 0){
            stopSelf();
        }
    }

    /**
     * Marks the service as running in Settings and starts tracking the Facebook profile and token,
     * whose changes are only read at the next startPosting or its variants.
     */
    @Override
    public void onCreate() {
        Settings.setPostServiceRunning(getBaseContext(), isRunning);
        FacebookSdk.sdkInitialize(getApplicationContext());
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
                // Never cleared in this class, so any profile switch ends the run at its next step
                // rather than posting under a different account.
                isProfileChanged = true;
                try {
                    FacebookSdk.sdkInitialize(PostService.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {
                // A null token pauses the run with a "Login to Facebook" notice instead of
                // stopping it; it resumes on the next trigger once a token exists again.
                isAccessTokenNull = newAccessToken == null;
            }
        };
        profileTracker.startTracking();
        accessTokenTracker.startTracking();
    }

    /**
     * Goes into the foreground immediately with a stop action wired to UtilService, then records
     * the starting connectivity, creates the Random and PostSettings used later, and refreshes the
     * subscription before parsing the intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent intentStop = new Intent(getBaseContext(), UtilService.class);
        intentStop.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_STOP_POSTING);

        startForeground(Notification.ON_GOING_NOTIFICATION_ID, Notification.getProgressNotification(this, new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Posting is about to start"), 100, 0, intentStop));
        // Only mobile and Wi-Fi count as online here; any other connection type starts the run
        // paused until a connectivity broadcast arrives.
        isOnline = (Utils.getConnectivityStatus(this) == Utils.TYPE_MOBILE) || (Utils.getConnectivityStatus(this) == Utils.TYPE_WIFI);
        random = new Random();
        postSettings = new PostSettings(this);

        checkSubscription();

        // The feature named by "require_feature" (default 2) must be enabled before any parsing;
        // otherwise UtilService shows the feature notice and the service stops.
        if (intent != null) {
            int feature = intent.getIntExtra("require_feature", 2);
            if (!Constant.Feature.isEnable(getBaseContext(), feature)) {
                Intent intentUtilService = new Intent(getBaseContext(), UtilService.class);
                intentUtilService.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_SHOW_FEATURE_NOTIFICATION);
                intentUtilService.putExtra("require_feature", feature);
                getBaseContext().startService(intentUtilService);
                Notification.log("Feature required", "" + feature);
                stopSelf();
            } else {
                handleIntent(intent);
            }
        } else {
            stopSelf();
        }
        return startMode;
    }

    /**
     * Runs the subscription refresh off the main thread: with a stored email the subscription is
     * refreshed for it, without one it is reset, and nothing waits for the result.
     */
    private void checkSubscription() {
        try {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    if (Settings.getEmail(getBaseContext()) != null) {
                        Subscription.refresh(getBaseContext(), Settings.getEmail(getBaseContext()));
                    } else {
                        Subscription.reset(getBaseContext());
                    }
                    return null;
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the run from the intent on a background thread, then on the main thread checks the
     * result, re-checks the feature and only then registers both receivers. The first startPosting
     * call comes through connectionReceiver, so posting begins only once a connectivity broadcast
     * arrives after this registration.
     */
    private void handleIntent(final Intent intent) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // Extras read: "request_type" (default 0, post), "is_group" (default 0, groups),
                // and "posts" and "graph_objects" as serialized lists.
                requestType = intent.getIntExtra("request_type", 0);
                initialRequestType = requestType;
                graphObjectsType = intent.getIntExtra("is_group", 0);
                postList = Post.getListFromString(intent.getStringExtra("posts"));
                graphObjectList = GraphObject.getListFromString(intent.getStringExtra("graph_objects"));

                if (postList != null && postList.size() >= 1) {
                    // Posting and commenting need a supplied target list, while logged-post
                    // commenting and deleting can fall back to targets rebuilt from the log
                    // database for these posts.
                    switch (requestType) {
                        case 0:
                            if (graphObjectList == null || graphObjectList.size() < 1) {
                                stopped = true;
                                stopSelf();
                                break;
                            }
                            for (int i = 0; i < postList.size(); i++) {
                                // The comment flag on each post is what startPosting uses to
                                // choose between publishing and commenting on a feed item.
                                postList.get(i).setComment(false);
                            }
                            break;
                        case 1:
                            if (graphObjectList == null || graphObjectList.size() < 1) {
                                stopped = true;
                                stopSelf();
                                break;
                            }
                            for (int i = 0; i < postList.size(); i++) {
                                postList.get(i).setComment(true);
                            }
                            break;
                        case 2:
                            // A supplied target list is used as given here, and the posts' comment
                            // flags are left unchanged.
                            if (graphObjectList != null && graphObjectList.size() >= 1) {
                                break;
                            }
                            // Targets are read from the logs with selector 0 and every post is
                            // flagged as a comment, so each target id is treated as a post to
                            // comment on.
                            graphObjectList = Accessor.Logs.fetchAllByPostsToGraphObjects(getBaseContext(), postList, 0);
                            for (int i = 0; i < postList.size(); i++) {
                                postList.get(i).setComment(true);
                            }
                            break;
                        case 3:
                            if (graphObjectList == null || graphObjectList.size() < 1) {
                                // Deletion reads logged targets with selector 2 when none were
                                // supplied; the ids become the objects sent in DELETE requests.
                                graphObjectList = Accessor.Logs.fetchAllByPostsToGraphObjects(getBaseContext(), postList, 2);
                            }
                            break;
                    }
                } else {
                    // An empty or unparsable post list is replaced by an empty one so later size
                    // checks do not hit null, and the run is stopped.
                    postList = new ArrayList<>();
                    stopped = true;
                    stopSelf();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // stopSelf from the background thread does not end this task, so the stopped flag
                // prevents the receivers from being registered for a run that already stopped.
                if (stopped) {
                    stopSelf();
                    return;
                }
                if (graphObjectList == null || graphObjectList.size() < 1) {
                    stopped = true;
                    stopSelf();
                    return;
                }

                int feature = intent.getIntExtra("require_feature", 2);
                if (!Constant.Feature.isEnable(getBaseContext(), feature)) {
                    Intent intentUtilService = new Intent(getBaseContext(), UtilService.class);
                    intentUtilService.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_SHOW_FEATURE_NOTIFICATION);
                    intentUtilService.putExtra("require_feature", feature);
                    getBaseContext().startService(intentUtilService);
                    Notification.log("Feature required", "" + feature);
                    stopSelf();
                    return;
                }

                // Seeds the current post so timeline code that reads post before any request
                // builder has run has a value.
                post = postList.get(0);
                LocalBroadcastManager.getInstance(PostService.this).registerReceiver(notifyReceiver, new IntentFilter("com.welrilix.blu.action.COMMUNICATION"));
                registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }.execute();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Clears the running flag first so a pending delay timer or broadcast that arrives later
     * returns early in the start methods.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        Settings.setPostServiceRunning(getBaseContext(), isRunning);
        stopForeground(true);
        profileTracker.stopTracking();
        accessTokenTracker.stopTracking();
        // Unregistering is wrapped because the receivers are never registered when the run stopped
        // before handleIntent finished, and unregistering an unknown receiver throws.
        try {
            unregisterReceiver(connectionReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notifyReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String message = "";
        // Without a target index past the timeline or without targets, only a timeline summary is
        // possible. For example, after posting to 3 of 5 groups the message reads "Posted to 3/5
        // groups" and the bar shows 3 of 5.
        if (position <= 0 || graphObjectList == null || graphObjectList.size() <= 0) {
            if (isSuccessful) {
                publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Completed. Posted to your timeline."), 100, 100);
            } else {
                publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Failed to complete."), 0, 100);
            }
        } else {
            if (isSuccessful) {
                if (requestType == 0) {
                    message = "Completed. Posted to " + position + "/" + graphObjectList.size() + (graphObjectsType == 0 ? " groups" : " pages");
                } else if (requestType == 1) {
                    message = "Completed. Commented in " + position + "/" + graphObjectList.size() + (graphObjectsType == 0 ? " groups" : " pages");
                } else if (requestType == 2) {
                    message = "Completed. Commented on " + position + "/" + graphObjectList.size() + " posts";
                } else if (requestType == 3) {
                    message = "Completed. Deleted " + position + "/" + graphObjectList.size() + " posts";
                }
            } else {
                if (requestType == 0) {
                    message = "Failed to complete. Posted to " + position + "/" + graphObjectList.size() + (graphObjectsType == 0 ? " groups" : " pages");
                } else if (requestType == 1) {
                    message = "Failed to complete. Commented in " + position + "/" + graphObjectList.size() + (graphObjectsType == 0 ? " groups" : " pages");
                } else if (requestType == 2) {
                    message = "Failed to complete. Commented on " + position + "/" + graphObjectList.size() + " posts";
                } else if (requestType == 3) {
                    message = "Failed to complete. Deleted " + position + "/" + graphObjectList.size() + " posts";
                }
            }
            // position counts targets that finished, whether they succeeded or used up their
            // retries, and it restarts at 0 on every extra loop.
            publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), message), graphObjectList.size(), position);
        }
    }

    /**
     * Decides and sends the next request. The guards run in a fixed order: permissions, running,
     * profile change, missing token, offline and pending delay, each either pausing with a notice
     * or stopping. Then the position picks one of three phases: timeline, the current target, or
     * the end of a pass.
     */
    private void startPosting() {
        // Both the publish and posts permissions are required; a missing one only pauses, and
        // nothing here retries until another trigger such as a connectivity change or the delay
        // timer calls in again.
        if (!(Permission.isPermissionApproved(getBaseContext(), R.string.perm_publish) && Permission.isPermissionApproved(getBaseContext(), R.string.perm_posts))) {
            publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Paused. Permission not granted"), graphObjectList != null ? graphObjectList.size() : 100, position != -1 ? position : 0);
            return;
        }

        if (!isRunning) return;

        if (isProfileChanged) {
            stopSelf();
            return;
        }

        if (isAccessTokenNull) {
            publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Paused. Login to Facebook."), graphObjectList != null ? graphObjectList.size() : 100, position != -1 ? position : 0);
            return;
        }
        if (!isOnline) {
            publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Paused. Waiting for internet connection."), graphObjectList != null ? graphObjectList.size() : 100, position != -1 ? position : 0);
            return;
        }
        // While a delay is pending, other triggers such as a connectivity broadcast return here,
        // so only the timer resumes the run and no second request is sent in parallel.
        if (isOnDelay) {
            return;
        }
        if (position == -1) {
            // The timeline is skipped when status updates are off and targets exist, or for any
            // request type other than posting; position becomes 0 and the method runs again for
            // the first target.
            if ((!postSettings.isUpdateStatus() && (graphObjectList != null && graphObjectList.size() != 0)) || requestType != 0) {
                position++;
                startPosting();
            } else {
                type = Log.TYPE_POST;
                Notification.log("Post isComment", "" + post.isComment());
                if (post.isComment()) {
                    type = Log.TYPE_COMMENT;
                    // The counter predicts the post the request builder is about to choose in
                    // sequential mode. With currentPostPosition 0 and 3 posts it shows 2/3, and
                    // the builder then picks index 1. At index 2, 4 > 3 shows 1/3 and the builder
                    // wraps to 0. In random mode the shown number may differ.
                    publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Commenting (" + ((currentPostPosition + 2 <= postList.size()) ? (currentPostPosition + 2) : 1) + "/" + postList.size() + ") on a post in your timeline."), 100, 0);
                    // Commenting first fetches the feed; the comment request is built only when
                    // that fetch returns, in publishComment.
                    getFeed("me");
                } else {
                    publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Posting (" + ((currentPostPosition + 2 <= postList.size()) ? (currentPostPosition + 2) : 1) + "/" + postList.size() + ") to your timeline."), 100, 0);
                    getGraphRequest().executeAsync();
                }
            }
            return;
        }
        if (graphObjectList != null && position < graphObjectList.size()) {
            // For logged-post commenting the target id is itself the object to comment on, so no
            // feed lookup is needed.
            if (requestType == 2) {
                type = Log.TYPE_COMMENT;
                publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Commenting (" + ((currentPostPosition + 2 <= postList.size()) ? (currentPostPosition + 2) : 1) + "/" + postList.size() + ") on a post in " + graphObjectList.get(position).getName() + "."), graphObjectList.size(), position != -1 ? position : 0);
                startPosting(getGraphRequest(graphObjectList.get(position).getId()));
            } else if (requestType == 3) {
                type = Log.TYPE_DELETE;
                publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Deleting a post in " + graphObjectList.get(position).getName() + "."), graphObjectList.size(), position != -1 ? position : 0);
                startDeleting(getDeleteGraphRequest(graphObjectList.get(position).getId()));
            } else {
                type = Log.TYPE_POST;
                Notification.log("Post isComment", "" + post.isComment());
                if (post.isComment()) {
                    type = Log.TYPE_COMMENT;
                    publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Commenting (" + ((currentPostPosition + 2 <= postList.size()) ? (currentPostPosition + 2) : 1) + "/" + postList.size() + ") on a post in " + graphObjectList.get(position).getName() + "."), graphObjectList.size(), position != -1 ? position : 0);
                    // Comments in a group or page go to a randomly chosen item of that target's
                    // feed, fetched first.
                    getFeed(graphObjectList.get(position).getId());
                } else {
                    publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Posting (" + ((currentPostPosition + 2 <= postList.size()) ? (currentPostPosition + 2) : 1) + "/" + postList.size() + ") to " + graphObjectList.get(position).getName() + "."), graphObjectList.size(), position != -1 ? position : 0);
                    getGraphRequest().executeAsync();
                }
            }
            return;
        }
        // End of a pass: while extra loops remain the pass restarts at index 0, skipping the
        // timeline; otherwise the run is marked successful and stopped.
        if (graphObjectList != null && position >= graphObjectList.size()) {
            if (loopCounter < postSettings.getLoopCount()) {
                position = 0;
                loopCounter++;
                startPosting();
            } else {
                isSuccessful = true;
                stopSelf();
            }
        }
    }

    /**
     * Chooses the next post the same way as the posting builders so the UI highlights a post
     * during deletion, even though the DELETE request itself sends no post data.
     */
    private GraphRequest getDeleteGraphRequest(String id) {
        // A new post is chosen only on a fresh attempt; retries keep the current one. In random
        // mode a draw equal to the current index is bumped by one and wrapped. For example, with 3
        // posts and current 2, a draw of 2 becomes 3 and wraps to 0, so with more than one post
        // the same post is never chosen twice in a row.
        if (tryCounter == 0) {
            if (Settings.isRandomPosting(getBaseContext())) {
                int i = random.nextInt(postList.size());
                if (i == currentPostPosition) {
                    i++;
                }
                currentPostPosition = i;
            } else {
                currentPostPosition++;
            }
            currentPostPosition = currentPostPosition >= postList.size() ? 0 : currentPostPosition;
        }
        if (postList.size() > 0) {
            post = postList.get(currentPostPosition);
        } else {
            stopSelf();
        }
        //Update the UI with post
        notifyUI(currentPostPosition);

        String graphPath = "/" + id;

        // DELETE on "/{id}" goes through the shared callback, so deletions share the retry, delay
        // and logging path with posts.
        GraphRequest graphRequest = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                graphPath,
                null,
                HttpMethod.DELETE,
                callback
        );

        return graphRequest;
    }

    /**
     * Repeats startPosting's guards except the permission check, then sends the prepared DELETE
     * for the current target or finishes the pass.
     */
    private void startDeleting(GraphRequest graphRequest) {
        if (!isRunning) return;
        if (isProfileChanged) {
            stopSelf();
            return;
        }

        if (isAccessTokenNull) {
            publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Paused. Login to Facebook."), ((graphObjectList != null) ? graphObjectList.size() : 100), (position != -1) ? position : 0);
            return;
        }

        if (!isOnline) {
            publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Paused. Waiting for internet connection."), ((graphObjectList != null) ? graphObjectList.size() : 100), (position != -1) ? position : 0);
            return;
        }

        if (isOnDelay) return;

        // At position -1 with targets present the run moves to index 0 and hands the same prepared
        // request to startPosting(GraphRequest).
        if (position == -1) {
            if (!postSettings.isUpdateStatus() && (graphObjectList != null && graphObjectList.size() != 0)) {
                position++;
                startPosting(graphRequest);
            } else {
                publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Deleting a post in your timeline."), 100, 0);
                graphRequest.executeAsync();
            }

            return;
        }

        if (graphObjectList != null && position < graphObjectList.size()) {
            publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Deleting a post in " + graphObjectList.get(position).getName() + "."), graphObjectList.size(), (position != -1) ? position : 0);
            graphRequest.executeAsync();
            return;
        }

        if (graphObjectList != null && position >= graphObjectList.size()) {
            if (loopCounter < postSettings.getLoopCount()) {
                position = 0;
                loopCounter++;
                startPosting();
            } else {
                isSuccessful = true;
                stopSelf();
            }
        }
    }

    /**
     * Sends an already-built comment request under the same guards as startPosting, except the
     * permission check. The request was built for the current target before this call, so the
     * method only decides whether to send it or to finish the pass.
     */
    private void startPosting(GraphRequest graphRequest) {
        if (!isRunning) return;
        if (isProfileChanged) {
            stopSelf();
            return;
        }

        if (isAccessTokenNull) {
            publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Paused. Login to Facebook."), ((graphObjectList != null) ? graphObjectList.size() : 100), (position != -1) ? position : 0);
            return;
        }

        if (!isOnline) {
            publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Paused. Waiting for internet connection."), ((graphObjectList != null) ? graphObjectList.size() : 100), (position != -1) ? position : 0);
            return;
        }

        if (isOnDelay) return;

        if (position == -1) {
            // Advancing to index 0 here reuses the request built for the timeline phase on the
            // first target.
            if (!postSettings.isUpdateStatus() && (graphObjectList != null && graphObjectList.size() != 0)) {
                position++;
                startPosting(graphRequest);
            } else {
                publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Commenting (" + ((currentPostPosition + 2 <= postList.size()) ? (currentPostPosition + 2) : 1) + "/" + postList.size() + ") on a post on your timeline."), 100, 0);
                graphRequest.executeAsync();
            }

            return;
        }

        if (graphObjectList != null && position < graphObjectList.size()) {
            publishProgress(new Status(R.drawable.ic_notification, getResources().getString(R.string.app_name), "Commenting (" + ((currentPostPosition + 2 <= postList.size()) ? (currentPostPosition + 2) : 1) + "/" + postList.size() + ") on a post on " + graphObjectList.get(position).getName() + "."), graphObjectList.size(), (position != -1) ? position : 0);
            graphRequest.executeAsync();
            return;
        }

        if (graphObjectList != null && position >= graphObjectList.size()) {
            if (loopCounter < postSettings.getLoopCount()) {
                position = 0;
                loopCounter++;
                startPosting();
            } else {
                isSuccessful = true;
                stopSelf();
            }
        }
    }

    /**
     * Advances to the next post (see getDeleteGraphRequest for the selection rule), refreshes the
     * UI highlight, and builds a POST of the post's bundle. Picture posts go to the "photos" edge
     * and all others to "feed", on "me" during the timeline phase or on the current target
     * otherwise.
     */
    private GraphRequest getGraphRequest() {
        if (tryCounter == 0) {
            if (Settings.isRandomPosting(getBaseContext())) {
                int i = random.nextInt(postList.size());
                if (i == currentPostPosition) {
                    i++;
                }
                currentPostPosition = i;
            } else {
                currentPostPosition++;
            }
            currentPostPosition = currentPostPosition >= postList.size() ? 0 : currentPostPosition;
        }
        // postList can shrink through the remove broadcast while a run is active, so the size is
        // checked before indexing; on an empty list the service is stopped.
        if (postList.size() > 0) {
            post = postList.get(currentPostPosition);
        } else {
            stopSelf();
        }
        //Update the UI with post
        notifyUI(currentPostPosition);

        String graphPath;
        if (post.getPostType() != Post.TYPE_PICTURE) {
            graphPath = (position == -1) ? "me/feed" : graphObjectList.get(position).getId() + "/feed";
        } else {
            graphPath = (position == -1) ? "me/photos" : graphObjectList.get(position).getId() + "/photos";
        }

        GraphRequest graphRequest = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                graphPath,
                post.getAsBundle(),
                HttpMethod.POST,
                callback
        );
        return graphRequest;
    }

    /**
     * Builds a comment on the object "/{id}/comments" with the current post turned into comment
     * parameters, choosing the post by the same rule as the other builders. The id is either a
     * target from the logs or a feed item picked by publishComment.
     */
    private GraphRequest getGraphRequest(String id) {
        if (tryCounter == 0) {
            if (Settings.isRandomPosting(getBaseContext())) {
                int i = random.nextInt(postList.size());
                if (i == currentPostPosition) {
                    i++;
                }
                currentPostPosition = i;
            } else {
                currentPostPosition++;
            }
            currentPostPosition = currentPostPosition >= postList.size() ? 0 : currentPostPosition;
        }
        if (postList.size() > 0) {
            post = postList.get(currentPostPosition);
        } else {
            stopSelf();
        }
        notifyUI(currentPostPosition);
        String graphPath = "/" + id + "/comments";
        GraphRequest graphRequest = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                graphPath,
                Comment.getAsBundle(post),
                HttpMethod.POST,
                callback
        );

        return graphRequest;
    }

    /**
     * An empty list stops the service, since no post could be highlighted or sent. The flags are
     * set on a background thread and the broadcast is sent afterwards on the main thread.
     */
    private void notifyUI(final int pos) {
        if(postList.size()<1){
            stopSelf();
            return;
        }
        Notification.log("PostService", "NotifyUI");
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                for (int i = 0; i < postList.size(); i++) {
                    // Every post is marked as part of the running batch and only the one at pos as
                    // the current one, so the UI can tell them apart.
                    postList.get(i).setIsBeingPosted(true);
                    postList.get(i).setIsCurrentlyPosted(i == pos);
                    Notification.log("PostService Sorting for: " + pos, i + " assigned state " + postList.get(i).isBeingPosted());
                    Notification.log("PostService Sorting for: " + pos, i + " assigned current state " + postList.get(i).isCurrentlyPosted());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                updateUI();
                Notification.log("PostService", "NotifyUI - OnPostExecute");

            }
        }.execute();
    }

    /**
     * Sends the whole post list with an account summary to holders of the
     * "com.welrilix.blu.permission.COMMUNICATION" permission, tagged request_type 7. Without a
     * Facebook profile the account falls back to "User", not logged in, not subscribed and without
     * a picture.
     */
    private void updateUI() {
        String name = "User";
        String imageUrl = null;
        boolean isLoggedIn = false;
        boolean isSubscribed = false;
        boolean isInstalled = true;
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());
            if (Profile.getCurrentProfile() != null) {
                name = Profile.getCurrentProfile().getName();
                isLoggedIn = true;
                // Subscription type 1 is what counts as subscribed in this summary; any other type
                // is reported as not subscribed.
                isSubscribed = Subscription.getSubscription(getBaseContext()).getType() == 1;
                imageUrl = Profile.getCurrentProfile().getProfilePictureUri(96, 96).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Account account = new Account(5, name, isLoggedIn, imageUrl, isSubscribed, isInstalled);
        Intent intent = new Intent("com.welrilix.blu.action.COMMUNICATION");
        intent.putExtra("post_action", initialRequestType);
        intent.putExtra("request_type", 7);
        intent.putExtra("posts", Post.getListAsString(postList));
        intent.putExtra("account", Account.getAsString(account));
        sendBroadcast(intent, "com.welrilix.blu.permission.COMMUNICATION");
        Notification.log("PostService", "updateUi: "+currentPostPosition);
    }

    /**
     * Every request result passes through here, so consecutive requests are always separated by
     * the configured delay. Deletions use the fixed delay from PostSettings.getPostDelay(1), and
     * everything else uses the instance's current delay. The Handler binds to the calling thread's
     * looper.
     */
    private void setOnDelay() {
        isOnDelay = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isOnDelay = false;
                startPosting();
            }
        }, requestType == 3 ? PostSettings.getPostDelay(1) : postSettings.getPostDelay());
    }

    /**
     * Every notification update carries the stop action and uses the Facebook profile name as its
     * title when one is available; otherwise the title given in status is kept.
     */
    private void publishProgress(Status status, int max, int current) {
        Intent intentStopService = new Intent(getBaseContext(), UtilService.class);
        intentStopService.putExtra(UtilService.UTIL, UtilService.Utils.ACTION_STOP_POSTING);

        try {
            if (Profile.getCurrentProfile() != null) {
                status.setTitle(Profile.getCurrentProfile().getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Notification.showProgress(this, Notification.ON_GOING_NOTIFICATION_ID, status, max, current, intentStopService);
    }

    /**
     * Resets tryCounter so the next request picks a new post, restores the default rate option,
     * logs the result, moves to the next target and reloads the settings before waiting.
     */
    private void onRequestSuccessful(GraphResponse result) {
        tryCounter = 0;
        postSettings.setPostRateOption(postSettings.getPostRateOptionDefault());
        // log copies position before the increment below, so this order keeps the entry tied to
        // the target that was just handled.
        log(result);
        position++;
        try {
            postSettings = new PostSettings(getBaseContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        setOnDelay();
    }

    /**
     * Writes the outcome on a separate thread. position is copied first, while post and type are
     * read from the fields when the thread runs. Deletions only update an existing log entry on
     * success, while posts and comments add a new entry.
     */
    private void log(final GraphResponse result) {
        final int current = position;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (requestType == 3) {
                        boolean success = false;
                        try {
                            if (result != null) {
                                if (result.getError() != null) {
                                    success = false;
                                } else {
                                    // A delete counts as done only when the response has no error
                                    // and its JSON body has "success" true; a missing field reads
                                    // as false.
                                    success = result.getJSONObject().optBoolean("success");
                                }
                            } else {
                                success = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (success) {
                            Accessor.Logs.update(getBaseContext(), graphObjectList.get(current).getId(), true);
                        }
                    } else {
                        String facebookPostId = null;
                        try {
                            // The id stays null only when the response or its JSON body is
                            // missing, because the exception is swallowed; a body without "id"
                            // yields an empty string, which still counts as successful below.
                            facebookPostId = result.getJSONObject().optString("id");
                        } catch (Exception e) {
                        }

                        String error = null;
                        try {
                            error = result.getError().toString();
                        } catch (Exception e) {
                        }

                        try {
                            // Feed-side failures pass a null response, so the stored feed error
                            // text replaces the response error for those entries.
                            if (result == null) {
                                error = feedErrorString;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        int status = (facebookPostId == null) ? Log.CATEGORY_FAILED : Log.CATEGORY_SUCCESSFUL;

                        Log log = null;
                        if (current == -1) {
                            // Timeline entries use "me" as the target with the name "Timeline" and
                            // "open" privacy; target entries copy the id, name and privacy of the
                            // group or page.
                            log = new Log(post.getId(), post.getTitle(), "me", "Timeline", facebookPostId, error, type, status, false, "open");
                        } else if (current >= 0 && current < graphObjectList.size()) {
                            log = new Log(post.getId(), post.getTitle(), graphObjectList.get(current).getId(), graphObjectList.get(current).getName(), facebookPostId, error, type, status, false, graphObjectList.get(current).getPrivacy());
                        }
                        Accessor.Logs.add(getBaseContext(), log);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Below the retry limit the same target is retried with rate option 1, and tryCounter keeps
     * the same post. For example, with a retry count of 2 a target gets three attempts: failures
     * raise tryCounter to 1 and then 2, and the third failure logs it and moves on. Either way the
     * next attempt waits for the delay.
     */
    private void onRequestFailed(GraphResponse result) {
        if (tryCounter < postSettings.getRetryCount()) {
            tryCounter++;
            postSettings.setPostRateOption(1);
        } else {
            tryCounter = 0;
            postSettings.setPostRateOption(postSettings.getPostRateOptionDefault());
            log(result);
            position++;
            try {
                postSettings = new PostSettings(getBaseContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setOnDelay();
    }

    /**
     * Fetches the target's feed with Feed.getParameters and routes the result to the feed handlers
     * instead of the shared callback, so a failed lookup goes into the same retry count as a
     * failed post.
     */
    private void getFeed(String objectId) {
        GraphRequest graphRequest = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + objectId + "/feed", //URL
                Feed.getParameters(),
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        if (graphResponse.getError() == null) {
                            onFeedRequestSuccessful(graphResponse);
                        } else {
                            onFeedRequestFailed(graphResponse);
                        }
                    }
                }
        );

        graphRequest.executeAsync();
    }

    /**
     * Reads the ids of the "data" array into a fresh feedList on a background thread, then picks
     * one on the main thread. An empty array or a missing "data" field is recorded as NO_FEED and
     * handled as a failed request with a null response.
     */
    private void onFeedRequestSuccessful(GraphResponse result) {
        Notification.log("Feed Request Success", result.toString());
        try {
            final JSONArray list = result.getJSONObject().getJSONArray("data");
            feedList = new ArrayList<>();
            if (list.length() > 0) {
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        for (int i = 0; i < list.length(); i++) {
                            try {
                                String id = list.getJSONObject(i).optString("id");
                                // Items that are not JSON objects are skipped, so feedList may end
                                // up shorter than the array.
                                feedList.add(new Feed(id));
                            } catch (JSONException e) {
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        publishComment(feedList);

                    }
                }.execute();
            } else {
                feedError = NO_FEED;
                feedErrorString = "Trying to retrieve feed from data. Feed data is blank.";
                onRequestFailed(null);
                Notification.log("Failed Feed Request", "no feed");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            feedError = NO_FEED;
            Notification.log("Failed Feed Request", e.toString());
            feedErrorString = "Trying to retrieve feed from data. " + e.toString();
            onRequestFailed(null);
        }
    }

    /**
     * Picks a random feed item and sends the current post as a comment on it through
     * startPosting(GraphRequest), which applies the usual guards and the end-of-pass check.
     */
    private void publishComment(List<Feed> list) {
        try {
            if (list == null || (list != null && list.size() < 1)) {
                feedError = NULL_FEED;
                onRequestFailed(null);
                Notification.log("Failed Feed Request", "null feedList");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            feedError = NULL_FEED;
            feedErrorString = "Trying to check feeds. " + e.toString();
            onRequestFailed(null);
            Notification.log("Failed Feed Request", "null feedList");
        }

        // nextInt(size) already returns 0 to size - 1; the following check only resets an index
        // that would be out of range.
        int index = random.nextInt(list.size());
        if (index >= list.size()) {
            index = 0;
        }

        if (list.get(index).getId() == null) {
            feedError = NULL_FEED_ID;
            Notification.log("Failed Feed Request", "null feed id");
            feedErrorString = "Trying to check feed id. Null feed id.";
            onRequestFailed(null);
            return;
        }
        startPosting(getGraphRequest(list.get(index).getId()));
    }

    /**
     * The error text is recorded, but the non-null response is passed on, so the log entry takes
     * its error from the response rather than from feedErrorString.
     */
    private void onFeedRequestFailed(GraphResponse result) {
        Notification.log("Failed Feed Request", result.toString());
        try {
            feedErrorString = "Trying to check feed error. " + result.getError().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        onRequestFailed(result);
    }

    /**
     * Created in onStartCommand and recreated after each finished target, so delay, retry and loop
     * settings changed during a run apply from the next target on.
     */
    private PostSettings postSettings;

    /**
     * Updates isOnline from the system connectivity broadcast and calls startPosting, which
     * resumes a paused run when connectivity returns. The isOnDelay guard stops it from sending a
     * second request while a delay is pending.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isOnline = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            startPosting();
        }
    };
    /**
     * Post of the request in progress, replaced by each request builder and read by log on its
     * thread.
     */
    private Post post;
    /**
     * Kind of entry written to the log for the current request; set by startPosting just before
     * each request.
     */
    private int type = Log.TYPE_POST;
    private Random random;

    /**
     * Lets handleIntent's background step tell its main-thread step that the run was already
     * stopped.
     */
    private boolean stopped = false;
    private boolean isOnDelay = false;

    private boolean isProfileChanged = false;
    private boolean isAccessTokenNull = false;

    /**
     * Shared completion handler for posts, comments and deletes: a response with no error counts
     * as success, and everything else goes to the retry logic.
     */
    GraphRequest.Callback callback = new GraphRequest.Callback() {
        @Override
        public void onCompleted(GraphResponse graphResponse) {
            Notification.log("Callback Results", graphResponse.toString());
            if (graphResponse.getError() == null) {
                onRequestSuccessful(graphResponse);
            } else {
                onRequestFailed(graphResponse);
            }
        }
    };
}
