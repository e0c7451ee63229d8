/*
 * Builds each dialog on demand through static methods and shows it at once, keeping no state
 * between calls. The feature-limited dialog leads into the payment dialog, which reads the stored
 * subscription through getSubscriptionText. Its CHECK button runs Subscription.refresh on a
 * background thread, then shows a second dialog on the main thread. The permissions dialog builds
 * its rows from two parallel sequences and passes a selection to the Facebook LoginManager; the
 * login outcome is not handled in this class.
 */
package com.welrilix.blu_user.fragment.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.login.LoginManager;
import com.welrilix.blu_user.R;
import com.welrilix.blu_user.helper.Permission;
import com.welrilix.blu_user.helper.Settings;
import com.welrilix.blu_user.notification.Notification;
import com.welrilix.blu_user.server.Response;
import com.welrilix.blu_user.subscription.Subscription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's shared dialogs.
 */
public class Dialog {

    /**
     * The only button is OK, which just dismisses; the text comes from the help string resource.
     */
    public static void showHelp(Context context) {
        new MaterialDialog.Builder(context)
                .title("Help")
                .content(R.string.help)
                .positiveText(R.string.ok)
                .show();
    }

    public static void showPolicy(Context context) {
        new MaterialDialog.Builder(context)
                .title("Policy")
                .content(R.string.policy)
                .positiveText(R.string.ok)
                .show();
    }

    /**
     * Says the feature needs PRO; GO PRO opens the payment dialog.
     */
    public static void showFeatureLimitedDialog(final Context context, String feature) {
        // The context must be an Activity, because the GO PRO callback casts it; a non-Activity
        // context throws ClassCastException, but only when the button is pressed.
        new MaterialDialog.Builder(context)
                .title(feature)
                .content(feature + " is a PRO feature. GO PRO to unlock it.")
                .positiveText("GO PRO")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        showPaymentDialog((Activity) context);
                    }
                })
                .negativeText("CANCEL")
                .show();
    }

    /**
     * Lists the five permissions with which are granted; choosing one asks Facebook for it.
     */
    public static void showGrantPermissionsDialog(final Activity activity) {
        // Each entry's index here must match the same index in perms below and, through items, the
        // which value that the list callback receives.
        final List<Permission> permissions = new ArrayList<>();
        permissions.add(new Permission("Post to Facebook", activity.getString(R.string.perm_publish), false));
        permissions.add(new Permission("Comment on Facebook posts", activity.getString(R.string.perm_posts), true));
        permissions.add(new Permission("Read Facebook groups I manage", activity.getString(R.string.perm_managed_groups), true));
        permissions.add(new Permission("Read Facebook pages", activity.getString(R.string.perm_pages), true));
        permissions.add(new Permission("Read Facebook email", activity.getString(R.string.perm_email), true));
        // Parallel to permissions: perms[i] is the resource checked for row i, so reordering one
        // list without the other marks the wrong row as granted.
        int[] perms = new int[]{R.string.perm_publish, R.string.perm_posts, R.string.perm_managed_groups, R.string.perm_pages, R.string.perm_email};

        String[] items = new String[permissions.size()];
        for (int i = 0; i < permissions.size(); i++) {
            // Approval is checked once, while the dialog is built, so the row labels and the title
            // stay the same while it is open, even after a grant.
            items[i] = permissions.get(i).getTitle() + (Permission.isPermissionApproved(activity, perms[i]) ? " (granted)" : "");
        }

        new MaterialDialog.Builder(activity)
                .title("Permissions: " + Permission.getPermissionsGrantedAsText(activity))
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // which is the row index, and it is valid for permissions because items
                        // was built from that list in the same order.
                        Permission permission = permissions.get(which);
                        // isRead chooses between the read and publish login calls; each request
                        // asks for only the one permission returned by getPerm.
                        if (permission.isRead()) {
                            LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList(permission.getPerm()));
                        } else {
                            LoginManager.getInstance().logInWithPublishPermissions(activity, Collections.singletonList(permission.getPerm()));
                        }
                    }
                })
                .show();
    }

    /**
     * Shows the subscription state; CHECK asks the server about Settings.getEmail in the
     * background and shows the outcome.
     */
    public static void showPaymentDialog(final Activity activity) {
        // The content is read once, when the dialog is built, before any CHECK.
        new MaterialDialog.Builder(activity)
                .title("Subscription")
                .content(getSubscriptionText(activity))
                .positiveText("CHECK")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        final String email = Settings.getEmail(activity);
                        // Without a stored email no request is made; the user sees only a toast.
                        if (email == null) {
                            Notification.toast(activity, "Log in to Facebook to check your subscription");
                            return;
                        }
                        // Subscription.refresh runs in doInBackground, off the main thread;
                        // onPostExecute runs back on the main thread, where the result dialog is
                        // built.
                        new AsyncTask<Void, Void, Response>() {
                            @Override
                            protected Response doInBackground(Void... params) {
                                return Subscription.refresh(activity, email);
                            }

                            @Override
                            protected void onPostExecute(Response response) {
                                // getSubscriptionText is read again after refresh, so a successful
                                // check shows whatever state is stored at that point; a null or
                                // error Response shows the failure text instead.
                                new MaterialDialog.Builder(activity)
                                        .title("Subscription")
                                        .content(response == null || response.isError() ? "Check failed. Try again."
                                                : email + ": " + getSubscriptionText(activity))
                                        .positiveText(R.string.ok)
                                        .show();
                            }
                        }.execute();
                    }
                })
                .negativeText("CANCEL")
                .show();
    }

    private static String getSubscriptionText(Context context) {
        Subscription subscription = Subscription.getSubscription(context);
        // Any type other than FREE shows getInfo; a FREE subscription gives the fixed inactive
        // message.
        return subscription.getType() != Subscription.FREE ? subscription.getInfo() : "Your subscription is not active.";
    }
}
