/*
 * Checks the launcher login flow and the web and change log screens under Robolectric. Each test
 * starts from a fresh StandInServer with the user logged out. A saved default Facebook app decides
 * which application id the SDK uses and whether login goes on to Facebook's activity or back to
 * settings.
 */
package com.welrilix.blu_user;

import android.content.Intent;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.welrilix.blu_user.helper.FacebookApp;
import com.welrilix.blu_user.helper.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static com.welrilix.blu_user.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's login, and the web and version screens.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Before
    public void setUp() throws Exception {
        server();
        // Logging out first means no access token carries over from another test.
        logout();
    }

    @Test
    public void withNoSavedAppLoginLeadsToSettings() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals("Add your Facebook App ID first", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Settings is started with ACTIVITY_LOGIN under the ACTIVITY_LAUNCHER extra, which marks
        // the login screen as the one that opened it.
        assertEquals(SettingsActivity.ACTIVITY_LOGIN, settings.getIntExtra(SettingsActivity.ACTIVITY_LAUNCHER, -1));
    }

    @Test
    public void loginUnderTheDefaultAppKeepsTheEmail() throws Exception {
        // A single default app makes its id, "555", the SDK's application id once the screen is
        // set up.
        FacebookApp.setAll(context(), Collections.singletonList(new FacebookApp("OTHER", "555", true)));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("555", FacebookSdk.getApplicationId());
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(FacebookActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The sign-in itself is Facebook's: the token arrives as a finished login leaves it.
        login("email");
        // The email is saved asynchronously after the token arrives, so the test waits before it
        // reads the profile line.
        idleUntil(() -> EMAIL.equals(Settings.getEmail(activity)));
        assertTrue(((TextView) activity.findViewById(R.id.tv_profile)).getText().toString().startsWith("Logged in as Ada User"));
    }

    @Test
    public void aChangedAppLogsOut() {
        saveApp();
        login("email");
        Robolectric.buildActivity(LoginActivity.class, new Intent(context(), LoginActivity.class)
                .putExtra("IS_FACEBOOK_APP_CHANGED", true)).setup();
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void webAndVersionScreensShowTheirPages() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent(context(), WebActivity.class)
                .putExtra("payment link", "http://www.app.example/index.php/donate").putExtra("page title", "Donate")).setup().get();
        assertEquals("Donate", web.getTitle());
        // WebActivity takes its title from "page title" and loads the address given in "payment
        // link".
        assertEquals("http://www.app.example/index.php/donate", shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());

        ChangeLogActivity changeLog = Robolectric.buildActivity(ChangeLogActivity.class).setup().get();
        assertEquals("Version 1.0", changeLog.getTitle());
        // The change log text is the string resource R.string.change_log as it is.
        assertEquals(changeLog.getString(R.string.change_log), ((TextView) changeLog.findViewById(R.id.tv_change_log)).getText().toString());
    }
}
