/*
 * Hosts a MeGroupsFragment under a toolbar whose search box filters that fragment, tracks whether
 * the device is online, and runs ads for users on subscription type 0. onCreate sets up the
 * toolbar and search, registers a connectivity receiver, adds the fragment on a fresh start,
 * configures AdColony and then either loads a banner and a reward video or hides the banner. When
 * AdColony reports a ready ad while the banner is visible, a dialog is offered once; accepting
 * plays the reward video, and a successful reward switches banners off in Settings. The receiver
 * and AdColony listeners are added in onCreate and removed in onDestroy, and AdColony is paused
 * and resumed with the activity.
 */
package com.welrilix.blu_user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.welrilix.blu_user.fragment.MeGroupsFragment;
import com.welrilix.blu_user.fragment.dialog.Dialog;
import com.welrilix.blu_user.helper.Settings;
import com.welrilix.blu_user.helper.Utils;
import com.welrilix.blu_user.interfaces.OnFragmentListener;
import com.welrilix.blu_user.listener.OnFabClickListener;
import com.welrilix.blu_user.notification.Notification;
import com.welrilix.blu_user.subscription.Subscription;

import java.util.Locale;

public class MeGroupsActivity extends BaseActivity implements OnFabClickListener, OnFragmentListener,
        AdColonyAdListener, AdColonyAdAvailabilityListener, AdColonyV4VCListener {

    /**
     * Assigned by both setUpAds and hideAds, so the AdColony callbacks that read its visibility
     * find a view in either branch of onCreate.
     */
    private AdView banner;

    private MaterialSearchView searchView;
    /**
     * Seeded in onCreate from Utils and then kept current by mConnReceiver.
     */
    private boolean isOnline = false;
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The extra is true only when there is no network at all; an intent without it
            // defaults to false and so counts as online.
            isOnline = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        }
    };

    /**
     * Latch so the remove-ads dialog is offered at most once per activity instance, however often
     * ad availability changes.
     */
    private boolean isAdShown = false;

    /**
     * Set by the fragment through the isSearching callback.
     */
    private boolean isSearching = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Must run before onCreateOptionsMenu, which uses searchView, and before resetToolbar sets
        // the title on the support action bar.
        initialise();
        // Only mobile or Wi-Fi counts as online; any other status from Utils starts the flag as
        // false until the receiver reports otherwise.
        isOnline = Utils.getConnectivityStatus(this) == Utils.TYPE_MOBILE
                || Utils.getConnectivityStatus(this) == Utils.TYPE_WIFI;
        resetToolbar();
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // On recreation the FragmentManager restores the fragment under its tag, so adding it
        // again here would stack a second copy.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            MeGroupsFragment fragment = new MeGroupsFragment();
            Bundle args = new Bundle();
            args.putInt(MeGroupsFragment.ARG_INITIAL_POSITION, 1);
            fragment.setArguments(args);
            // Defaults to 0 when the launching intent has no alarm_position extra.
            fragment.setAlarmPosition(getIntent().getIntExtra("alarm_position", 0));
            // The search callbacks look the fragment up by this tag.
            fragmentTransaction.add(R.id.fl_container, fragment, MeGroupsFragment.TAG);
            fragmentTransaction.commit();
        }

        try {
            initialiseAdColony();
        } catch (Exception e) {
            // initialiseAdColony already handles missing resources itself; any other failure lands
            // here and configure is retried without registering the listeners, so the availability
            // dialog and reward callbacks never fire in that case.
            e.printStackTrace();
            try {
                AdColony.configure(this, getResources().getString(R.string.client_options),
                        getResources().getString(R.string.app_id), getResources().getString(R.string.zone_ids));
            } catch (Resources.NotFoundException e1) {
                e1.printStackTrace();
            }
        }
        // Both conditions are needed: for example a free user (type 0) who earned the reward has
        // showBanner false and falls to hideAds, and any paid type hides ads whatever the setting.
        if (Settings.showBanner(this) && Subscription.getSubscription(this).getType() == 0) {
            try {
                // If setUpAds throws, setUpRewardAd is skipped and v4vc_ad stays null; showAd then
                // catches the failure.
                setUpAds();
                setUpRewardAd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            hideAds();
        }

    }

    /**
     * Any failure, such as a missing banner view, is printed and the activity carries on.
     */
    private void hideAds() {
        try {
            banner = (AdView) findViewById(R.id.banner);
            banner.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listeners are added only after configure returns; a missing resource skips them and is
     * printed, not thrown.
     */
    private void initialiseAdColony() throws Exception {
        try {
            AdColony.configure(this, getResources().getString(R.string.client_options),
                    getResources().getString(R.string.app_id), getResources().getString(R.string.zone_ids));
            AdColony.addV4VCListener(this);
            AdColony.addAdAvailabilityListener(this);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until setUpRewardAd succeeds.
     */
    private AdColonyV4VCAd v4vc_ad;

    private void setUpRewardAd() {
        try {
            // The zone_ids resource passed to configure is reused as the zone for the reward
            // video, with a confirmation dialog before and a results dialog after.
            v4vc_ad = new AdColonyV4VCAd(getResources().getString(R.string.zone_ids)).
                    withListener(this).
                    withConfirmationDialog().
                    withResultsDialog();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Every exception, including v4vc_ad being null, is printed instead of reaching the dialog
     * callback.
     */
    private void showAd() {
        try {
            v4vc_ad.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setUpAds() {
        banner = (AdView) findViewById(R.id.banner);
        // Test devices come from string resources so these devices receive test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(this.getResources().getString(R.string.device_id_s4))
                .addTestDevice(this.getResources().getString(R.string.device_id_trend)).build();
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The setting is read again when the load completes, so a reward granted while the
                // request was in flight keeps the banner hidden.
                if (Settings.showBanner(MeGroupsActivity.this)) {
                    banner.setVisibility(View.VISIBLE);
                } else {
                    banner.setVisibility(View.GONE);
                }
            }

        });

        banner.loadAd(adRequest);
    }

    /**
     * Positive plays the reward video; negative (GO PRO) opens payment only when a Facebook
     * profile is present, otherwise asks the user to log in. Failures to build or show the dialog
     * are ignored.
     */
    private void showHideBannerDialog() {

        try {
            new MaterialDialog.Builder(this)
                    .title("Remove Ads")
                    .content("Get 10 credits to hide the banner ads or GO PRO to remove ads and have unlimited " +
                            "access to all features.")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            showAd();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            if (Profile.getCurrentProfile() != null) {
                                Dialog.showPaymentDialog(MeGroupsActivity.this);
                            } else {
                                Notification.toast(MeGroupsActivity.this, "Log in to Facebook");
                            }
                        }
                    })
                    .negativeText("GO PRO")
                    .positiveText("GET CREDITS")
                    .show();

        } catch (Exception e) {
        }


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // Links the search view to the toolbar item so tapping it opens the search bar.
        searchView.setMenuItem(item);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;

// Handle item selection

        switch (item.getItemId()) {
            // These three return false so the item falls through to the fragments' own menu
            // handling.
            case R.id.action_select_all:
                isHandled = false;
                break;
            case R.id.action_sort:
                isHandled = false;
                break;
            case R.id.action_categories:
                isHandled = false;
                break;
            case R.id.action_help:
                Dialog.showHelp(this);
                isHandled = true;
                break;
            case android.R.id.home:
                onBackPressed();
                isHandled = true;
                break;
            case R.id.action_settings:
                startSettingsActivity();
                isHandled = true;
                break;
            case R.id.action_manage:
                // Management is only for non-zero subscription types; type 0 gets the
                // feature-limited dialog.
                if (Subscription.getSubscription(this).getType() != 0) {
                    startManageMeGroupsActivity();
                } else {
                    Dialog.showFeatureLimitedDialog(this, "Groups I admin Management");
                }
                isHandled = true;
                break;
            // Consumed here because the search view, linked in onCreateOptionsMenu, opens itself.
            case R.id.action_search:
                isHandled = true;
                break;

            default:
                // Unknown items go to the base class.
                isHandled = super.onOptionsItemSelected(item);

        }

        return isHandled;
    }

    private void startManageMeGroupsActivity() {
        Intent intent = new Intent(this, ManageMeGroupsActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registrations made in onCreate; unregistering an unknown receiver would
        // throw.
        unregisterReceiver(mConnReceiver);
        AdColony.removeV4VCListener(this);
        AdColony.removeAdAvailabilityListener(this);
    }

    private void startSettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void resetToolbar() {
        setTitle("Select");
    }

    private void initialise() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke re-filters the fragment; the null check covers moments when it is
                // not attached under its tag.
                MeGroupsFragment meGroupsFragment = (MeGroupsFragment) getSupportFragmentManager()
                        .findFragmentByTag(MeGroupsFragment.TAG);
                if (meGroupsFragment != null) {
                    meGroupsFragment.search(newText);
                }
                return false;
            }
        });
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
            }

            @Override
            public void onSearchViewClosed() {
                MeGroupsFragment meGroupsFragment = (MeGroupsFragment) getSupportFragmentManager()
                        .findFragmentByTag(MeGroupsFragment.TAG);
                if (meGroupsFragment != null) {
                    // Sends null rather than the last text, so the fragment is told the search
                    // ended.
                    meGroupsFragment.search(null);
                }
            }
        });
    }

    @Override
    public void onFabClick() {

    }

    @Override
    public void onDataChange(String data) {
        // Subtitle is lower-cased with the device locale; a null data string would throw here.
        getSupportActionBar().setSubtitle(data.toLowerCase(Locale.getDefault()));
    }

    @Override
    public void isSearching(boolean isSearching) {
        this.isSearching = isSearching;
    }

    @Override
    public void onCategoryChange(String category) {
        // For example category "Music" gives the title "Select Music".
        getSupportActionBar().setTitle("Select " + category);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request and result codes are ignored; every returned result just triggers an
        // asynchronous Facebook token refresh.
        AccessToken.refreshCurrentAccessTokenAsync();
    }


    @Override
    public void onAdColonyAdAvailabilityChange(boolean available, String zoneID) {
        // Example: available true, banner VISIBLE and isAdShown false shows the dialog and sets
        // the latch, so a later true report does nothing.
        if (available && banner.getVisibility() == View.VISIBLE && !isAdShown) {
            showHideBannerDialog();
            isAdShown = true;

        }
    }

    /**
     * Reward callback: on a successful reward the banner ads are turned off.
     */
    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
        if (reward.success()) {
            // Persisting the flag means the next onCreate takes the hideAds branch and onAdLoaded
            // keeps any banner hidden.
            Settings.setShowBanner(this, false);
            banner.setVisibility(View.GONE);
            Notification.toast(this, "congrats! ads blocked");
        }
    }

    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
        // Only attempts where the ad never played get the retry toast.
        if (ad.notShown()) {
            Notification.toast(this, "failed! try again");
        }
    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd ad) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // AdColony is told about each pause and resume so it tracks the foreground activity.
        AdColony.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AdColony.resume(this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search, whose close callback clears the fragment's filter,
        // before leaving the activity.
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else {
            super.onBackPressed();
        }
    }
}
