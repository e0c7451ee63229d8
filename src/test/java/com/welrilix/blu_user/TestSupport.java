package com.welrilix.blu_user;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.welrilix.blu_user.helper.FacebookApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stand-ins, a saved Facebook App, a finished login, idling the main
 * looper and clicking dialogs.
 */
public class TestSupport {

    public static final String APP_ID = "123456789";
    public static final String EMAIL = "ada@example.com";

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The stand-ins from an empty state, with the user and the apps the SDK asks about.
     */
    public static StandInServer server() throws Exception {
        // As on a device without Google Play services, the advertising id service can't be bound.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        StandInServer server = StandInServer.start();
        server.graph.addApp("100000000000000");
        server.graph.addApp(APP_ID);
        server.graph.setUser("10", "Ada", "User", EMAIL);
        return server;
    }

    public static void saveApp() {
        FacebookApp.setAll(context(), Collections.singletonList(new FacebookApp("MYAPP", APP_ID, true)));
    }

    /**
     * Sets the token and profile as a finished login would.
     */
    public static void login(String... permissions) {
        FacebookSdk.setApplicationId(APP_ID);
        FacebookSdk.sdkInitialize(context());
        AccessToken.setCurrentAccessToken(new AccessToken("token-10", APP_ID, "10", Arrays.asList(permissions), null,
                AccessTokenSource.WEB_VIEW, null, null));
        Profile.setCurrentProfile(new Profile("10", "Ada", "", "User", "Ada User", null));
    }

    public static void logout() {
        FacebookSdk.sdkInitialize(context());
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /**
     * Runs the main looper, moving its clock on, until the condition holds.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("condition not reached");
    }

    /**
     * Keeps what ends a background thread, which on a device ends the app.
     */
    public static AtomicReference<Throwable> crashes() {
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        return crash;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    public static void click(DialogAction action) {
        dialog().getActionButton(action).performClick();
        idle();
    }

    public static String item(int position) {
        return dialog().getListView().getAdapter().getItem(position).toString();
    }

    public static void clickItem(int position) {
        ListView listView = dialog().getListView();
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
        idle();
    }

    /**
     * The row at position, laid out as on a 480x800 screen.
     */
    public static View row(RecyclerView recyclerView, int position) {
        recyclerView.scrollToPosition(position);
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 800);
        return recyclerView.getLayoutManager().findViewByPosition(position);
    }

    public static String summary(RecyclerView recyclerView, int position) {
        return ((TextView) row(recyclerView, position).findViewById(android.R.id.text2)).getText().toString();
    }

    /**
     * A finger's tap on the row at position.
     */
    public static void tapRow(RecyclerView recyclerView, int position) {
        // A second apart, as a user taps, so that two taps on one row are no double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View row = row(recyclerView, position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Types into the latest dialog's input and confirms.
     */
    public static void input(String text) {
        dialog().getInputEditText().setText(text);
        click(DialogAction.POSITIVE);
    }
}
