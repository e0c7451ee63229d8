/*
 * Drives LogsActivity under Robolectric for post 7, whose id is read from the JSON in the intent.
 * Three of the four stored logs belong to post 7. The tests filter them with the two-step
 * categories dialog, sort them, search them, act on single logs through a dialog, and delete the
 * shown kind with the floating button. They also check that the screen recovers after a rotation
 * or a restore from saved state, and that leaving during a load records no crash.
 */
package com.welrilix.blu_user;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu_user.helper.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

import static com.welrilix.blu_user.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The logs screen of one post, as the companion app opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class LogsScreenTest {

    private static Intent intent() {
        // Only the id 7 in this JSON picks the logs; title and text appear in the log dialog.
        return new Intent(context(), LogsActivity.class)
                .putExtra("post", "{\"id\":7,\"title\":\"Sale\",\"post\":\"Hello\",\"postType\":0}");
    }

    private ActivityController<LogsActivity> controller;
    private LogsActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Context context = context();
        // Post 7 has a successful post to Gamma, a failed post to Beta and a successful comment to
        // Alpha; the log of post 8 must never be shown.
        Accessor.Logs.add(context, new Log(7, "Sale", "g1", "Gamma", "g1_1001", null, Log.TYPE_POST, Log.CATEGORY_SUCCESSFUL, false, "open"));
        Accessor.Logs.add(context, new Log(7, "Sale", "g2", "Beta", null, "(#100) no such group", Log.TYPE_POST, Log.CATEGORY_FAILED, false, "open"));
        Accessor.Logs.add(context, new Log(7, "Sale", "g3", "Alpha", "g3_1002_1003", null, Log.TYPE_COMMENT, Log.CATEGORY_SUCCESSFUL, false, "closed"));
        Accessor.Logs.add(context, new Log(8, "Other", "g1", "Gamma", "g1_1004", null, Log.TYPE_POST, Log.CATEGORY_SUCCESSFUL, false, "open"));

        controller = Robolectric.buildActivity(LogsActivity.class, intent()).setup();
        activity = controller.get();
        list = (ListView) activity.findViewById(R.id.scroll);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
    }

    private Log log(int position) {
        return (Log) list.getAdapter().getItem(position);
    }

    @Test
    public void categoriesSearchAndSortFilterTheLogs() throws Exception {
        assertEquals("3 logs", activity.getSupportActionBar().getSubtitle());

        shadowOf(activity).clickMenuItem(R.id.action_categories);
        // Following the labels in ModelTest.logCategoryLabels, the first pick (0) limits the list
        // to posts and the second (1) to successful ones, so only Gamma remains.
        clickItem(0);
        clickItem(1);
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Gamma", log(0).getGraphObjectName());
        assertEquals("1 successful posts", activity.getSupportActionBar().getSubtitle());

        shadowOf(activity).clickMenuItem(R.id.action_categories);
        // Picking 2 twice means all types and all categories, so all three logs return.
        clickItem(2);
        clickItem(2);
        idleUntil(() -> list.getAdapter().getCount() == 3);
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        idle();
        // Sorting orders by name, so Alpha comes first.
        assertEquals("Alpha", log(0).getGraphObjectName());

        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_search).getVisibility());
        ((EditText) activity.findViewById(R.id.et_search)).setText("Bet");
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("(#100) no such group", log(0).getError());
    }

    @Test
    public void aLogIsShownCopiedViewedAndDeleted() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        idle();
        // After the sort, row 0 is Alpha's comment; the dialog joins the post title and text with
        // a newline.
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("Sale\nHello", ((EditText) dialog().getCustomView().findViewById(R.id.et_post)).getText().toString());
        assertEquals("Alpha", ((EditText) dialog().getCustomView().findViewById(R.id.et_graph_object_name)).getText().toString());
        click(DialogAction.NEGATIVE);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String sharable = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text names the type and ends with the category.
        assertTrue(sharable.contains("type: comment"));
        assertTrue(sharable.endsWith("category: successful"));

        list.performItemClick(null, 0, 0);
        idle();
        click(DialogAction.NEUTRAL);
        // The neutral button then item 0 opens the log's result id, "g3_1002_1003", as a Facebook
        // address.
        clickItem(0);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.facebook.com/g3_1002_1003", web.getStringExtra("payment link"));

        list.performItemClick(null, 0, 0);
        idle();
        // The first positive asks to delete and the second confirms, which leaves two logs in both
        // the list and the database.
        click(DialogAction.POSITIVE);
        click(DialogAction.POSITIVE);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, Accessor.Logs.fetchAll(activity, 7, 2).size());
    }

    @Test
    public void aSearchedRowShowsAndDeletesItsOwnLog() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_search);
        ((EditText) activity.findViewById(R.id.et_search)).setText("Gam");
        idle();
        // Row 0 of the filtered list is Gamma, and deleting it must remove Gamma's log and not the
        // row at the same place in the full list.
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("Gamma", ((EditText) dialog().getCustomView().findViewById(R.id.et_graph_object_name)).getText().toString());
        click(DialogAction.POSITIVE);
        click(DialogAction.POSITIVE);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        for (Log log : Accessor.Logs.fetchAll(activity, 7, 2)) {
            assertNotEquals("Gamma", log.getGraphObjectName());
        }
    }

    @Test
    public void theFabDeletesTheShownKindOfLogsOfThePost() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_categories);
        clickItem(0);
        // Posts of all categories leave Gamma and Beta. The button deletes only those, so Alpha's
        // comment survives for post 7 and post 8 keeps its log.
        clickItem(2);
        idleUntil(() -> list.getAdapter().getCount() == 2);

        activity.findViewById(R.id.fab).performClick();
        idle();
        assertEquals("Delete logs of posts for this post?", dialog().getContentView().getText().toString());
        click(DialogAction.POSITIVE);
        idleUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(1, Accessor.Logs.fetchAll(activity, 7, 2).size());
        assertEquals(1, Accessor.Logs.fetchAll(activity, 8, 2).size());
    }

    @Test
    public void theScreenWorksAfterARotationAndAfterItsProcessEnded() throws Exception {
        activity = controller.recreate().get();
        idleUntil(() -> "3 logs".equals(activity.getSupportActionBar().getSubtitle()));

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Starting a new activity with the saved bundle stands for a restore after the process
        // ended; it must still load the three logs.
        list = (ListView) Robolectric.buildActivity(LogsActivity.class, intent()).setup(saved).get().findViewById(R.id.scroll);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
    }

    @Test
    public void leavingTheScreenWhileItsLogsLoadEndsQuietly() throws Exception {
        AtomicReference<Throwable> crash = crashes();
        // The load waits for the logs until the screen is gone.
        synchronized (Accessor.Logs.class) {
            shadowOf(activity).clickMenuItem(R.id.action_categories);
            clickItem(2);
            clickItem(2);
            controller.pause().stop().destroy();
        }
        // The pause lets the load that was held on the lock finish after the activity is
        // destroyed, before any crash is checked.
        Thread.sleep(300);
        idle();
        assertNull(crash.get());
    }
}
