/*
 * Shows the user's Facebook groups, stored in the local database, as a list the user can filter by
 * category, search, sort and select from, up to a configured maximum. The chosen groups are handed
 * back to the calling activity. A pull-to-refresh runs a paged Graph API request: each page is
 * parsed off the UI thread in onRequestSuccessful and appended to graphObjectList. The next page
 * is chained through syncWithServer until none remains, and then updateDatabase merges stored
 * category and selection data and saves the list. graphObjectList is the shared state: fetchGroups
 * replaces it, populate wraps it in a fresh adapter, and that adapter's selection drives the
 * label, the fab colour and the result. For free-plan users, rewarded AdColony videos raise the
 * selection limit by ten.
 */
package com.welrilix.blu_user.fragment;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.baoyz.widget.PullRefreshLayout;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.melnykov.fab.FloatingActionButton;
import com.welrilix.blu_user.ManageGroupsActivity;
import com.welrilix.blu_user.R;
import com.welrilix.blu_user.WebActivity;
import com.welrilix.blu_user.adapter.GraphObjectAdapter;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu_user.fragment.dialog.Dialog;
import com.welrilix.blu_user.helper.Category;
import com.welrilix.blu_user.helper.GraphObject;
import com.welrilix.blu_user.helper.Group;
import com.welrilix.blu_user.helper.MeGroup;
import com.welrilix.blu_user.helper.Permission;
import com.welrilix.blu_user.helper.Settings;
import com.welrilix.blu_user.interfaces.OnFragmentListener;
import com.welrilix.blu_user.listener.OnFabClickListener;
import com.welrilix.blu_user.notification.Notification;
import com.welrilix.blu_user.subscription.Subscription;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for list taps, the fab and AdColony callbacks, so all of them
 * share the fields below.
 */
