/*
 * Drives PostService, RequestService and UtilService under Robolectric against StandInServer,
 * whose graph holds groups 20001 and 20002, with an app saved and a user logged in before each
 * test. A test builds an intent with a request_type, and send runs RequestService and returns the
 * service intent it asked Android to start; startPosting builds PostService from that intent, and
 * runToTheEnd idles until the service stops itself and then destroys it. Outcomes are read from
 * the graph's feeds and comments, the log database, notifications and broadcasts carrying
 * request_type, and checks on work that finishes later wait with idleUntil.
 */
package com.welrilix.blu_user;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu_user.helper.Admin;
import com.welrilix.blu_user.helper.GraphObject;
import com.welrilix.blu_user.helper.Log;
import com.welrilix.blu_user.helper.Post;
import com.welrilix.blu_user.helper.PostSettings;
import com.welrilix.blu_user.helper.Settings;
import com.welrilix.blu_user.helper.User;
import com.welrilix.blu_user.server.Response;
import com.welrilix.blu_user.server.Server;
import com.welrilix.blu_user.service.PostService;
import com.welrilix.blu_user.service.RequestService;
import com.welrilix.blu_user.service.UtilService;
import com.welrilix.blu_user.subscription.Subscription;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static com.welrilix.blu_user.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The services, driven by the companion app's intents and broadcasts against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Post 7's text "Hello" is the message the assertions look for on feeds and comments.
     */
    private static final String POSTS = "[{\"id\":7,\"title\":\"Sale\",\"post\":\"Hello\",\"postType\":0}]";

    private Application context;
    private StandInServer server;
    /**
     * Kept in a field so that runToTheEnd destroys the same controller that startPosting created.
     */
    private ServiceController<PostService> posting;

    @Before
    public void setUp() throws Exception {
        context = (Application) context();
        server = server();
        server.graph.addGroup("20001", "Cats", "open", "");
        server.graph.addGroup("20002", "Dogs", "closed", "");
        saveApp();
        // The user holds only these two permissions; SettingsScreenTest logs in with a different
        // pair.
        login("publish_actions", "user_posts");
        // As Android keeps it, so that registering for it delivers it at once.
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Each group is given the name "Group <id>" and open privacy, so ids the graph does not know,
     * such as 99999, can be sent as well.
     */
    private static String groups(String... ids) {
        GraphObject[] groups = new GraphObject[ids.length];
        for (int i = 0; i < ids.length; i++) {
            groups[i] = new GraphObject(ids[i], "Group " + ids[i], "", true, 0, "open", "");
        }
        return GraphObject.getListAsString(Arrays.asList(groups));
    }

    private static Intent request(int type) {
        return new Intent(context(), RequestService.class).putExtra("request_type", type);
    }

    /**
     * Starts RequestService, then the service it starts, as Android would.
     */
    private Intent send(Intent request) {
        // Robolectric does not run a started service by itself; getNextStartedService pops the
        // intent RequestService passed to startService, and the caller builds the next service
        // from it.
        Robolectric.buildService(RequestService.class, request).create().startCommand(0, 1);
        idle();
        return shadowOf(context).getNextStartedService();
    }

    private PostService startPosting(Intent request) throws Exception {
        posting = Robolectric.buildService(PostService.class, send(request)).create().startCommand(0, 1);
        return posting.get();
    }

    private void runToTheEnd(PostService service) throws Exception {
        // The checks that follow see the state after onDestroy as well as after the job, for
        // example isPostServiceRunning being false.
        idleUntil(() -> shadowOf(service).isStoppedBySelf());
        posting.destroy();
    }

    /**
     * Reads a text extra, such as the title or body, from the notification posted under that id.
     */
    private static CharSequence notification(int id, String key) {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id).extras.getCharSequence(key);
    }

    /**
     * Walks the broadcasts from newest to oldest, so the latest report of that type wins, and
     * returns null when none has it; putting a missing extra with JSONObject leaves its key out,
     * so optString then gives "".
     */
    private JSONObject lastBroadcast(int requestType) {
        List<Intent> intents = shadowOf(context).getBroadcastIntents();
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (intents.get(i).getIntExtra("request_type", -1) == requestType) {
                try {
                    return new JSONObject().put("posts", intents.get(i).getStringExtra("posts"))
                            .put("account", intents.get(i).getStringExtra("account"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return null;
    }

    /**
     * Seeds a successful log in group 20001, as if the service had posted it, whose Facebook id
     * points at a real graph post so that bump and delete can act on it.
     */
    private void logged(int postId, String facebookPostId, int type) {
        Accessor.Logs.add(context, new Log(postId, "Sale", "20001", "Cats", facebookPostId, null, type, Log.CATEGORY_SUCCESSFUL, false, "open"));
    }

    @Test
    public void postsToTwoGroupsAndLogsEachAttempt() throws Exception {
        // Request type 0 with two groups and one post should leave one "Hello" on each feed.
        PostService service = startPosting(request(0).putExtra("graph_objects", groups("20001", "20002")).putExtra("posts", POSTS));
        runToTheEnd(service);

        assertEquals("Hello", server.graph.list("20001/feed").get(0).getString("message"));
        assertEquals("Hello", server.graph.list("20002/feed").get(0).getString("message"));
        // The logs can lag behind the feed posts, so this waits for both successful rows before
        // the notification check.
        idleUntil(() -> Accessor.Logs.fetchPosts(context, 7, Log.CATEGORY_SUCCESSFUL).size() == 2);
        // 6889 is the same id whose notification is tapped as the progress notification in
        // tappingTheProgressNotificationAfterARequestStopsPosting.
        assertEquals("Completed. Posted to 2/2 groups", notification(6889, Notification.EXTRA_TEXT).toString());
        assertFalse(Settings.isPostServiceRunning(context));
    }

    @Test
    public void anUnknownGroupIsRetriedThenLoggedAsFailed() throws Exception {
        // With this option set, the unknown group receives three POSTs before it is logged as
        // failed, while the known group succeeds on its single POST.
        PostSettings.resetOption(context, 4, 2);
        PostService service = startPosting(request(0).putExtra("graph_objects", groups("99999", "20001")).putExtra("posts", POSTS));
        runToTheEnd(service);

        assertEquals(3, server.graph.requests("POST 99999/feed"));
        assertEquals(1, server.graph.requests("POST 20001/feed"));
        idleUntil(() -> Accessor.Logs.fetchPosts(context, 7, 2).size() == 2);
        Log failed = Accessor.Logs.fetchPosts(context, 7, Log.CATEGORY_FAILED).get(0);
        assertEquals("99999", failed.getGraphObjectId());
        // The stored error text carries the graph's error code 100 for the unknown id.
        assertTrue(failed.getError().contains("errorCode: 100"));
    }

    @Test
    public void loopOptionPostsTheListAgain() throws Exception {
        // With this option set, the same single post lands twice on the one group.
        PostSettings.resetOption(context, 2, 1);
        PostService service = startPosting(request(0).putExtra("graph_objects", groups("20001")).putExtra("posts", POSTS));
        runToTheEnd(service);
        assertEquals(2, server.graph.list("20001/feed").size());
    }

    @Test
    public void commentsOnGroupsPosts() throws Exception {
        // The comment request needs a post already in the group; the comment appears under that
        // post's id.
        String existing = server.graph.addPost("20001", "Existing");
        PostService service = startPosting(request(1).putExtra("graph_objects", groups("20001")).putExtra("posts", POSTS));
        runToTheEnd(service);

        assertEquals("Hello", server.graph.list(existing + "/comments").get(0).getString("message"));
        idleUntil(() -> Accessor.Logs.fetchComments(context, 7, Log.CATEGORY_SUCCESSFUL).size() == 1);
    }

    @Test
    public void bumpStopsAtTheFeatureCheckForAFreeUser() throws Exception {
        // For a free user, PostService stops itself inside startCommand without idling, and the
        // service it starts, UtilService, posts the notice titled with the feature's name.
        Intent notice = send(request(2).putExtra("posts", POSTS));
        posting = Robolectric.buildService(PostService.class, notice).create();
        posting.startCommand(0, 1);
        assertTrue(shadowOf(posting.get()).isStoppedBySelf());

        Robolectric.buildService(UtilService.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        assertEquals("Bump posts", notification(6882, Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void bumpCommentsOnLoggedPostsForAPaidUser() throws Exception {
        // The payment plus refresh makes the user paid before the bump; the seeded log supplies
        // the post to comment on.
        server.pay(EMAIL, "Jan 01, 2030");
        Settings.setEmail(context, EMAIL);
        Subscription.refresh(context, EMAIL);
        String posted = server.graph.addPost("20001", "Hello");
        logged(7, posted, Log.TYPE_POST);

        PostService service = startPosting(request(2).putExtra("posts", POSTS));
        runToTheEnd(service);
        assertEquals("Hello", server.graph.list(posted + "/comments").get(0).getString("message"));
    }

    @Test
    public void deletesLoggedPostsAndMarksTheirLogs() throws Exception {
        String posted = server.graph.addPost("20001", "Hello");
        logged(7, posted, Log.TYPE_POST);

        // The graph post is removed, but its log is only flagged deleted, so fetchAll still
        // returns it.
        PostService service = startPosting(request(3).putExtra("posts", POSTS));
        runToTheEnd(service);
        assertTrue(server.graph.list("20001/feed").isEmpty());
        idleUntil(() -> Accessor.Logs.fetchAll(context, 7, 2).get(0).isDeleted());
    }

    @Test
    public void postsAreAddedRemovedAndReportedWhilePosting() throws Exception {
        startPosting(request(0).putExtra("graph_objects", groups("20001", "20002")).putExtra("posts", POSTS));
        // Waits for the first report of type 7 so that posting is under way before posts are added
        // and removed.
        idleUntil(() -> lastBroadcast(7) != null);

        // Adding post 8 with post_design set grows the reported list to two and switches random
        // posting on.
        send(request(5).putExtra("post", "{\"id\":8,\"title\":\"New\",\"post\":\"More\",\"postType\":0}").putExtra("post_design", true));
        idleUntil(() -> Post.getListFromString(lastBroadcast(7).optString("posts")).size() == 2);
        assertTrue(Settings.isRandomPosting(context));
        // Another app's broadcast of the same action adds nothing.
        context.sendBroadcast(new Intent("com.welrilix.blu.action.COMMUNICATION").putExtra("request_type", 5)
                .putExtra("post", "{\"id\":9,\"title\":\"Foreign\",\"post\":\"Spam\",\"postType\":0}"));
        // That post 9 was never added shows later, when removing post 7 leaves a list of exactly
        // one.
        idle();

        // Removal needs only the id; the report then lists post 8 alone.
        send(request(4).putExtra("post", "{\"id\":7}"));
        idleUntil(() -> Post.getListFromString(lastBroadcast(7).optString("posts")).size() == 1);
        assertEquals(8, Post.getListFromString(lastBroadcast(7).optString("posts")).get(0).getId());

        // Clearing old broadcasts makes lastBroadcast wait for a fresh report, which request 6
        // triggers.
        shadowOf(context).clearBroadcastIntents();
        send(request(6));
        idleUntil(() -> lastBroadcast(7) != null);
    }

    @Test
    public void tappingTheProgressNotificationAfterARequestStopsPosting() throws Exception {
        startPosting(request(0).putExtra("graph_objects", groups("20001", "20002")).putExtra("posts", POSTS));
        idleUntil(() -> lastBroadcast(7) != null);
        send(request(6));
        // Cleared so that the next started service popped below is the one the notification tap
        // started.
        shadowOf(context).clearStartedServices();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tap starts UtilService, and running that service stops PostService.
        shadowOf(manager).getNotification(6889).contentIntent.send();
        Robolectric.buildService(UtilService.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        assertEquals(PostService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void accountInfoReachesOnlyAppsHoldingThePermission() throws Exception {
        List<Intent> heard = new ArrayList<>();
        // A receiver registered without the permission stands for another app; request 9's account
        // broadcast reaches it only after the permission is granted.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("com.welrilix.blu.action.COMMUNICATION"));
        send(request(9));
        assertTrue(heard.isEmpty());

        shadowOf(context).grantPermissions("com.welrilix.blu.permission.COMMUNICATION");
        send(request(9));
        JSONObject account = new JSONObject(heard.get(0).getStringExtra("account"));
        assertEquals("Ada User", account.getString("name"));
        assertTrue(account.getBoolean("isLogged"));
        assertFalse(account.getBoolean("isPro"));
    }

    @Test
    public void notificationTapsStopPostingAndRequestsAndShowFeatureNotices() {
        // UTIL 1 stops PostService, 2 stops RequestService, and 4 with require_feature 0 posts the
        // notice titled "Schedule posts", all on notification 6882.
        Robolectric.buildService(UtilService.class, new Intent(context, UtilService.class).putExtra(UtilService.UTIL, 1)).create().startCommand(0, 1);
        assertEquals(PostService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertEquals("Service stopped...", notification(6882, Notification.EXTRA_TEXT).toString());

        Robolectric.buildService(UtilService.class, new Intent(context, UtilService.class).putExtra(UtilService.UTIL, 2)).create().startCommand(0, 1);
        assertEquals(RequestService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertEquals("Request stopped...", notification(6882, Notification.EXTRA_TEXT).toString());

        Robolectric.buildService(UtilService.class, new Intent(context, UtilService.class).putExtra(UtilService.UTIL, 4)
                .putExtra("require_feature", 0)).create().startCommand(0, 1);
        assertEquals("Schedule posts", notification(6882, Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void communicationBroadcastDeletesThePostsLogs() throws Exception {
        logged(7, "20001_1", Log.TYPE_POST);
        logged(8, "20001_2", Log.TYPE_POST);
        // A broadcast of type 11 listing only post 7 starts UtilService, which deletes post 7's
        // logs and leaves post 8's.
        context.sendBroadcast(new Intent("com.welrilix.blu.action.COMMUNICATION").putExtra("request_type", 11).putExtra("posts", POSTS));
        idle();
        Robolectric.buildService(UtilService.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        idleUntil(() -> Accessor.Logs.fetchAll(context, 7, 2).isEmpty());
        assertEquals(1, Accessor.Logs.fetchAll(context, 8, 2).size());
    }

    @Test
    public void postingStartChecksTheSubscriptionAndTheServerRefusesAccounts() throws Exception {
        Settings.setEmail(context, EMAIL);
        // Starting to post checks the subscription: the server reports the payment as expired, so
        // the user is FREE and the limit of 30 drops to 20.
        Settings.setMaxSelections(context, 30);
        startPosting(request(0).putExtra("graph_objects", groups("20001")).putExtra("posts", POSTS));
        idleUntil(() -> Settings.getMaxSelections(context) == 20);
        assertEquals(Subscription.FREE, Subscription.getSubscription(context).getType());
        assertTrue(User.fromJsonObject(Server.getPayment(EMAIL).getJsonObject()).isExpired());

        // For this account the server answers with neither an error nor a success, an empty user
        // list and a message, and adding an account is not accepted either.
        Response accounts = Server.getAccounts("S-" + EMAIL);
        assertFalse(accounts.isError());
        assertFalse(accounts.isSuccess());
        assertTrue(Admin.fromJsonObject(accounts.getJsonObject()).getUserList().isEmpty());
        assertFalse(Server.addAccount("S-" + EMAIL, "bob@example.com").isSuccess());
        assertEquals("Accounts are not available for this subscription.", accounts.getMessage());
    }
}
