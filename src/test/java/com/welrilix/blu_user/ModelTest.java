/*
 * Tests the plain model and store classes under Robolectric without opening any screen. These are
 * Post's JSON and bundle conversion, PostSettings' stored choices and delays, subscription gating
 * of features, groups stored per default app and category, category removal, and the log category
 * labels. Each test builds its state through the same static methods the app calls.
 */
package com.welrilix.blu_user;

import android.content.Context;
import android.os.Bundle;

import com.welrilix.blu_user.constants.Constant;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu_user.helper.Category;
import com.welrilix.blu_user.helper.FacebookApp;
import com.welrilix.blu_user.helper.GraphObject;
import com.welrilix.blu_user.helper.Post;
import com.welrilix.blu_user.helper.PostSettings;
import com.welrilix.blu_user.subscription.Subscription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static com.welrilix.blu_user.TestSupport.context;
import static org.junit.Assert.*;

/**
 * The model, settings and store classes.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    private static Post post(String json) {
        return Post.getFromString(json);
    }

    @Test
    public void postListRoundTripsThroughJson() {
        List<Post> posts = Post.getListFromString("[{\"id\":7,\"title\":\"Sale\",\"post\":\"Hello\",\"postType\":2,"
                + "\"postLink\":\"http://a.example\",\"spin\":true}]");
        posts.get(0).setIsCurrentlyPosted(true);

        // A round trip through getListAsString keeps all fields, including the currently posted
        // flag, and a null string gives null.
        Post back = Post.getListFromString(Post.getListAsString(posts)).get(0);
        assertEquals(7, back.getId());
        assertEquals("Sale", back.getTitle());
        assertEquals("http://a.example", back.getPostLink());
        assertEquals(2, back.getPostType());
        assertTrue(back.isSpin());
        assertTrue(back.isCurrentlyPosted());
        assertNull(Post.getListFromString(null));
        assertNull(Post.getFromString(null));
    }

    @Test
    public void bundleSpinsTextOnlyWhenAskedButUrlsAlways() {
        // Both spin choices are "Hi", so the spun result is the same on every run; without "spin"
        // the braces stay.
        Bundle text = post("{\"postType\":0,\"post\":\"{Hi|Hi} all\",\"spin\":true}").getAsBundle();
        assertEquals("Hi all", text.getString("message"));
        assertEquals("{Hi|Hi} all", post("{\"postType\":0,\"post\":\"{Hi|Hi} all\"}").getAsBundle().getString("message"));

        // Picture posts spin the URL even without the spin flag, leave the caption as it is, and
        // add no message.
        Bundle picture = post("{\"postType\":1,\"postPicture\":\"http://p.example/{a|a}.png\",\"postCaption\":\"{x|x}\"}").getAsBundle();
        assertEquals("http://p.example/a.png", picture.getString("url"));
        assertEquals("{x|x}", picture.getString("caption"));
        assertFalse(picture.containsKey("message"));

        // A link post spins both message and link, and adds no picture.
        Bundle link = post("{\"postType\":2,\"post\":\"{Go|Go}\",\"postLink\":\"http://l.example/{b|b}\",\"spin\":true}").getAsBundle();
        assertEquals("Go", link.getString("message"));
        assertEquals("http://l.example/b", link.getString("link"));
        assertFalse(link.containsKey("picture"));

        // An unknown post type, here 5, gives an empty bundle.
        assertTrue(post("{\"postType\":5,\"post\":\"x\"}").getAsBundle().isEmpty());
    }

    @Test
    public void postSettingsDefaultSavedChoiceAndDelays() {
        Context context = context();
        for (int i = 0; i < 5; i++) {
            // Each default is read back before anything is stored and is a valid index into its
            // label list.
            assertEquals(PostSettings.SETTINGS_DEFAULT[i], PostSettings.getOption(context, i));
            assertTrue(PostSettings.SETTINGS_DEFAULT[i] < PostSettings.getOptionsList().get(i).length);
        }

        // Storing rate 3, loop 2, status 1 and retry 3 gives 60000 ms, two loops, update on and
        // three retries in the next instance.
        PostSettings.resetOption(context, 1, 3);
        PostSettings.resetOption(context, 2, 2);
        PostSettings.resetOption(context, 3, 1);
        PostSettings.resetOption(context, 4, 3);
        PostSettings postSettings = new PostSettings(context);
        assertEquals(60000, postSettings.getPostDelay());
        assertEquals(2, postSettings.getLoopCount());
        assertTrue(postSettings.isUpdateStatus());
        assertEquals(3, postSettings.getRetryCount());

        // Retrying switches to rate 1 for this run only; the stored rate stays.
        postSettings.setPostRateOption(1);
        assertEquals(10000, postSettings.getPostDelay());
        assertEquals(3, postSettings.getPostRateOptionDefault());
        // Indexes 0 and 4 give the shortest and longest delays, 5000 and 300000 ms.
        assertEquals(5000, PostSettings.getPostDelay(0));
        assertEquals(300000, PostSettings.getPostDelay(4));
    }

    @Test
    public void featuresBeyondPostingNeedAPaidSubscription() throws Exception {
        Context context = context();
        StandInServer server = TestSupport.server();
        Subscription.refresh(context, TestSupport.EMAIL);
        // A free user gets only feature 2; paying unlocks at least features 3 and 4.
        assertTrue(Constant.Feature.isEnable(context, 2));
        for (int feature : new int[]{0, 1, 3, 4}) {
            assertFalse(Constant.Feature.isEnable(context, feature));
        }

        server.pay(TestSupport.EMAIL, "Jan 01, 2030");
        Subscription.refresh(context, TestSupport.EMAIL);
        assertEquals(Subscription.PAID, Subscription.getSubscription(context).getType());
        assertTrue(Constant.Feature.isEnable(context, 3));
        assertTrue(Constant.Feature.isEnable(context, 4));
    }

    @Test
    public void groupsAreKeptPerDefaultAppAndByCategory() {
        Context context = context();
        assertTrue(Accessor.Groups.fetchAll(context).isEmpty());
        // Groups are stored under the default app, so the groups added here belong to app "1".
        FacebookApp.setAll(context, Arrays.asList(new FacebookApp("A", "1", true), new FacebookApp("B", "2", false)));
        Accessor.Groups.addAll(context, Arrays.asList(new GraphObject("g1", "One", "", false, 0, "open", ""),
                new GraphObject("g2", "Two", "", true, 5, "closed", "")));

        // Fetching with a category id returns only that category's groups, here g2 in category 5.
        assertEquals(1, Accessor.Groups.fetchAll(context, 5).size());
        assertEquals("g1", Accessor.Groups.fetchAll(context, 0).get(0).getId());

        // An update of part of the list leaves the rest as stored.
        GraphObject two = Accessor.Groups.fetchAll(context, 5).get(0);
        two.setCategoryId(0);
        Accessor.Groups.update(context, Arrays.asList(two));
        assertEquals(2, Accessor.Groups.fetchAll(context, 0).size());
        // The selected flag of g2 survives the update of its category.
        assertTrue(Accessor.Groups.fetchAll(context).get(1).isSelected());

        FacebookApp.setAll(context, Arrays.asList(new FacebookApp("A", "1", false), new FacebookApp("B", "2", true)));
        // Making "2" the default app hides the groups of "1".
        assertTrue(Accessor.Groups.fetchAll(context).isEmpty());
    }

    @Test
    public void removingACategorySendsItsGroupsBackToUnclassified() {
        Context context = context();
        TestSupport.saveApp();
        Category family = Accessor.Categories.add(context, 0, "Family");
        Category work = Accessor.Categories.add(context, 0, "Work");
        // Category ids start at 1 in order of adding, and categories are kept per first argument,
        // so asking for 1 finds none of those added under 0.
        assertEquals(2, work.getId());
        assertTrue(Accessor.Categories.fetchAll(context, 1).isEmpty());
        Accessor.Groups.addAll(context, Arrays.asList(new GraphObject("g1", "One", "", false, work.getId(), "open", "")));

        // Deleting "Work" returns its group g1 to category 0 and keeps "Family".
        Accessor.Categories.delete(context, 0, work);
        assertEquals(1, Accessor.Categories.fetchAll(context, 0).size());
        assertEquals(family.getName(), Accessor.Categories.fetchAll(context, 0).get(0).getName());
        assertEquals(0, Accessor.Groups.fetchAll(context).get(0).getCategoryId());
    }

    @Test
    public void logCategoryLabels() {
        // The first argument picks posts (0), comments (1) or both (2), and the second picks
        // failed (0), successful (1) or all (2); for example (2, 2) is "logs" and (1, 2) is
        // "comments".
        assertEquals("successful posts", Category.getLogsCategoryAsString(0, 1));
        assertEquals("failed comments", Category.getLogsCategoryAsString(1, 0));
        assertEquals("logs", Category.getLogsCategoryAsString(2, 2));
        assertEquals("comments", Category.getLogsCategoryAsString(1, 2));
    }
}
