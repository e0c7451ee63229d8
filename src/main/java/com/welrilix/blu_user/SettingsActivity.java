/*
 * Shows the settings list and routes each tap to a dialog, another screen or a stored change, then
 * rebuilds the list so it shows the new values. The launcher mode is fixed in onCreate from the
 * intent or the saved state, and it decides both which items the list holds and where Back goes.
 * Any change of the Facebook access token triggers a rebuild through the token tracker, as do
 * onResume and every successful edit. Facebook App entries are read from and written back to
 * storage through FacebookApp as whole lists, so dialog positions and list indexes must match.
 */
package com.welrilix.blu_user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.melnykov.fab.FloatingActionButton;
import com.welrilix.blu_user.adapter.FacebookAppAdapter;
import com.welrilix.blu_user.adapter.SettingsAdapter;
import com.welrilix.blu_user.constants.Constant;
import com.welrilix.blu_user.fragment.dialog.Dialog;
import com.welrilix.blu_user.helper.FacebookApp;
import com.welrilix.blu_user.helper.PostSettings;
import com.welrilix.blu_user.helper.Settings;
import com.welrilix.blu_user.interfaces.OnRecyclerItemClickListener;
import com.welrilix.blu_user.notification.Notification;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.List;
import java.util.Locale;

public class SettingsActivity extends BaseActivity {
    /**
     * Used both as the intent extra key that carries the launcher mode and as the key that keeps
     * it in the saved instance state.
     */
    public static final String ACTIVITY_LAUNCHER = "launcher activity";
    /**
     * Mode value for a screen opened from login; it makes Back return to LoginActivity and enables
     * the Facebook App item at position 0.
     */
    public static final int ACTIVITY_LOGIN = 0;
    public static final int ACTIVITY_MAIN = 1;

