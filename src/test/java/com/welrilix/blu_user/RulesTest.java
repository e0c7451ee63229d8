/*
 * Checks two rules the jobs rely on: Utils.spin, which replaces each brace group with one of its
 * bar-separated options, and the Accessor.Logs queries, which filter logs by post id, type,
 * category and deleted flag. The log test seeds five rows and then reads, marks and deletes them
 * in turn, so each later assertion depends on the rows the earlier steps left.
 */
package com.welrilix.blu_user;

import android.content.Context;

import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu_user.helper.GraphObject;
import com.welrilix.blu_user.helper.Log;
import com.welrilix.blu_user.helper.Post;
import com.welrilix.blu_user.helper.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.welrilix.blu_user.TestSupport.context;
import static org.junit.Assert.*;

/**
 * The rules the jobs rest on: spinning text and the log filters.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void spinPicksEveryOptionOfEachGroup() {
        Set<String> seen = new HashSet<>();
        // Each option is missed in a draw with chance 2/3, so missing one over 300 draws is very
        // unlikely; the set equal to exactly three strings shows every option can come out and
        // nothing else does.
        for (int i = 0; i < 300; i++) {
            seen.add(Utils.spin("Hi {there|you| all}!"));
        }
        // The option " all" yields "Hi all!" with one space, so spin trims spaces around an
        // option, as the "{ x }" case below also shows.
        assertEquals(Set.of("Hi there!", "Hi you!", "Hi all!"), seen);
        // Both groups have identical options, so the result is fixed and shows that every group in
        // the string is replaced.
        assertEquals("a and b", Utils.spin("{a|a} and {b|b}"));
        assertEquals("x", Utils.spin("{ x }"));
    }

    @Test
    public void spinKeepsTextOutsideGroups() {
        assertEquals("no groups", Utils.spin("no groups"));
        // A "}" with no "{" before it, and a "{" with no "}" after it, stay as literal text.
        assertEquals("a } b {c", Utils.spin("a } b {c"));
        assertEquals("a } b c {d", Utils.spin("a } b {c|c} {d"));
    }

    @Test
    public void logFiltersByTypeCategoryAndDeletion() {
        Context context = context();
        Accessor.Logs.add(context, new Log(7, "T", "g1", "One", "p1", null, Log.TYPE_POST, Log.CATEGORY_SUCCESSFUL, false, "open"));
        Accessor.Logs.add(context, new Log(7, "T", "g2", "Two", null, "error", Log.TYPE_POST, Log.CATEGORY_FAILED, false, "open"));
        Accessor.Logs.add(context, new Log(7, "T", "g3", "Three", "c1", null, Log.TYPE_COMMENT, Log.CATEGORY_SUCCESSFUL, false, "open"));
        Accessor.Logs.add(context, new Log(7, "T", "g4", "Four", "p2", null, Log.TYPE_POST, Log.CATEGORY_SUCCESSFUL, true, "open"));
        Accessor.Logs.add(context, new Log(8, "U", "g1", "One", "p3", null, Log.TYPE_POST, Log.CATEGORY_SUCCESSFUL, false, "open"));

        // Category 2 counts both the successful and the failed rows, and the deleted g4 row is
        // still counted, so these fetches do not filter on the deleted flag: post 7 has posts g1,
        // g2 and g4.
        assertEquals(3, Accessor.Logs.fetchPosts(context, 7, 2).size());
        assertEquals(1, Accessor.Logs.fetchPosts(context, 7, Log.CATEGORY_FAILED).size());
        assertEquals(1, Accessor.Logs.fetchComments(context, 7, 2).size());
        assertEquals(0, Accessor.Logs.fetchComments(context, 7, Log.CATEGORY_FAILED).size());
        assertEquals(3, Accessor.Logs.fetchAll(context, 7, Log.CATEGORY_SUCCESSFUL).size());

        // Bump and delete read only successful logs that are not deleted yet, as graph objects.
        List<Post> posts = Post.getListFromString("[{\"id\":7},{\"id\":8}]");
        // Post 7's g1 (p1) and post 8's (p3) qualify; g4 is excluded as deleted and g2 as failed.
        // With type 2 the comment c1 joins them, so 2 matches either type here.
        List<GraphObject> posted = Accessor.Logs.fetchAllByPostsToGraphObjects(context, posts, Log.TYPE_POST);
        assertEquals(Set.of("p1", "p3"), ids(posted));
        assertEquals(Set.of("p1", "p3", "c1"), ids(Accessor.Logs.fetchAllByPostsToGraphObjects(context, posts, 2)));

        // update looks the row up by its Facebook id, p1, and flags it deleted, which drops it
        // from the next read.
        assertTrue(Accessor.Logs.update(context, "p1", true));
        assertEquals(Set.of("p3"), ids(Accessor.Logs.fetchAllByPostsToGraphObjects(context, posts, Log.TYPE_POST)));

        // This removes post 7's successful post rows (g1 and g4) and leaves the failed g2 and the
        // comment g3, hence one each.
        assertTrue(Accessor.Logs.delete(context, 7, Log.TYPE_POST, Log.CATEGORY_SUCCESSFUL));
        assertEquals(1, Accessor.Logs.fetchPosts(context, 7, 2).size());
        assertEquals(1, Accessor.Logs.fetchComments(context, 7, 2).size());
        // The remaining two rows of post 7 go, and the returned count is 2; post 8's row survives.
        assertEquals(2, Accessor.Logs.deleteByPosts(context, Post.getListFromString("[{\"id\":7}]")));
        assertEquals(1, Accessor.Logs.fetchAll(context, 8, 2).size());
    }

    /**
     * Collecting into a set makes the comparisons ignore order and duplicates.
     */
    private static Set<String> ids(List<GraphObject> graphObjects) {
        Set<String> ids = new HashSet<>();
        for (GraphObject graphObject : graphObjects) {
            ids.add(graphObject.getId());
        }
        return ids;
    }
}