public class MeGroupsFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener, AdColonyAdListener, AdColonyAdAvailabilityListener, AdColonyV4VCListener {
    public static final String TAG = "me groups fragment tag";
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";
    // main layout
    private View view;
    protected ListView listView;
    private TextView tvEmptyList;
    private PullRefreshLayout layout;
    private boolean isSuccess = false;
    private boolean isOnline = false;
    private OnFragmentListener onFragmentListener;
    private FloatingActionButton fab;
    private OnFabClickListener onFabClickListener;
    //data
    private List<GraphObject> graphObjectList = new ArrayList<>();
    private GraphObjectAdapter graphObjectAdapter;
    private GraphObjectAdapter selectedGraphObjectsAdapter; // used in dialog
    //other
    private GraphRequest graphRequest;
    /**
     * Direction of the next select-all pass: true marks rows, false clears them. It is flipped
     * after every pass.
     */
    private boolean select = true;
    /**
     * Index of the page being synced. When it is 0, onPostExecute clears the list before adding
     * the page. pageCounter is advanced and reset together with it, so the two stay equal.
     */
    private int currentPage = 0;
    private int pageCounter = 0;
    /**
     * Set while a page chain runs. It blocks a second pull-to-refresh and the search entry point
     * until updateDatabase, a failure or an empty page clears it.
     */
    private boolean isSyncing = false;
    private MaterialEditText etSearch;
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the EXTRA_NO_CONNECTIVITY extra reads as false here, so it
            // counts as online.
            isOnline = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        }
    };
    /**
     * The callback which should be called once we get a response;
     */
    private GraphRequest.Callback callback = new GraphRequest.Callback() {
        @Override
        public void onCompleted(GraphResponse response) {
            // A response with any error goes to onRequestFailed, otherwise to onRequestSuccessful.
            // The paged follow-up requests reuse this same callback object.
            if (response.getError() == null) {
                onRequestSuccessful(response);
            } else {
                onRequestFailed(response.getError());
            }
        }
    };
    private boolean isAdLoaded = false;
    private AdColonyV4VCAd v4vc_ad;
    /**
     * Written by the AdColony availability callback and checked before showAd, so an ad is only
     * shown when one was reported ready.
     */
    private boolean available = false;
    private int alarmPosition = 0; // used for alarm

    /**
     * The hosting activity must implement both OnFabClickListener and OnFragmentListener, or these
     * casts throw ClassCastException during attach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // reference listener, again for each activity the retained fragment is attached to
        onFabClickListener = (OnFabClickListener) getActivity();
        onFragmentListener = (OnFragmentListener) getActivity();
    }

    /**
     * Because setRetainInstance keeps this instance across activity recreation, AdColony is
     * configured and its listeners added once per fragment; onDestroy removes them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // allow fragment to retain state during recreation
        setRetainInstance(true);

        try {
            // Client options, app id and zone ids come from string resources. A missing resource
            // only prints the stack trace, leaving AdColony unconfigured and both listeners
            // unadded.
            AdColony.configure(getActivity(), getActivity().getResources().getString(R.string.client_options), getActivity().getResources().getString(R.string.app_id), getActivity().getResources().getString(R.string.zone_ids));
            AdColony.addV4VCListener(this);
            AdColony.addAdAvailabilityListener(this);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the view, then shows the refresh spinner and loads the last chosen category from the
     * database on a background thread.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // set up view
        view = inflater.inflate(R.layout.fragment_main, container, false);
        // inform Android we has options menu
        setHasOptionsMenu(true);
        // initialise
        initialise();

        // The spinner stays on until fetchGroups posts its result back to the UI thread.
        layout.setRefreshing(true);
        tvEmptyList.setVisibility(View.GONE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread. The title order matches the categories dialog: index 0
                // is All, 1 is Unclassified, and 2 onward are the stored categories.
                final List<Category> categoryList = Accessor.Categories.fetchAll(getActivity(), 0);
                final List<String> categoryTitles = new ArrayList<>();
                categoryTitles.add("All");
                categoryTitles.add("Unclassified");
                if (categoryList != null && categoryList.size() > 0) {
                    for (int i = 0; i < categoryList.size(); i++) {
                        categoryTitles.add(categoryList.get(i).getName());
                    }
                }

                // A stored index at or above categoryList.size() + 2 has no matching category and
                // falls back to 0, All. With three categories the valid indexes are 0 to 4.
                fetchGroups(categoryList, Settings.getLastCategorySelected(getActivity()) < categoryList.size() + 2 ? Settings.getLastCategorySelected(getActivity()) : 0);
            }
        }).start();

        // Paired with the unregister call in onDestroyView, as a retained fragment makes a view per
        // activity.
        getActivity().registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // AdColony is paused and resumed in step with the fragment's own lifecycle.
        AdColony.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AdColony.resume(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mConnReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listeners added in onCreate; a retained fragment gets one onCreate/onDestroy
        // pair however often its activity is recreated.
        AdColony.removeV4VCListener(this);
        AdColony.removeAdAvailabilityListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled item reports consumed except select-all, which returns false so menu
        // processing continues past this fragment.
        boolean consumed = true;
        // respond to menu item selection
        switch (item.getItemId()) {
            case R.id.action_search:
                toggleSearchBar();
                break;
            case R.id.action_sort:
                sort();
                break;
            case R.id.action_select_all:
                toggleSelectAll();
                consumed = false;
                break;
            case R.id.action_categories:
                // subscription type 0 is the free plan
                if (Subscription.getSubscription(getActivity()).getType() != 0) {
                    showCategoriesDialog();
                } else {
                    Dialog.showFeatureLimitedDialog(getActivity(), "Groups Management");
                }
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    /**
     * Lists All, Unclassified, then each stored category in database order. A chosen index of 2 or
     * more therefore maps to categoryList.get(index - 2) in fetchGroups.
     */
    private void showCategoriesDialog() {
        final List<Category> categoryList = Accessor.Categories.fetchAll(getActivity(), 0);
        final List<String> categoryTitles = new ArrayList<>();
        categoryTitles.add("All");
        categoryTitles.add("Unclassified");
        if (categoryList != null && categoryList.size() > 0) {
            for (int i = 0; i < categoryList.size(); i++) {
                categoryTitles.add(categoryList.get(i).getName());
            }
        }

        String[] titles = new String[categoryTitles.size()];
        categoryTitles.toArray(titles);
        new MaterialDialog.Builder(getActivity())
                .items(titles)
                .itemsCallbackSingleChoice(Settings.getLastCategorySelected(getActivity()) < categoryList.size() + 2 ? Settings.getLastCategorySelected(getActivity()) : 0, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, final int which, CharSequence text) {
                        // The choice is saved before loading, so the next onCreateView reopens
                        // this category.
                        Settings.setLastCategorySelected(getActivity(), which);
                        layout.setRefreshing(true);
                        tvEmptyList.setVisibility(View.GONE);
                        fetchGroups(categoryList, which);

                        return false;
                    }
                }).callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
                // manage groups categories
                startManageGroupsActivity();
            }
        }).negativeText("MANAGE").positiveText("OK").show();
    }

    /**
     * Loads one category's groups on a new thread and replaces graphObjectList wholesale. Back on
     * the UI thread it stops the spinner, reports the title and rebuilds the adapter through
     * populate. Index 0 is every stored group, 1 is groups with category id 0, and 2 upward is the
     * category at index - 2. With categories [Work, Home], index 3 loads Home by its id.
     */
    private void fetchGroups(final List<Category> categoryList, int index) {
        switch (index) {
            case 0:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The reference is replaced on the background thread; the list view keeps
                        // showing the old list until populate builds an adapter over this one.
                        graphObjectList = Accessor.Groups.fetchAll(getActivity());
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layout.setRefreshing(false);
                                // The title reaches the activity before populate rebuilds the
                                // rows.
                                onFragmentListener.onCategoryChange("All");
                                populate();
                            }
                        });
                    }
                }).start();

                break;
            case 1:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        graphObjectList = Accessor.Groups.fetchAll(getActivity(), 0);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layout.setRefreshing(false);
                                onFragmentListener.onCategoryChange("Unclassified");
                                populate();
                            }
                        });
                    }
                }).start();

                break;
            default:
                // Copied into a final local so the anonymous threads can read it.
                final int finalIndex = index;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The accessor is given the id of the chosen category, not the dialog
                        // index.
                        graphObjectList = Accessor.Groups.fetchAll(getActivity(), categoryList.get(finalIndex - 2).getId());
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layout.setRefreshing(false);
                                onFragmentListener.onCategoryChange(categoryList.get(finalIndex - 2).getName());
                                populate();
                            }
                        });
                    }
                }).start();

                break;
        }
    }

    private void startManageGroupsActivity() {
        Intent intent = new Intent(getActivity(), ManageGroupsActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Hiding the bar clears the text first, which fires the TextWatcher and re-filters the adapter
     * with an empty query.
     */
    public void toggleSearchBar() {
        LinearLayout llSearch = (LinearLayout) view.findViewById(R.id.ll_search);
        if (llSearch.getVisibility() == View.VISIBLE) {
            etSearch.setText("");
            llSearch.setVisibility(View.GONE);
            onFragmentListener.isSearching(false);
        } else {
            llSearch.setVisibility(View.VISIBLE);
            onFragmentListener.isSearching(true);
        }
    }

    /**
     * Sorts the adapter's rows with GraphObjectComparator. Any exception, including the adapter
     * not existing yet, is swallowed, so the menu item then does nothing.
     */
    private void sort() {
        try {
            graphObjectAdapter.sort(new GraphObject.GraphObjectComparator());
        } catch (Exception e) {

        }
    }

    /**
     * Runs off the UI thread and posts each adapter refresh back to it. The adapter's rows hold
     * the very groups of graphObjectList, so marking a row marks its group.
     */
    private void toggleSelectAll() {
        // Nothing to select until the first populate makes the adapter.
        if (graphObjectAdapter == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < graphObjectAdapter.getCount(); i++) {
                    // When selecting, rows are marked until the adapter's selection reaches
                    // Settings.getMaxSelections, then the loop stops. When clearing, the limit is
                    // ignored so every row is cleared. With a limit of 20 and 30 rows, select-all
                    // stops once 20 are selected.
                    if (graphObjectAdapter.getSelection().size() < Settings.getMaxSelections(getActivity()) || !select) {
                        graphObjectAdapter.getItem(i).setIsSelected(select);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                graphObjectAdapter.notifyDataSetChanged();
                            }
                        });
                        continue;
                    }

                    break;
                }

                // The direction flips whether or not the limit cut the loop short.
                select = !select;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After a select pass select is now false, so the maximum-selection dialog
                        // appears after every select-all pass, not only when the limit was hit.
                        if (!select) {
                            showMaximumSelectionDialog();
                        }

                        updateUIStates();
                    }
                });
            }
        }).start();
    }

    /**
     * Looks up every view the fragment uses and wires its listeners. onCreateView calls it before
     * it touches layout or tvEmptyList.
     */
    private void initialise() {
        // set up list view
        listView = (ListView) view.findViewById(R.id.scroll);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // empty list
        tvEmptyList = (TextView) view.findViewById(R.id.tv_empty_list);
        etSearch = (MaterialEditText) view.findViewById(R.id.et_search);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Each keystroke filters the adapter. The catch covers typing before populate
                    // has made the adapter.
                    graphObjectAdapter.getFilter().filter(s);
                } catch (Exception e) {

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // default label
        setLabel("0/0 Groups");

        // set up floating action bar
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setImageResource(R.mipmap.ic_action_done);
        fab.setOnClickListener(this);

        // set up pull refresh
        layout = (PullRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        layout.setRefreshStyle(0);
        layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull during a running sync is ignored, so only one page chain is active at a
                // time.
                if (!isSyncing) {
                    tvEmptyList.setVisibility(View.GONE);
                    syncWithServer();
                }
            }
        });
    }

    /**
     * The label text goes to the activity through onDataChange; the fragment does not show it
     * itself.
     */
    private void setLabel(String label) {
        onFragmentListener.onDataChange(label);
    }

    /**
     * Runs graphRequest, which is either a fresh first-page request or the next-page request
     * stored by onRequestSuccessful. Without the groups permission it stops the spinner, clears
     * isSyncing and asks for the permission instead of running anything.
     */
    private void syncWithServer() {
        isSyncing = true;

        // Built only when null, so a stored next-page request is run as it is and not replaced by
        // a first-page request.
        if (graphRequest == null) {
            // The first request uses the current access token with MeGroup's path and parameters;
            // later pages come from each response instead.
            graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), MeGroup.GRAPH_PATH, MeGroup.getParameters(), HttpMethod.GET, callback);
        }

        if (Permission.isPermissionApproved(getActivity(), R.string.perm_user_groups)) {
            graphRequest.executeAsync();
        } else {
            tvEmptyList.setVisibility(View.VISIBLE);
            layout.setRefreshing(false);
            isSyncing = false;
            showRequestPermissionDialog();
        }
    }

    /**
     * Agreeing starts the Facebook login flow for the groups read permission.
     */
    private void showRequestPermissionDialog() {
        new MaterialDialog.Builder(getActivity())
                .content("Allow BLU to access your Facebook groups?")
                .positiveText(R.string.ok)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        requestPermission(R.string.perm_user_groups);
                    }
                }).show();
    }

    /**
     * Takes a string resource id, resolves it to the permission name and asks LoginManager for
     * that one read permission.
     */
    private void requestPermission(int permission) {
        List<String> permissions = new ArrayList<>();
        permissions.add(getResources().getString(permission));
        LoginManager.getInstance().logInWithReadPermissions(getActivity(), permissions);
    }

    /**
     * Handles one page of the data array. A non-empty page is parsed in the background and
     * appended on the UI thread. It then either chains the next page or, on the last page, resets
     * the counters and saves through updateDatabase. An empty page saves what is already loaded
     * and ends the sync; a body without a data array ends it with a failure toast.
     */
    private void onRequestSuccessful(final GraphResponse response) {
        try {
            // get json data
            final JSONArray list = response.getJSONObject().getJSONArray("data");
            // add items to our list
            if (list.length() > 0) {
                new AsyncTask() {
                    // The page is read here off the UI thread. graphObjectList, which the list
                    // view's adapter holds, changes only on the UI thread in onPostExecute.
                    private List<GraphObject> page = new ArrayList<>();

                    @Override
                    protected Object doInBackground(Object[] params) {
                        // items gotten from json
                        for (int i = 0; i < list.length(); i++) {
                            try {
                                JSONObject rec = list.getJSONObject(i);

                                String name = rec.optString("name");
                                String id = rec.optString("id");
                                String privacy = rec.optString("privacy");
                                String description = rec.optString("description");
                                // No image is read from the response, so each group starts with an
                                // empty image URL.
                                String imageUrl = "";
                                // Each new group starts unselected with category id 0.
                                // updateDatabase later copies the stored category and selection
                                // onto groups already saved.
                                page.add(new GraphObject(id, name.trim(), imageUrl, false, 0, privacy, description));
                            } catch (JSONException e) {
                                // to do, determine error
                            }
                        }
                        // return nothing
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        // in case we need to reset our list in the case of lister update
                        // done to counter the scenario where sync icon stops half way and user activates again, data will be existing from previous sync
                        if (currentPage == 0) {
                            graphObjectList.clear();
                        }
                        graphObjectList.addAll(page);
                        // Refreshes the list view when it already has an adapter; populate below
                        // runs only for the matching page.
                        if (graphObjectAdapter != null) {
                            graphObjectAdapter.notifyDataSetChanged();
                        }
                        // note, pages might be loaded out of order as different threads might be finishing at different times
                        // requested page should match current page counter
                        if (pageCounter == currentPage) {
                            try {
                                populate();
                            } catch (Exception e) {
                                // to do, determine error
                            }
                        }
                        // determine if there is another page
                        graphRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                        if (graphRequest != null) {
                            // counters
                            currentPage++;
                            pageCounter++;
                            // set a callback;
                            graphRequest.setCallback(callback);
                            // update
                            layout.setRefreshing(true);
                            isSyncing = true;
                            // sync
                            syncWithServer();
                        } else {
                            // done
                            currentPage = 0;
                            pageCounter = 0;
                            // update database
                            updateDatabase();
                        }
                    }
                }.execute();
            } else {
                // An empty data array ends the chain here, whichever page it came on.
                Notification.toast(getActivity(), "no more data");

                // An empty page with nothing loaded skips saving, so the stored groups stay as
                // they were.
                if (graphObjectList.size() > 0) {
                    // update database
                    updateDatabase();
                }
                try {
                    layout.setRefreshing(false);
                } catch (Exception e) {
                }

                isSyncing = false;
            }
        } catch (JSONException e) {
            String message = "sync failed";
            Notification.toast(getActivity(), message); // to do, examine error

            try {
                layout.setRefreshing(false);
            } catch (Exception e1) {
            }

            isSyncing = false;
        }
    }

    /**
     * Shows the server's user message when it is longer than five characters, otherwise the
     * generic text; a null message throws inside the try and keeps the generic text. graphRequest
     * still holds the failed request, so the next pull runs that same page again.
     */
    private void onRequestFailed(FacebookRequestError error) {
        String message = "sync failed";

        try {
            if (error.getErrorUserMessage().length() > 5)
                message = error.getErrorUserMessage();
        } catch (Exception e) {
        }

        Notification.toast(getActivity(), message);

        try {
            layout.setRefreshing(false);
        } catch (Exception e) {
        }

        // Refreshes the fab, label and empty text so the screen matches whatever rows loaded
        // before the failure.
        updateUIStates();
        // update variables
        isSyncing = false;
    }

    /**
     * Trims selections to the limit on a worker thread, then on the UI thread wraps
     * graphObjectList in a new adapter and refreshes the fab, label and empty view. The try covers
     * only the worker thread; the posted block runs later, outside it.
     */
    private void populate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateSelectedStateInRelationToMaxSelectable();

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // create and attach adapter
                            graphObjectAdapter = new GraphObjectAdapter(getActivity(), graphObjectList);
                            listView.setAdapter(graphObjectAdapter);

                            // update states of UI elements
                            updateUIStates();
                        }
                    });
                } catch (Exception e) {
                    // to do, error thrown
                }
            }
        }).start();
    }

    /**
     * Walks the list in order, counting selected groups until the limit is reached, then clears
     * the flag on every later group. With a limit of 2 and flags [T, F, T, T], the result is [T,
     * F, T, F].
     */
    private void updateSelectedStateInRelationToMaxSelectable() {
        int selectedCounter = 0;
        for (int i=0; i<graphObjectList.size(); i++) {
            if (selectedCounter >= Settings.getMaxSelections(getActivity())) {
                graphObjectList.get(i).setIsSelected(false);
            } else {
                if (graphObjectList.get(i).isSelected()) {
                    selectedCounter++;
                }
            }
        }
    }

    /**
     * Needs the adapter, so it must not run before populate has built one. updateUIStates calls it
     * inside its catch.
     */
    private boolean isInSelectionMode() {
        return graphObjectAdapter.getSelection().size() > 0;
    }

    /**
     * Refreshes name, privacy and description for positions start through end of graphObjectList,
     * one Graph request at a time. Each callback updates one group, then requests start + 1 until
     * end, and finally saves through updateDatabase. For start 3 and end 5 it fetches groups 3, 4
     * and 5 in turn and saves once. A failed response leaves that group unchanged, and the chain
     * still moves on.
     */
    private void getGroupNames(final int start, final int end) {
        GraphRequest.Callback groupCallback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() == null) {
                    // update current record
                    JSONObject object = response.getJSONObject();
                    if (object != null) {
                        // optString gives an empty string, not null, for a missing key, so a field
                        // absent from the response overwrites the group's value with an empty
                        // string.
                        String name = object.optString("name");
                        if (name != null) {
                            graphObjectList.get(start).setName(name);
                            graphObjectAdapter.notifyDataSetChanged();
                        }

                        String privacy = object.optString("privacy");
                        if (privacy != null) {
                            graphObjectList.get(start).setPrivacy(privacy);
                            graphObjectAdapter.notifyDataSetChanged();
                        }

                        String description = object.optString("description");
                        if (name != null) {
                            graphObjectList.get(start).setDescription(description);
                            graphObjectAdapter.notifyDataSetChanged();
                        }
                    }
                }

                if (start < end) {
                    try {
                        // move to the next object
                        getGroupNames(start + 1, end);
                    } catch (Exception e) {
                        // to do, throw error
                    }
                } else {
                    updateDatabase();
                }
            }
        };

        // A start past the end of the list skips the request and saves straight away.
        if (start < graphObjectList.size()) {
            // to do, check network availability
            GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), graphObjectList.get(start).getId(), Group.getParameters(), HttpMethod.GET, groupCallback);
            graphRequest.executeAsync();
        } else {
            updateDatabase();
        }
    }

    /**
     * Shows a non-cancellable progress dialog sized to the list and merges stored data into each
     * fetched group in the background. It then saves the whole list and ends the sync on the UI
     * thread.
     */
    private void updateDatabase() {
        final MaterialDialog progressDialog = new MaterialDialog.Builder(getActivity())
                .content("Updating...")
                .cancelable(false)
                .autoDismiss(false)
                .progress(false, graphObjectList.size(), true)
                .build();

        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }

            @Override
            protected void onProgressUpdate(Integer[] values) {
                super.onProgressUpdate(values);
                progressDialog.setProgress(values[0]);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // before saving the updated list, get the current category of the stuff in the list
                // which is part of our list
                List<GraphObject> currentPages = Accessor.Groups.fetchAll(getActivity());
                for (int i = 0; i < graphObjectList.size(); i++) {
                    // find match based on id
                    for (int j = 0; j < currentPages.size(); j++) {
                        // if match is found, copy the stored category id and selection state
                        // because they are not part of the fetched data
                        if (graphObjectList.get(i).getId().equalsIgnoreCase(currentPages.get(j).getId())) {
                            graphObjectList.get(i).setCategoryId(currentPages.get(j).getCategoryId());
                            graphObjectList.get(i).setIsSelected(currentPages.get(j).isSelected());
                            break;
                        }
                    }

                    // Counts groups processed, so progress ends at graphObjectList.size(), the
                    // dialog's maximum.
                    publishProgress(i + 1);
                }

                Accessor.Groups.addAll(getActivity(), graphObjectList);

                return null;
            }

            @Override
            protected void onPostExecute(Void o) {
                super.onPostExecute(o);
                progressDialog.dismiss();
                Notification.toast(getActivity(), "sync successful");
                layout.setRefreshing(false);
                // Clearing isSyncing here lets the next pull or search go ahead.
                isSyncing = false;
            }
        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // update UI elements
        updateSelection(parent, view, position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int row, long id) {
        // A search or sort orders the rows apart from graphObjectList, so the row's group is found
        // there. The buttons are REFRESH (positive), COPY LINK (negative) and GO TO (neutral).
        final int position = graphObjectList.indexOf(parent.getAdapter().getItem(row));
        new MaterialDialog.Builder(getActivity())
                .title(graphObjectList.get(position).getName().toUpperCase(Locale.getDefault()))
                .content(graphObjectList.get(position).getDescription())
                .positiveText("REFRESH")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);

                        try {
                            // Refreshing a single position makes getGroupNames fetch one group and
                            // then save the whole list.
                            getGroupNames(position, position);
                        } catch (Exception e) {
                            // to do, get error
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        // copy link
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clipboard gets the group's Facebook link as plain text.
                        ClipData clip = ClipData.newPlainText("Facebook Link", graphObjectList.get(position).getFacebookLink());
                        clipboard.setPrimaryClip(clip);

                        Notification.toast(getActivity(), "copied to clipboard");
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        super.onNeutral(dialog);
                        // A null id, or one of five characters or fewer, gives only a toast
                        // instead of opening the link.
                        if (graphObjectList.get(position).getId() != null && graphObjectList.get(position).getId().length() > 5) {
                            // start WebActivity
                            startWebActivity(getActivity(), graphObjectList.get(position).getFacebookLink(), graphObjectList.get(position).getName());
                        } else {
                            Notification.toast(getActivity(), "Link unavailable");
                        }
                    }
                }).negativeText("COPY LINK").neutralText("GO TO").show();

        return true;
    }

    /**
     * Passes the link and title as extras under the keys payment link and page title.
     */
    private void startWebActivity(Context context, String link, String title) {
        // start WebActivity to Page
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("payment link", link);
        intent.putExtra("page title", title);
        context.startActivity(intent);
    }

    /**
     * Toggles the tapped row, but once the adapter's selection already holds the maximum it
     * refuses a new selection and shows the limit dialog instead. Deselecting is always allowed.
     * The group is read through parent's adapter, so the tapped position matches the filtered or
     * sorted rows.
     */
    private void updateSelection(AdapterView<?> parent, View view, int position) {
        // determine if page has been selected or not
        // if selected, deselect, if not selected, select
        if (((GraphObject) parent.getAdapter().getItem(position)).isSelected()) {
            ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(false);
        } else {
            if (graphObjectAdapter.getSelection().size() < Settings.getMaxSelections(getActivity())) {
                ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(true);
            } else {
                showMaximumSelectionDialog();
            }
        }

        // update view to reflect changes in data
        parent.getAdapter().getView(position, view, null);

        // update UI elements
        updateUIStates();
    }

    /**
     * Paid plans are offered a rewarded video. Free plans below 50 selections get the
     * credits-or-upgrade dialog, and free plans at 50 or more get only a toast. With a free-plan
     * limit of 40, GET CREDITS plays an ad that raises it to 50, after which only the toast
     * appears.
     */
    private void showMaximumSelectionDialog() {
        // check if subscription is not the free plan (type 0)
        if (Subscription.getSubscription(getActivity()).getType() != 0) {
            new MaterialDialog.Builder(getActivity())
                    .content("You have selected maximum groups (" + Settings.getMaxSelections(getActivity()) + ") per post.\nWe have a sponsored video ad for you, would like to watch it?")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            // show ad
                            if (available) {
                                showAd();
                            } else {
                                Notification.toast(getActivity(), "unavailable! try again");
                            }
                        }
                    }).positiveText("YES").show();
        } else {
            if (Settings.getMaxSelections(getActivity()) < 50) {
                // remove ads or earn more selectable groups
                new MaterialDialog.Builder(getActivity())
                        .title("Remove Ads")
                        .content("Get 10 credits to make +10 more group selections or GO PRO to remove ads and have unlimited selections.")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                // show ad
                                if (available) {
                                    showAd();
                                } else {
                                    Notification.toast(getActivity(), "unavailable! try again");
                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);
                                // pay to remove ads
                                // check if we are logged in
                                if (Profile.getCurrentProfile() != null) {
                                    // pay
                                    Dialog.showPaymentDialog(getActivity());
                                } else {
                                    Notification.toast(getActivity(), "Log in to Facebook");
                                }
                            }
                        }).negativeText("GO PRO").positiveText("GET CREDITS").show();
            } else {
                Notification.toast(getActivity(), "max!");
            }
        }
    }

    /**
     * Builds a V4VC ad for the zone ids string with confirmation and result dialogs, and registers
     * this fragment so the reward reaches onAdColonyV4VCReward.
     */
    private void showAd() {
        try {
            v4vc_ad = new AdColonyV4VCAd(getActivity().getResources().getString(R.string.zone_ids)).withListener(this).withConfirmationDialog().withResultsDialog();
            v4vc_ad.show();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the strong accent for the fab while any group is selected and the light one otherwise,
     * shows selected/total in the label (for example 3/12 Groups), and shows the empty text only
     * when an adapter exists with no rows. Before populate, isInSelectionMode throws, and the
     * catch skips the label and empty-view updates too.
     */
    private void updateUIStates() {
        try {
            // update background of fab
            int color;
            if (isInSelectionMode()) {
                color = getActivity().getResources().getColor(R.color.accent);
            } else {
                color = getActivity().getResources().getColor(R.color.accent_light);
            }

            fab.setColorNormal(color);

            // update data
            if (graphObjectAdapter != null) {
                setLabel(graphObjectAdapter.getSelection().size() + "/" + graphObjectAdapter.getCount() + " Groups");
            } else {
                setLabel("0/0 Groups");
            }

            // update empty view
            if (graphObjectAdapter != null && graphObjectAdapter.getCount() == 0) {
                tvEmptyList.setVisibility(View.VISIBLE);
            } else {
                tvEmptyList.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // UI updates are best effort, errors are ignored
        }
    }

    @Override
    public void onClick(View v) {
        // Only the fab is wired to this listener.
        switch (v.getId()) {
            case R.id.fab:
                // if groups are selected, info is sent over to a new activity
                // to continue with post
                respondToFabClick();
                break;
            default:
                break;
        }
    }

    /**
     * With a selection, shows a review dialog of the selected groups where taps toggle each one,
     * and OK returns those still selected through startPostActivity. The dialog's adapter is built
     * after show(), but the OK callback reads it only when the user taps.
     */
    private void respondToFabClick() {
        if (isInSelectionMode()) {
            // inform activity
            onFabClickListener.onFabClick();
            // create a list dialog to allow user review following selections and continue with post
            MaterialDialog materialDialog = new MaterialDialog.Builder(getActivity())
                    .title("Selection")
                    .customView(R.layout.custom_list_preview, false)
                    .positiveText("OK").onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // get final list of selected list
                            if (selectedGraphObjectsAdapter.getSelection() != null && selectedGraphObjectsAdapter.getSelection().size() > 0) {
                                // start activity
                                startPostActivity(selectedGraphObjectsAdapter.getSelection());
                            } else {
                                Notification.toast(getActivity(), "Select at least one group");
                            }

                            dialog.dismiss();
                        }
                    }).show();

            // populate dialog views
            selectedGraphObjectsAdapter = new GraphObjectAdapter(getActivity(), graphObjectAdapter.getSelection());
            ListView lvObjects = (ListView) materialDialog.getCustomView().findViewById(R.id.scroll);
            lvObjects.setAdapter(selectedGraphObjectsAdapter);
            lvObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Unlike the main list, toggling here has no limit check.
                    if (((GraphObject) parent.getAdapter().getItem(position)).isSelected()) {
                        ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(false);
                    } else {
                        ((GraphObject) parent.getAdapter().getItem(position)).setIsSelected(true);
                    }
                    // update view to reflect changes in data
                    parent.getAdapter().getView(position, view, null);
                }
            });
        } else {
            Notification.toast(getActivity(), "Select at least one group");
        }
    }

    /**
     * Saves the whole list's selection state on a background thread, then returns the selected
     * groups and alarmPosition with result code 50. It finishes the activity without waiting for
     * the save.
     */
    private void startPostActivity(List<GraphObject> selectedGroups) {
        // update database
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Accessor.Groups.update(getActivity(), graphObjectList);
                } catch (Exception e) {
                    e.printStackTrace(); // to do, examine error
                }
            }
        }).start();

        Intent intent = new Intent();
        // The selection is flattened to a single string by GraphObject.getListAsString for the
        // intent extra.
        intent.putExtra("groups", GraphObject.getListAsString(selectedGroups));
        intent.putExtra("alarm_position", alarmPosition);
        getActivity().setResult(50, intent);
        getActivity().finish();
    }

    @Override
    public void onAdColonyAdAvailabilityChange(boolean isAvailable, String zoneId) {
        available = isAvailable;
    }

    /**
     * Only attempts that did not show give a toast; a watched video reports through
     * onAdColonyV4VCReward instead.
     */
    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
        // Ad passed in is the same one you used to check for a video's status. Handy for checking metadata while the video is still playing.
        if (ad.notShown()) {
            // Cancelled or failed!
            Notification.toast(getActivity(), "failed! try again");
        }
    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd ad) {

    }

    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
        // Only a successful reward on the free plan raises the limit, by 10 each time; 20 becomes
        // 30.
        if (reward.success()) {
            if (Subscription.getSubscription(getActivity()).getType() == 0) {
                // increase selectable groups by 10
                Settings.setMaxSelections(getActivity(), Settings.getMaxSelections(getActivity()) + 10);
                // inform use of credit
                Notification.toast(getActivity(), "congrats! +10");
            }
        }
    }

    /**
     * Entry point for the activity's search. Filtering is refused while a sync runs, and an
     * exception such as a missing adapter is caught and its stack trace printed.
     */
    public void search(String s) {
        // prevent accidental updates of data played by filter
        if (!isSyncing) {
            try {
                graphObjectAdapter.getFilter().filter(s);
            } catch (Exception e) {
                e.printStackTrace(); // to do, examine error
            }
        } else {
            Notification.toast(getActivity(), "Wait...");
        }
    }

    /**
     * Kept only to be sent back with the result in startPostActivity.
     */
    public void setAlarmPosition(int alarmPosition) {
        this.alarmPosition = alarmPosition;
    }
}