    private int activity = ACTIVITY_MAIN; // default Activity
    private RecyclerView lvSettings;
    private SettingsAdapter adapter;
    private FloatingActionButton fabSave;
    /**
     * Created in onCreate and stopped in onDestroy; each token change rebuilds the settings list.
     */
    private AccessTokenTracker accessTokenTracker;
    /**
     * Set once any Facebook App is made default, and kept across recreation so Back can pass it to
     * LoginActivity.
     */
    private boolean isFacebookAppChanged = false;
    /**
     * Holds the Facebook App list dialog so the item click and long-click listeners can dismiss it
     * before they open their own dialogs.
     */
    private MaterialDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The SDK is initialised before the token tracker is built and before the list queries the
        // current profile.
        FacebookSdk.sdkInitialize(getApplicationContext());

        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                updateSettings();
            }
        };

        // The intent extra is read first; on recreation the saved bundle below replaces it, so a
        // restored mode wins over the launch value.
        if (getIntent() != null) {
            activity = getIntent().getIntExtra(ACTIVITY_LAUNCHER, ACTIVITY_MAIN);
        }

        if (savedInstanceState != null) {
            activity = savedInstanceState.getInt(ACTIVITY_LAUNCHER, ACTIVITY_MAIN);
            isFacebookAppChanged = savedInstanceState.getBoolean("IS_FACEBOOK_APP_CHANGED", false);
        }

        // The list and adapter are set up before tracking starts, so a token callback that arrives
        // early finds a RecyclerView to rebuild.
        initialise();
        accessTokenTracker.startTracking();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item this activity handles counts as consumed; only unknown ids fall through to
        // the parent's answer.
        boolean response = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_help:
                Dialog.showHelp(this);
                break;
            // The done action only leaves the screen, because each setting is already stored at
            // the moment it is chosen.
            case R.id.action_done:
                saveSettings();
                break;
            default:
                response = super.onOptionsItemSelected(item);
                break;
        }

        return response;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The mode and the change flag are written before super so both survive a configuration
        // change and are read back in onCreate.
        outState.putInt(ACTIVITY_LAUNCHER, activity);
        outState.putBoolean("IS_FACEBOOK_APP_CHANGED", isFacebookAppChanged);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // In login mode Back starts a fresh LoginActivity and finishes this one, passing on
        // whether the default Facebook App changed; otherwise normal back navigation applies.
        if (isInLoginState()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("IS_FACEBOOK_APP_CHANGED", isFacebookAppChanged);
            startActivity(intent);
            finish();
        } else
            super.onBackPressed();
    }

    /**
     * Initialise data
     */
    private void initialise() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enables the up arrow, which onOptionsItemSelected routes to onBackPressed through
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lvSettings = (RecyclerView) findViewById(R.id.list_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        lvSettings.setLayoutManager(linearLayoutManager);

        fabSave = (FloatingActionButton) findViewById(R.id.fab_save);
        // The floating button saves in the same way as the done action, by leaving through
        // onBackPressed.
        fabSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        adapter = new SettingsAdapter();
        // The item set depends on the launcher mode, so the same list can differ between login and
        // main mode.
        adapter.addAll(Settings.getDefault(this, isInLoginState()));
        Notification.log("Adapter size:", adapter.getItemCount() + "");
        lvSettings.setAdapter(adapter);
        // The sticky header decoration is attached once, to the first adapter; later rebuilds swap
        // the adapter but keep this decoration.
        StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(adapter);
        lvSettings.addItemDecoration(headersDecor);

        // Taps are delivered by list position, so the position checks in itemHasBeenClicked must
        // match the order of the items from Settings.getDefault.
        lvSettings.addOnItemTouchListener(new OnRecyclerItemClickListener(this, new OnRecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                itemHasBeenClicked(view, position);
            }
        }));
    }

    /**
     * Update settings items and their values
     */
    private void updateSettings() {
        // Rebuilds the list from scratch with a new adapter, so the values shown always come from
        // storage; any exception is printed and the old list stays on screen.
        try {
            adapter = new SettingsAdapter();
            adapter.addAll(Settings.getDefault(this, isInLoginState()));
            Notification.log("Adapter size:", adapter.getItemCount() + "");
            lvSettings.setAdapter(adapter);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Handles a tap on an item of the settings list
     */
    private void itemHasBeenClicked(View view, int position) {
        // Position 0 opens the Facebook App list only in login mode; in main mode the next branch
        // shows a toast instead.
        if(position == 0 && isInLoginState()){
            createListDialogForFacebookApps();
        }else if(position == 0 && !isInLoginState()){
            Notification.toast(this, "Accessible from Login");
        }else if(position == 1){
            // A missing profile and an exception while reading it are treated the same way, as a
            // user who is not logged in.
            try {
                if (Profile.getCurrentProfile() == null) {
                    Notification.toast(this, "Login with Facebook");
                    return;
                }
            } catch (Exception ex) {
                Notification.toast(this, "Login with Facebook");
                return;
            }
            // Only reached when a current Facebook profile exists.
            startAddGroupsActivity();
        }
        else if(position == 2){ // manage groups
            try {
                if (Profile.getCurrentProfile() == null) {
                    Notification.toast(this, "Login with Facebook");
                    return;
                }
            } catch (Exception ex) {
                Notification.toast(this, "Login with Facebook");
                return;
            }
            // Offers three management screens, each behind a feature check.
            showManageGroupsDialog();
        }
        else if(position == 3){
            Dialog.showGrantPermissionsDialog(this);
        }
        else if(position == 9){
            if(Profile.getCurrentProfile() != null){
                Dialog.showPaymentDialog(this);
                updateSettings();
            }
            else
                Notification.toast(this, "Login with Facebook");
        }
        else if(position == 10){
            startDonateWebActivity();
        }
        else if(position == 11)
            Dialog.showHelp(this);
        else if(position == 12)
            startBlogWebActivity();
        else if(position == 13)
            Dialog.showPolicy(this);
        else if(position == 14)
            startChangeLogActivity();
        else if(position != 0)
            createSingleChoiceDialog(position - 4); // post options start after the first four items
    }

    private void showManageGroupsDialog() {
        // The dialog closes after any pick; the index which maps 0, 1 and 2 to all groups, admin
        // groups and pages.
        new MaterialDialog.Builder(this)
                .title("Manage")
                .items(new String[]{"All groups","Groups I admin","All pages"})
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // When the feature check fails, no screen opens and the limited-feature
                        // dialog names the management feature instead.
                        if(Constant.Feature.isEnable(SettingsActivity.this, 4)){
                            switch (which){
                                case 0:
                                    startManageGroupsActivity();
                                    break;
                                case 1:
                                    startManageMeGroupsActivity();
                                    break;
                                case 2:
                                    startManagePagesActivity();
                                    break;
                            }
                        }
                        else
                            Dialog.showFeatureLimitedDialog(SettingsActivity.this, "Management");

                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void startManageGroupsActivity() {
        Intent intent = new Intent(this,ManageGroupsActivity.class);
        startActivity(intent);
    }

    private void startManageMeGroupsActivity() {
        Intent intent = new Intent(this,ManageMeGroupsActivity.class);
        startActivity(intent);
    }

    private void startManagePagesActivity() {
        Intent intent = new Intent(this,ManagePagesActivity.class);
        startActivity(intent);
    }

    /**
     * WebActivity reads the page address and the title from these two extras.
     */
    private void startBlogWebActivity() {
        Intent intent = new Intent(this,WebActivity.class);
        intent.putExtra("payment link","http://www.blog.example/");
        intent.putExtra("page title","Blog");
        startActivity(intent);
    }

    /**
     * Uses the same two extras as the blog page, with the donation address and title.
     */
    private void startDonateWebActivity() {
        Intent intent = new Intent(this,WebActivity.class);
        intent.putExtra("payment link","http://www.app.example/index.php/donate");
        intent.putExtra("page title","Donate");
        startActivity(intent);
    }

    /**
     * Start ImportGroupsActivity
     */
    private void startAddGroupsActivity() {
        Intent intent = new Intent(this, ImportGroupsActivity.class);
        startActivity(intent);
    }

    /**
     * Save Settings
     */
    private void saveSettings() {
        // No separate save step is needed, since every change is written to storage as soon as it
        // is made.
        onBackPressed();
    }

    /**
     * @return Returns true if this activity is opened from Login, otherwise returns false
     */
    private boolean isInLoginState() {
        // True only when the launcher mode, from the intent or the saved state, equals
        // ACTIVITY_LOGIN.
        return activity == ACTIVITY_LOGIN;
    }

    /**
     * Shows change log
     */
    private void startChangeLogActivity() {
        Intent intent = new Intent(this, ChangeLogActivity.class);
        startActivity(intent);
    }

    /**
     * Shows list of Facebook Apps and provide option to add/delete/update a Facebook App
     */
    private void createListDialogForFacebookApps() {
        // With no stored apps the user is offered an add flow or the setup guide instead of an
        // empty list.
        if (FacebookApp.getAll(this).size() > 0) {
            showFacebookApps();
        } else {
            new MaterialDialog.Builder(this)
                    .content("You have NO saved Facebook Apps. Click " + "ADD" + " to create a new App.")
                    .positiveText("ADD")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            setUpFacebookApp();
                        }
                    })
                    .negativeText("HOW TO SET UP")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            startBlogWebActivity();
                        }
                    })
                    .show();
        }
    }

    /**
     * Shows list of facebook apps to be selected. It provides options to add a new Facebook App and delete or update a previously entered Facebook App
     */
    private void showFacebookApps() {
        // The dialog is kept in the field so the item listeners can close it before they act.
        dialog = new MaterialDialog.Builder(this)
                .customView(R.layout.facebook_apps, false)
                .negativeText("HOW TO SET UP")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        startBlogWebActivity();
                    }
                })
                .positiveText("ADD")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        setUpFacebookApp();
                    }
                })
                .show();

        // The list view inside the custom layout is filled from a fresh read of the stored apps,
        // so a tapped position indexes that stored list.
        ListView lvFacebookApps = (ListView) dialog.getCustomView().findViewById(R.id.scroll);
        lvFacebookApps.setAdapter(new FacebookAppAdapter(this, FacebookApp.getAll(this)));
        lvFacebookApps.setOnItemClickListener(new CustomOnItemClickListener());
        lvFacebookApps.setOnItemLongClickListener(new CustomOnItemLongClickListener());
    }

    /**
     * Sets the tapped Facebook App as the default one
     */
    private class CustomOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list dialog is closed first so the toast and the rebuilt settings are not shown
            // behind it.
            dialog.dismiss();
            setDefaultFacebookApp(position);
        }

        /**
         * Set new Default Facebook App
         *
         * @param position selected position
         */
        private void setDefaultFacebookApp(int position) {
            // The list is read again from storage, so the position refers to the stored order,
            // which matches the order of the adapter's list.
            List<FacebookApp> facebookAppList = FacebookApp.getAll(SettingsActivity.this);

            // Marks exactly one app as default: with three apps and position 1 the flags become
            // false, true, false.
            for (int i = 0; i < facebookAppList.size(); i++)
                facebookAppList.get(i).setIsDefault(i == position);

            // The whole list is written back, which replaces the previous default flags in
            // storage.
            FacebookApp.setAll(SettingsActivity.this, facebookAppList);
            // Lets Back tell LoginActivity that the default app changed.
            isFacebookAppChanged = true;
            Notification.toast(SettingsActivity.this, "" + facebookAppList.get(position).getName().toUpperCase(Locale.getDefault()) + " is set as default app");
            updateSettings();
        }
    }

    /**
     * Offers delete and edit options for the long-pressed Facebook App
     */
    private class CustomOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning true marks the long press as handled, so the normal item click does not
            // also fire and change the default.
            dialog.dismiss();
            resetFacebookApp(position);
            return true;
        }

        /**
         * Resets the facebook app at particular position either by deleting it or updating it
         */
        private void resetFacebookApp(int position) {
            showFacebookAppOptions(position);
        }

        /**
         * Show Facebook App options dialog with delete and edit options
         */
        private void showFacebookAppOptions(final int position) {
            // The title line shows the app name and ID in upper case, each read from a fresh copy
            // of the stored list.
            new MaterialDialog.Builder(SettingsActivity.this)
                    .content(FacebookApp.getAll(SettingsActivity.this).get(position).getName().toUpperCase(Locale.getDefault()) + " (" + FacebookApp.getAll(SettingsActivity.this).get(position).getId().toUpperCase(Locale.getDefault()) + ")")
                    .negativeText("DELETE")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            deleteFacebookApp(position);
                        }
                    })
                    .positiveText("EDIT")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            editFacebookApp(position);
                        }
                    })
                    .show();
        }

        /**
         * Delete selected Facebook App
         */
        private void deleteFacebookApp(final int position) {
            // Deletion needs a second confirmation; CANCEL closes the dialog without changing
            // storage.
            new MaterialDialog.Builder(SettingsActivity.this)
                    .content("Delete " + FacebookApp.getAll(SettingsActivity.this).get(position).getName().toUpperCase(Locale.getDefault()) + "?")
                    .positiveText("OK")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // The list is read again at confirmation time and the entry is removed
                            // by index, then the shortened list replaces the stored one.
                            List<FacebookApp> facebookAppList = FacebookApp.getAll(SettingsActivity.this);
                            String name = facebookAppList.get(position).getName().toUpperCase(Locale.getDefault());
                            facebookAppList.remove(position);
                            FacebookApp.setAll(SettingsActivity.this, facebookAppList);
                            Notification.toast(SettingsActivity.this, "" + name + " deleted!");
                            updateSettings();
                        }
                    })
                    .negativeText("CANCEL")
                    .show();
        }

        /**
         * Update selected Facebook App
         */
        private void editFacebookApp(final int position) {
            // A single copy of the list is shared by both input steps, so the name is changed only
            // after the ID step is also confirmed.
            final List<FacebookApp> facebookAppList = FacebookApp.getAll(SettingsActivity.this);

            new MaterialDialog.Builder(SettingsActivity.this)
                    .title(R.string.facebook_app)
                    .content(R.string.facebook_app_name)
                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
                    .inputRangeRes(1, 32, R.color.red)
                    .input("", facebookAppList.get(position).getName().toUpperCase(Locale.getDefault()).trim(), false, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            // Dismissing the name step keeps the app unchanged, because nothing is
                            // written until the ID step is confirmed.
                            if (input != null && input.length() > 0) {
                                final String facebookAppName = input.toString();

                                new MaterialDialog.Builder(SettingsActivity.this)
                                        .title(R.string.facebook_app)
                                        .content("Please enter the APP ID for " + facebookAppName)
                                        .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED)
                                        .inputRangeRes(1, 32, R.color.red)
                                        .input("", facebookAppList.get(position).getId().toUpperCase(Locale.getDefault()), false, new MaterialDialog.InputCallback() {
                                            @Override
                                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                                if (input != null && input.length() > 0) {
                                                    String facebookAppId = input.toString();

                                                    // Name and ID are stored trimmed, the name in upper
                                                    // case, and the list is written back with the entry
                                                    // in place.
                                                    facebookAppList.get(position).setName(facebookAppName.toUpperCase(Locale.getDefault()).trim());
                                                    facebookAppList.get(position).setId(facebookAppId.trim());

                                                    FacebookApp.setAll(SettingsActivity.this, facebookAppList);
                                                    Notification.toast(SettingsActivity.this, "" + facebookAppName.toUpperCase(Locale.getDefault()).trim() + " updated!");
                                                    updateSettings();
                                                }
                                            }
                                        })
                                        .negativeText("HELP")
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                Dialog.showHelp(SettingsActivity.this);
                                            }
                                        })
                                        .show();
                            }
                        }
                    })
                    .negativeText("HELP")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            Dialog.showHelp(SettingsActivity.this);
                        }
                    })
                    .show();
        }
    }

    /**
     * To add a new Facebook App
     */
    private void setUpFacebookApp() {
        // Adds an app in two steps, name then ID; nothing is stored until both steps are
        // confirmed.
        new MaterialDialog.Builder(this)
                .title(R.string.facebook_app)
                .content(R.string.facebook_app_name)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
                .inputRangeRes(1, 32, R.color.red)
                .input("MYAPP", "", true, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        if (input != null && input.length() > 0) {
                            // A comma in the name shows a toast and restarts the add flow from the
                            // name step.
                            if (input.toString().contains(",")) {
                                Notification.toast(SettingsActivity.this, "Commas(,) not allowed");
                                setUpFacebookApp();
                            } else {
                                final String facebookAppName = input.toString();

                                new MaterialDialog.Builder(SettingsActivity.this)
                                        .title(R.string.facebook_app)
                                        .content("Enter APP ID for " + facebookAppName.toUpperCase(Locale.getDefault()))
                                        .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED)
                                        .inputRangeRes(1, 32, R.color.red)
                                        .input("YOUR_FACEBOOK_APP_ID", "", true, new MaterialDialog.InputCallback() {
                                            @Override
                                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                                if (input != null && input.length() > 0) {
                                                    // A comma in the ID restarts the flow from the name
                                                    // step, so the name entered before is discarded.
                                                    if (input.toString().contains(",")) {
                                                        Notification.toast(SettingsActivity.this, "Commas(,) not allowed");
                                                        setUpFacebookApp();
                                                    } else {
                                                        String facebookAppId = input.toString();
                                                        List<FacebookApp> facebookAppList = FacebookApp.getAll(SettingsActivity.this);
                                                        // The new app is appended as not default; it only
                                                        // becomes default through the list dialog's item
                                                        // click.
                                                        facebookAppList.add(new FacebookApp(facebookAppName.toUpperCase(Locale.getDefault()).trim(), facebookAppId.trim(), false));

                                                        FacebookApp.setAll(SettingsActivity.this, facebookAppList);
                                                        Notification.toast(SettingsActivity.this, "" + facebookAppName.toUpperCase(Locale.getDefault()).trim() + " added!");
                                                        updateSettings();
                                                    }
                                                }
                                            }
                                        })
                                        .negativeText("HELP")
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                Dialog.showHelp(SettingsActivity.this);
                                            }
                                        })
                                        .show();
                            }
                        }
                    }
                })
                .negativeText("HELP")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Dialog.showHelp(SettingsActivity.this);
                    }
                })
                .show();
    }

    /**
     * Shows the choices of one post option with its stored choice selected, and stores a new pick
     * at once.
     */
    public void createSingleChoiceDialog(final int option) {
        // The option index picks one array of labels from the list; for example option 0 shows the
        // labels of its first array.
        List<String[]> list = PostSettings.getOptionsList();
        new MaterialDialog.Builder(this)
                .items(list.get(option))
                .itemsCallbackSingleChoice(PostSettings.getOption(this, option), new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // The picked index is stored for this option, then the list is rebuilt so
                        // the row shows the new value.
                        PostSettings.resetOption(SettingsActivity.this, option, which);
                        updateSettings();
                        // Returning true accepts the selection in the dialog.
                        return true;
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Starts an asynchronous token refresh; if the token changes, the tracker rebuilds the
        // list.
        AccessToken.refreshCurrentAccessTokenAsync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the token tracker so it no longer calls back into this activity after it is
        // destroyed.
        accessTokenTracker.stopTracking();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is rebuilt each time the screen returns, so changes made in other screens show
        // up here.
        updateSettings();
    }
}
