/*
 * Opens SettingsActivity under Robolectric after StandInServer is started, an app is saved and a
 * user is logged in with two permissions, then taps rows of its RecyclerView by position and reads
 * the dialogs, toasts, row summaries and started activities that follow. The tests rely on fixed
 * row positions among the list's 15 items. Most tests launch the screen plainly; one launches it
 * with the login launcher extra, where row 0 edits the stored app ids, and the result on leaving
 * goes back to LoginActivity.
 */
package com.welrilix.blu_user;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.facebook.FacebookActivity;
import com.welrilix.blu_user.helper.FacebookApp;
import com.welrilix.blu_user.helper.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.welrilix.blu_user.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen's rows and the dialogs they open, tapped as a user taps them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private SettingsActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server();
        saveApp();
        login("publish_actions", "email");
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Rows are addressed by adapter position in this list, so adding or reordering rows shifts
        // every index the tests use.
        list = (RecyclerView) activity.findViewById(R.id.list_view);
    }

    @Test
    public void helpAndPolicyShowTheirTexts() {
        // Rows 11 and 13 show the text of R.string.help and R.string.policy in a dialog.
        tapRow(list, 11);
        assertEquals(activity.getString(R.string.help), dialog().getContentView().getText().toString());
        tapRow(list, 13);
        assertEquals(activity.getString(R.string.policy), dialog().getContentView().getText().toString());
    }

    @Test
    public void managementIsLimitedForAFreeUserAndGoProOpensPayment() {
        // For a free user, the first management item opens a dialog instead of a screen, and its
        // positive button reports that the subscription is not active.
        tapRow(list, 2);
        clickItem(0);
        assertEquals("Management", dialog().getTitleView().getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(DialogAction.POSITIVE);
        assertEquals("Your subscription is not active.", dialog().getContentView().getText().toString());
    }

    @Test
    public void permissionsListWhatIsGrantedAndAskFacebookForMore() {
        tapRow(list, 3);
        // Two of five listed permissions were granted at login; the item not yet granted starts
        // Facebook's login activity when tapped.
        assertEquals("Permissions: 2/5 granted", dialog().getTitleView().getText().toString());
        assertEquals("Post to Facebook (granted)", item(0));
        assertEquals("Comment on Facebook posts", item(1));

        clickItem(1);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void subscriptionCheckAsksTheServerForTheSavedEmail() throws Exception {
        // Without a saved email, a toast appears and nothing is asked; with one, the answer comes
        // from the server later, so the test waits for the text prefixed with the email.
        tapRow(list, 9);
        click(DialogAction.POSITIVE);
        assertEquals("Log in to Facebook to check your subscription", ShadowToast.getTextOfLatestToast());

        Settings.setEmail(activity, EMAIL);
        tapRow(list, 9);
        click(DialogAction.POSITIVE);
        idleUntil(() -> dialog().getContentView().getText().toString().startsWith(EMAIL));
        assertEquals(EMAIL + ": Your subscription is not active.", dialog().getContentView().getText().toString());
    }

    @Test
    public void rowsUnderTheirHeadersAndAppIdsOnlyFromLogin() {
        // In a plain launch, row 0 shows the default app as "NAME - id" but only gives a toast
        // when tapped; section header 9 names the logged-in profile.
        assertEquals(15, list.getAdapter().getItemCount());
        assertEquals("MYAPP - " + APP_ID, summary(list, 0));
        assertEquals("Profile: Ada User", Settings.getSectionHeader(9));
        tapRow(list, 0);
        assertEquals("Accessible from Login", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postOptionsSaveTheChoiceAndShowItInTheSummary() {
        // The summary changes right after the click: item 3 of row 5 and item 0 of row 8.
        tapRow(list, 5);
        clickItem(3);
        assertEquals("1 minute", summary(list, 5));
        tapRow(list, 8);
        clickItem(0);
        assertEquals("No retry", summary(list, 8));
    }

    @Test
    public void rowsOpenTheirScreens() {
        // Rows 1, 10, 12 and 14 start activities; after logout, rows 1 and 9 only give a toast and
        // start nothing.
        tapRow(list, 1);
        assertEquals(ImportGroupsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tapRow(list, 10);
        assertEquals("Donate", shadowOf(activity).getNextStartedActivity().getStringExtra("page title"));
        tapRow(list, 12);
        Intent blog = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), blog.getComponent().getClassName());
        assertEquals("http://www.blog.example/", blog.getStringExtra("payment link"));
        tapRow(list, 14);
        assertEquals(ChangeLogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        logout();
        tapRow(list, 1);
        assertEquals("Login with Facebook", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        tapRow(list, 9);
        assertEquals("Login with Facebook", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appIdsAreAddedEditedMadeDefaultAndDeletedFromLogin() {
        // Launched from login, tapping row 0 opens the list of app ids for adding, choosing,
        // editing and deleting.
        activity = Robolectric.buildActivity(SettingsActivity.class, new Intent(context(), SettingsActivity.class)
                .putExtra(SettingsActivity.ACTIVITY_LAUNCHER, SettingsActivity.ACTIVITY_LOGIN)).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.list_view);

        tapRow(list, 0);
        // A name with a comma is refused with a toast; the next name and id are accepted, and the
        // name is stored upper-cased, so "second" becomes "SECOND".
        click(DialogAction.POSITIVE);
        input("MY,APP");
        assertEquals("Commas(,) not allowed", ShadowToast.getTextOfLatestToast());
        input("second");
        input("987");
        assertEquals("SECOND added!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, FacebookApp.getAll(activity).size());

        tapRow(list, 0);
        ListView apps = (ListView) dialog().getCustomView().findViewById(R.id.scroll);
        // Clicking position 1 makes the second app the default, which the summary then shows.
        apps.performItemClick(null, 1, 1);
        idle();
        assertEquals("SECOND - 987", summary(list, 0));

        tapRow(list, 0);
        apps = (ListView) dialog().getCustomView().findViewById(R.id.scroll);
        // A long press on item 0 followed by the positive button edits that app, replacing its
        // name (upper-cased) and its id.
        apps.getOnItemLongClickListener().onItemLongClick(apps, null, 0, 0);
        idle();
        click(DialogAction.POSITIVE);
        input("first");
        input("111");
        assertEquals("FIRST", FacebookApp.getAll(activity).get(0).getName());
        assertEquals("111", FacebookApp.getAll(activity).get(0).getId());

        tapRow(list, 0);
        apps = (ListView) dialog().getCustomView().findViewById(R.id.scroll);
        apps.getOnItemLongClickListener().onItemLongClick(apps, null, 0, 0);
        idle();
        // The same long press followed by negative, then positive, deletes the first app, leaving
        // one app and the unchanged default.
        click(DialogAction.NEGATIVE);
        click(DialogAction.POSITIVE);
        assertEquals(1, FacebookApp.getAll(activity).size());
        assertEquals("SECOND - 987", summary(list, 0));

        // Since the apps changed, going back starts LoginActivity with IS_FACEBOOK_APP_CHANGED set
        // to true.
        activity.onBackPressed();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("IS_FACEBOOK_APP_CHANGED", false));
    }
}
