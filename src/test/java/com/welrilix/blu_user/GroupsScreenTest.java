/*
 * Drives MeGroupsActivity under Robolectric against a StandInServer holding 30 groups, opened with
 * the same intent extra a caller uses when it starts the screen for a result. Most tests open the
 * screen, pull to refresh to import the groups into the database, and then use taps, menu items,
 * long presses and dialog buttons. They check the results in the action bar subtitle, in the
 * stored groups, on the clipboard, in started intents and in the activity result. The helpers come
 * from TestSupport and are called in a fixed order: server, saveApp and login before each test,
 * then idle or idleUntil after each action that runs asynchronously.
 */
package com.welrilix.blu_user;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu_user.fragment.MeGroupsFragment;
import com.welrilix.blu_user.helper.GraphObject;
import com.welrilix.blu_user.helper.Settings;
import com.welrilix.blu_user.subscription.Subscription;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

import static com.welrilix.blu_user.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The groups screen, started for a result as the companion app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsScreenTest {

    private StandInServer server;
    private ActivityController<MeGroupsActivity> controller;
    private MeGroupsActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server = server();
        for (int i = 0; i < 30; i++) {
            // For i from 0 to 29, the id is "10000" followed by i, from "100000" to "1000029", and
            // the name runs from "Group 59" down to "Group 30". Even i gives an open group and odd
            // i a closed one, so the second group is closed.
            server.graph.addGroup("10000" + i, "Group " + (59 - i), i % 2 == 0 ? "open" : "closed", "About " + i);
        }
        saveApp();
        login("user_groups");
    }

    private static Intent intent() {
        // The caller's alarm position 3 is expected back unchanged in the result intent.
        return new Intent(context(), MeGroupsActivity.class).putExtra("alarm_position", 3);
    }

    private void open() {
        controller = Robolectric.buildActivity(MeGroupsActivity.class, intent()).setup();
        activity = controller.get();
        idle();
        list = (ListView) activity.findViewById(R.id.scroll);
    }

    private void pullToRefresh() throws InterruptedException {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout);
        // Robolectric cannot perform a swipe, so the layout's refresh listener is read from the
        // support library field "mListener" and called directly; a change in that field name
        // breaks every test that refreshes.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
        idleUntil(() -> "sync successful".equals(ShadowToast.getTextOfLatestToast()));
        // The success toast can appear before the adapter holds the rows, so the helper waits for
        // each condition in turn.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 30);
    }

    private void tap(int position) {
        // Clicks with a null view and uses the position as the id, which is enough for the
        // screen's item click listener.
        list.performItemClick(null, position, position);
        idle();
    }

    @Test
    public void pullToRefreshImportsBothPagesOfGroups() throws Exception {
        open();
        pullToRefresh();
        List<GraphObject> stored = Accessor.Groups.fetchAll(context());
        assertEquals(30, stored.size());
        assertEquals("closed", stored.get(1).getPrivacy());
        // The subtitle shows selected groups over all groups, and nothing is selected after an
        // import.
        assertEquals("0/30 groups", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void selectionStopsAtTheFreeLimitAndOffersCredits() throws Exception {
        open();
        pullToRefresh();
        // Rows 0 to 19 are selected. The 21st tap is refused with the subtitle unchanged, a
        // "Remove Ads" dialog opens instead, and its positive button gives the toast checked
        // below.
        for (int i = 0; i < 20; i++) {
            tap(i);
        }
        assertEquals("20/30 groups", activity.getSupportActionBar().getSubtitle());
        tap(20);
        assertEquals("20/30 groups", activity.getSupportActionBar().getSubtitle());
        assertEquals("Remove Ads", dialog().getTitleView().getText().toString());
        click(DialogAction.POSITIVE);
        assertEquals("unavailable! try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectAllSortAndSearchWorkOnTheList() throws Exception {
        open();
        pullToRefresh();
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        // Select all stops at the same 20 that single taps reach.
        idleUntil(() -> "20/30 groups".equals(activity.getSupportActionBar().getSubtitle()));

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        idle();
        // Names were added from "Group 59" down to "Group 30", so ascending order puts the last
        // added group (i = 29) first.
        assertEquals("Group 30", ((GraphObject) list.getAdapter().getItem(0)).getName());

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        MaterialSearchView searchView = (MaterialSearchView) activity.findViewById(R.id.search_view);
        assertTrue(searchView.isSearchOpen());
        ((EditText) searchView.getChildAt(0)).setText("Group 45");
        idle();
        assertEquals(1, list.getAdapter().getCount());

        // Back first closes the open search, and the list returns to all 30 groups.
        activity.onBackPressed();
        idle();
        assertFalse(searchView.isSearchOpen());
        assertEquals(30, list.getAdapter().getCount());
    }

    @Test
    public void longPressRefreshesCopiesAndOpensAGroup() throws Exception {
        open();
        pullToRefresh();
        GraphObject group = (GraphObject) list.getAdapter().getItem(0);
        // The name changes only on the server, so "Renamed" can reach the database only through
        // the refresh chosen in the long press dialog.
        server.graph.get(group.getId()).put("name", "Renamed");

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle();
        click(DialogAction.POSITIVE);
        idleUntil(() -> "Renamed".equals(Accessor.Groups.fetchAll(context()).get(0).getName()));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle();
        click(DialogAction.NEGATIVE);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The negative button copies the group's Facebook address, built from its id.
        assertEquals("https://www.facebook.com/" + group.getId(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle();
        click(DialogAction.NEUTRAL);
        // The neutral button opens WebActivity, whose title is the refreshed name and not the name
        // read before the rename.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("Renamed", web.getStringExtra("page title"));
    }

    @Test
    public void confirmedSelectionIsReturnedToTheCaller() throws Exception {
        open();
        pullToRefresh();
        // With nothing selected, the button only shows a toast.
        activity.findViewById(R.id.fab).performClick();
        idle();
        assertEquals("Select at least one group", ShadowToast.getTextOfLatestToast());

        tap(4);
        tap(7);
        activity.findViewById(R.id.fab).performClick();
        idle();
        click(DialogAction.POSITIVE);
        // Confirming sets result code 50, returns the alarm position, and puts the selection in
        // "groups" as a JSON list. The list is in row order, so the second entry is row 7.
        assertEquals(50, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(3, result.getIntExtra("alarm_position", 0));
        List<GraphObject> groups = GraphObject.getListFromString(result.getStringExtra("groups"));
        assertEquals(2, groups.size());
        assertEquals(((GraphObject) list.getAdapter().getItem(7)).getId(), groups.get(1).getId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSearchedRowIsTheGroupPressedSelectedAndReturned() throws Exception {
        open();
        pullToRefresh();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        ((EditText) ((MaterialSearchView) activity.findViewById(R.id.search_view)).getChildAt(0)).setText("Group 45");
        idle();
        // Row 0 of the filtered list must be "Group 45", not row 0 of the whole list; the dialog
        // shows its name in capitals.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle();
        assertEquals("GROUP 45", dialog().getTitleView().getText().toString());
        dialog().dismiss();

        tap(0);
        activity.findViewById(R.id.fab).performClick();
        idle();
        click(DialogAction.POSITIVE);
        List<GraphObject> groups = GraphObject.getListFromString(shadowOf(activity).getResultIntent().getStringExtra("groups"));
        assertEquals(1, groups.size());
        assertEquals("Group 45", groups.get(0).getName());
    }

    @Test
    public void aRotatedScreenUpdatesItselfAndTheOldOneKeepsNoReceiver() throws Exception {
        open();
        pullToRefresh();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        int receivers = application.getRegisteredReceivers().size();
        // After recreate the new activity fills its list from the stored groups without another
        // refresh. An equal receiver count shows that the destroyed instance left no registered
        // receiver behind.
        activity = controller.recreate().get();
        list = (ListView) activity.findViewById(R.id.scroll);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 30);
        tap(0);
        assertEquals("1/30 groups", activity.getSupportActionBar().getSubtitle());
        assertEquals(receivers, application.getRegisteredReceivers().size());
    }

    @Test
    public void selectAllBeforeTheGroupsLoadDoesNothing() throws Exception {
        AtomicReference<Throwable> crash = crashes();
        // Only create and start run, so select all reaches the fragment before any groups are
        // loaded; the rest of the lifecycle follows afterwards and no crash may be recorded.
        controller = Robolectric.buildActivity(MeGroupsActivity.class, intent()).create().start();
        controller.get().getSupportFragmentManager().findFragmentByTag(MeGroupsFragment.TAG)
                .onOptionsItemSelected(new RoboMenuItem(R.id.action_select_all));
        list = (ListView) controller.postCreate(null).resume().visible().get().findViewById(R.id.scroll);
        idleUntil(() -> list.getAdapter() != null);
        assertNull(crash.get());
    }

    @Test
    public void theLastCategoryChosenIsLoadedAgain() throws Exception {
        Accessor.Categories.add(context(), 0, "Friends");
        Accessor.Categories.add(context(), 0, "Work");
        // With two categories stored, a saved last choice of 3 must reopen on "Work", as the title
        // shows.
        Settings.setLastCategorySelected(context(), 3);
        open();
        idleUntil(() -> "Select Work".equals(activity.getSupportActionBar().getTitle()));
    }

    @Test
    public void categoriesAreLimitedAndTheBannerShowsOnlyForFreeUsers() throws Exception {
        open();
        shadowOf(activity).clickMenuItem(R.id.action_categories);
        idle();
        assertEquals("Groups Management", dialog().getTitleView().getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.banner).getVisibility());

        // A paid subscription saved before the next open hides the banner that free users see.
        Subscription.setSubscription(context(), new Subscription(Subscription.PAID, "Jan 01, 2030"));
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.banner).getVisibility());
    }

    @Test
    public void importGroupsIsTheGroupsScreen() throws Exception {
        // ImportGroupsActivity must show the same refreshable groups layout.
        Activity importGroups = Robolectric.buildActivity(ImportGroupsActivity.class).setup().get();
        assertNotNull(importGroups.findViewById(R.id.swipeRefreshLayout));
    }
}
