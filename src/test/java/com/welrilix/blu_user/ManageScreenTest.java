/*
 * Checks the screens that manage categories of groups and of pages. Groups come from the database
 * and pages from the StandInServer graph. A category is made with the floating button and a name,
 * filled by tapping it and choosing items, and removed by a long press. The list labels show each
 * name with its member count.
 */
package com.welrilix.blu_user;

import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu_user.helper.GraphObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.StandInServer;

import static com.welrilix.blu_user.TestSupport.*;
import static org.junit.Assert.*;

/**
 * The management screens: categories of groups and of pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageScreenTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = server();
        saveApp();
        login("user_likes");
    }

    @Test
    public void groupsAreSortedIntoACategoryThatCanBeRemoved() {
        // Both groups start in category 0, which the removal check later expects again.
        Accessor.Groups.addAll(context(), Arrays.asList(new GraphObject("g1", "One", "", false, 0, "open", ""),
                new GraphObject("g2", "Two", "", false, 0, "open", "")));
        ManageGroupsActivity activity = Robolectric.buildActivity(ManageMeGroupsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_view);

        activity.findViewById(R.id.fab).performClick();
        idle();
        // A new category is listed as "Family (0)" until groups are assigned to it.
        input("Family");
        assertEquals("Family (0)", list.getAdapter().getItem(0));

        list.performItemClick(null, 0, 0);
        idle();
        // Item 1 of the picker is "Two", so g2 moves to the new category, whose id is 1.
        clickItem(1);
        click(DialogAction.POSITIVE);
        assertEquals("Family (1)", list.getAdapter().getItem(0));
        assertEquals("g2", Accessor.Groups.fetchAll(context(), 1).get(0).getId());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle();
        // Removing the category empties the list and returns both groups to category 0.
        click(DialogAction.POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(2, Accessor.Groups.fetchAll(context(), 0).size());
    }

    @Test
    public void pagesAreReadFromTheGraphPageByPageAndSorted() throws Exception {
        for (int i = 0; i < 30; i++) {
            server.graph.addPage("p" + i, "Page " + i);
        }
        ManageGroupsActivity activity = Robolectric.buildActivity(ManagePagesActivity.class).setup().get();
        // Pages are loaded in the background, so the test waits until all 30 are stored before it
        // reads the subtitle.
        idleUntil(() -> Accessor.Pages.fetchAll(context()).size() == 30);
        assertEquals("0 categories, 30 pages", activity.getSupportActionBar().getSubtitle());

        activity.findViewById(R.id.fab).performClick();
        idle();
        input("Brands");
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        list.performItemClick(null, 0, 0);
        idle();
        // Item 29 is the last of the 30 pages; putting it in a category adds nothing to the stored
        // groups.
        clickItem(29);
        click(DialogAction.POSITIVE);
        assertEquals("Brands (1)", list.getAdapter().getItem(0));
        assertTrue(Accessor.Groups.fetchAll(context()).isEmpty());
    }
}
