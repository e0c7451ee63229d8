/*
 * Shows the stored logs of one post in a pull-to-refresh list, filtered by a category and a
 * sub-category that the user picks in two chained single-choice dialogs. Each load runs a query on
 * a new thread and replaces logList. It then switches to the UI thread to build a fresh
 * LogAdapter, stop the refresh spinner and refresh the label, fab colour and empty-list text
 * through updateUIStates. The post, logList, logAdapter and the two category indices are shared by
 * all these steps, and setPost must run before any load because every query reads post.getId().
 * Tapping a row opens an info dialog with delete, copy and link actions, and the fab asks to
 * bulk-delete the post's logs for the current category pair.
 */
package com.welrilix.blu_user.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.baoyz.widget.PullRefreshLayout;
import com.facebook.CallbackManager;
import com.melnykov.fab.FloatingActionButton;
import com.welrilix.blu_user.R;
import com.welrilix.blu_user.WebActivity;
import com.welrilix.blu_user.adapter.LogAdapter;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu_user.helper.Category;
import com.welrilix.blu_user.helper.Log;
import com.welrilix.blu_user.helper.Post;
import com.welrilix.blu_user.interfaces.OnFragmentListener;
import com.welrilix.blu_user.listener.OnFabClickListener;
import com.welrilix.blu_user.notification.Notification;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.List;

public class LogsFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    public static final String TAG = "logs fragment tag";
    private static final String SELECT_ALL = "select all";
    public static final String ARG_INITIAL_POSITION = "ARG_INITIAL_POSITION";

    protected ListView listView;
    private View view;
    private LogAdapter logAdapter;
    private CallbackManager callbackManager;

    private PullRefreshLayout layout;

    private FloatingActionButton fab;
    private MaterialEditText etSearch;
    private TextView tvEmptyList;

    private OnFragmentListener onFragmentListener;
    private OnFabClickListener onFabClickListener;

    /**
     * Replaced as a whole by each load on a worker thread. The dialogs take their position
     * argument as an index into this list, not into the adapter's searched or sorted rows.
     */
    private List<Log> logList = new ArrayList<>();
    private boolean select = true;
    // 2 selects "all" in both the category and sub-category lists
    private int categoryGlobal = 2;
    private int subCategoryGlobal = 2;
    /**
     * Stays null until setPost; every load and both info and bulk-delete dialogs dereference it.
     */
    private Post post = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement both OnFabClickListener and OnFragmentListener.
        // Otherwise these casts throw ClassCastException when the fragment is attached, again after
        // each rotation.
        onFabClickListener = (OnFabClickListener) getActivity();
        onFragmentListener = (OnFragmentListener) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps post, logList and the chosen category pair across rotation,
        // while onCreateView still rebuilds every view and rewires it in initialise.
        setRetainInstance(true);
        // Receives the results forwarded in onActivityResult; since onCreate runs once for a
        // retained fragment, the same manager survives rotation.
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main, container, false);
        // Without this call onOptionsItemSelected would not receive the search, sort and
        // categories items.
        setHasOptionsMenu(true);
        // Must come before populate, since loading touches layout, tvEmptyList and listView, which
        // are only found here.
        initialise();
        // populate() reads post.getId() on a worker thread, so the first load happens only if
        // setPost ran before the view was created. LogsActivity sets it first, also on a fragment
        // restored after the process ended.
        if (post != null) populate();
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so the three handled items report the event as consumed; any other item
        // defers to the superclass result.
        boolean success = true;
        switch (item.getItemId()) {
            case R.id.action_search:
                toggleSearchBar();
                break;
            case R.id.action_sort:
                sort();
                break;
            case R.id.action_categories:
                showCategoriesDialog();
                break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }
        return success;
    }

    private void showCategoriesDialog() {
        new MaterialDialog.Builder(getActivity())
                .items(Category.getLogsCategories()).itemsCallbackSingleChoice(categoryGlobal, new MaterialDialog.ListCallbackSingleChoice() {
            @Override
            public boolean onSelection(MaterialDialog dialog, View itemView, final int category, CharSequence text) {
                showSubCategoriesDialog(category);
                return true;
            }
        })
                .show();
    }

    private void showSubCategoriesDialog(final int category) {
        new MaterialDialog.Builder(getActivity())
                .items(Category.getLogsSubCategories()).itemsCallbackSingleChoice(subCategoryGlobal, new MaterialDialog.ListCallbackSingleChoice() {
            @Override
            public boolean onSelection(MaterialDialog dialog, View itemView, final int subCategory, CharSequence text) {
                fetchLogs(category, subCategory);
                return true;
            }
        })
                .show();
    }

    /**
     * Maps category 0 to posts, 1 to comments and 2 to all. For example, choosing comments and
     * then sub-category 0 calls populateWithComments(0) and stores 1 and 0. Any other index starts
     * no load but is still stored.
     */
    private void fetchLogs(int category, int subCategory) {
        switch (category) {
            case 0:
                populateWithPosts(subCategory);
                break;
            case 1:
                populateWithComments(subCategory);
                break;
            case 2:
                populateAll(subCategory);
                break;
        }
        // These run right after the worker starts, but before its UI callback, which is posted to
        // this same UI thread. So updateUIStates labels the list with the new pair.
        categoryGlobal = category;
        subCategoryGlobal = subCategory;
    }

    /**
     * Shows the spinner and hides the empty text at once, then queries comment logs for the post
     * off the UI thread.
     */
    private void populateWithComments(final int subCategory) {
        layout.setRefreshing(true);
        tvEmptyList.setVisibility(View.GONE);
        // The worker keeps to this activity, since the fragment may be detached before it ends.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread, so post must already be set or this throws there.
                logList = Accessor.Logs.fetchComments(activity, post.getId(), subCategory);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Once the fragment is detached, getActivity() is null and the result is
                        // dropped without touching views.
                        if (getActivity() == null) return;
                        // A new adapter is built per load instead of updating the old one, so any
                        // earlier sort order is lost.
                        logAdapter = new LogAdapter(getActivity(), logList);
                        listView.setAdapter(logAdapter);
                        layout.setRefreshing(false);
                        updateUIStates();
                    }
                });
            }
        }).start();
    }

    /**
     * Same flow as populateWithComments, differing only in querying post logs.
     */
    private void populateWithPosts(final int subCategory) {
        layout.setRefreshing(true);
        tvEmptyList.setVisibility(View.GONE);
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                logList = Accessor.Logs.fetchPosts(activity, post.getId(), subCategory);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        logAdapter = new LogAdapter(getActivity(), logList);
                        listView.setAdapter(logAdapter);
                        layout.setRefreshing(false);
                        updateUIStates();
                    }
                });
            }
        }).start();
    }

    /**
     * Same flow again, querying every log of the post for the sub-category.
     */
    private void populateAll(final int subCategory) {
        layout.setRefreshing(true);
        tvEmptyList.setVisibility(View.GONE);
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                logList = Accessor.Logs.fetchAll(activity, post.getId(), subCategory);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        logAdapter = new LogAdapter(getActivity(), logList);
                        listView.setAdapter(logAdapter);
                        layout.setRefreshing(false);
                        updateUIStates();
                    }
                });
            }
        }).start();
    }

    /**
     * Hiding the bar first clears the text, which fires onTextChanged with an empty string and so
     * lifts the filter; the host is then told whether a search is active.
     */
    public void toggleSearchBar() {
        LinearLayout llSearch = ((LinearLayout) view.findViewById(R.id.ll_search));
        if (llSearch.getVisibility() == View.VISIBLE) {
            etSearch.setText("");
            llSearch.setVisibility(View.GONE);
            onFragmentListener.isSearching(false);
        }
        else {
            llSearch.setVisibility(View.VISIBLE);
            onFragmentListener.isSearching(true);
        }
    }

    /**
     * Sorts the adapter's rows in place with LogComparator; before the first load logAdapter is
     * null, the call throws inside the try and the menu item does nothing.
     */
    private void sort() {
        try {
            logAdapter.sort(new Log.LogComparator());
        } catch (Exception e) {

        }
    }

    private void initialise() {
        //initialise list
        listView = (ListView) view.findViewById(R.id.scroll);
        listView.setOnItemClickListener(this);

        //initialise fab
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setImageResource(R.mipmap.ic_action_delete);
        // Ties the button to list scrolling so it shows and hides as the list moves.
        fab.attachToListView(listView);
        fab.setOnClickListener(this);

        //initialise tvEmptyList
        tvEmptyList = (TextView) view.findViewById(R.id.tv_empty_list);

        //initialise etSearch
        etSearch = (MaterialEditText) view.findViewById(R.id.et_search);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Filters on each keystroke; before any load the adapter is null and the
                    // exception is caught so typing does not crash.
                    logAdapter.getFilter().filter(s);
                }
                catch (Exception e) {

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // A placeholder label until the first load reports its count through updateUIStates.
        setLabel("0 Logs");

        //initialise layout
        layout = (PullRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        layout.setRefreshStyle(0);
        layout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads with the stored category pair, which starts as 2 and 2 until the
                // user picks another.
                tvEmptyList.setVisibility(View.GONE);
                populate();
            }
        });
    }

    /**
     * The label is shown by the host, which gets it through onDataChange.
     */
    private void setLabel(String label) {
        onFragmentListener.onDataChange(label);
    }

    /**
     * Reloads using the last committed category pair rather than asking again.
     */
    private void populate() {
        fetchLogs(categoryGlobal, subCategoryGlobal);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A search or sort orders the rows apart from logList, so the row's log is found there.
        showLogInfoDialog(logList.indexOf(parent.getAdapter().getItem(position)));
    }

    /**
     * The top field shows the post, while the lower fields show the log entry at this logList
     * index; each button passes the same index on.
     */
    private void showLogInfoDialog(final int position) {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title("Log info")
                .customView(R.layout.custom_log_info, true)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        showDeleteDialog(position);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        copyToClipboard(position);
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        super.onNeutral(dialog);
                        showMoreDialog(position);
                    }
                })
                .positiveText("DELETE")
                .negativeText("COPY")
                .neutralText("MORE")
                .show();

        View customView = dialog.getCustomView();

        String message;

        // Picks the first non-blank of text, link and picture, trimmed. If a null picture is
        // reached, trim throws and the catch takes the first non-null value untrimmed. For
        // example, a null text, a link of two spaces and a null picture end up as the two-space
        // link.
        try {
            if (post.getPost() != null && post.getPost().trim().length() > 0)
                message = post.getPost().trim();
            else if (post.getPostLink() != null && post.getPostLink().trim().length() > 0)
                message = post.getPostLink().trim();
            else
                message = post.getPostPicture().trim();
        } catch (Exception e) {
            if (post.getPost() != null)
                message = post.getPost();
            else if (post.getPostLink() != null)
                message = post.getPostLink();
            else
                message = post.getPostPicture();
        }

        // The title is joined on its own line above the chosen body; a null title shows as the
        // word null.
        message = post.getTitle() + "\n" + message;

        MaterialEditText etPost = (MaterialEditText) customView.findViewById(R.id.et_post);
        etPost.setText(message);
        // The fields are disabled so the dialog only displays values and cannot edit them.
        etPost.setEnabled(false);

        MaterialEditText etFacebookPostId = (MaterialEditText) customView.findViewById(R.id.et_facebook_post_id);
        etFacebookPostId.setText(logList.get(position).getFacebookPostId());
        etFacebookPostId.setEnabled(false);

        MaterialEditText etGraphObjectName = (MaterialEditText) customView.findViewById(R.id.et_graph_object_name);
        etGraphObjectName.setText(logList.get(position).getGraphObjectName());
        etGraphObjectName.setEnabled(false);

        MaterialEditText etError = (MaterialEditText) customView.findViewById(R.id.et_error);
        etError.setText(logList.get(position).getError());
        etError.setEnabled(false);
    }

    private void showMoreDialog(final int position) {
        new MaterialDialog.Builder(getActivity())
                .items(new String[]{"View", "Copy link"})
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        // Index 0 is View and 1 is Copy link, matching the item order above.
                        switch (i) {
                            case 0:
                                viewLink(position);
                                break;
                            case 1:
                                copyLinkToClipboard(position);
                                break;
                        }
                        // Dismissed explicitly once the chosen action has run.
                        materialDialog.dismiss();
                    }
                }).show();
    }

    private void copyLinkToClipboard(int position) {
        // A link is offered only when the entry's Facebook post id is non-null and longer than
        // five characters; otherwise only a toast appears.
        if (logList.get(position).getFacebookPostId() != null && logList.get(position).getFacebookPostId().length() > 5) {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the entry's link, not its id, under the same clip label that copyToClipboard
            // uses.
            ClipData clip = ClipData.newPlainText("Exported Facebook Groups", logList.get(position).getLink());
            clipboard.setPrimaryClip(clip);
            Notification.toast(getActivity(), "copied to clipboard");
        }
        else {
            Notification.toast(getActivity(), "link unavailable!");
        }
    }

    private void viewLink(int position) {
        if (logList.get(position).getFacebookPostId() != null && logList.get(position).getFacebookPostId().length() > 5) {
            startWebActivity(getActivity(), logList.get(position).getLink(), logList.get(position).getGraphObjectName());
        }
        else {
            Notification.toast(getActivity(), "link unavailable!");
        }
    }

    private void startWebActivity(Context c, String link, String title) {
        Intent intent = new Intent(c, WebActivity.class);
        // The receiving activity must read these exact extra keys to get the link and page title.
        intent.putExtra("payment link", link);
        intent.putExtra("page title", title);
        c.startActivity(intent);
    }

    private void copyToClipboard(int position) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the entry's shareable text with no check on the Facebook post id, unlike the link
        // actions.
        ClipData clip = ClipData.newPlainText("Exported Facebook Groups", logList.get(position).getSharable());
        clipboard.setPrimaryClip(clip);
        Notification.toast(getActivity(), "copied to clipboard");
    }

    /**
     * Sets the label to the row count and the category name, for example "3 " plus the name for
     * three rows. The fab gets the accent colour once an adapter exists and the lighter accent
     * before that. The empty text appears only for an existing adapter with no rows. Exceptions,
     * such as a null activity, are caught and leave the views as they were.
     */
    private void updateUIStates() {
        try {
            fab.setImageResource(R.mipmap.ic_action_delete);

            int color;

            if (logAdapter != null) {
                setLabel(logAdapter.getCount() + " " + Category.getLogsCategoryAsString(categoryGlobal, subCategoryGlobal));
                color = getActivity().getResources().getColor(R.color.accent);
            } else {
                setLabel("0 " + Category.getLogsCategoryAsString(categoryGlobal, subCategoryGlobal));
                color = getActivity().getResources().getColor(R.color.accent_light);
            }

            fab.setColorNormal(color);

            if (logAdapter != null && logAdapter.getCount() == 0) tvEmptyList.setVisibility(View.VISIBLE);
            else tvEmptyList.setVisibility(View.GONE);
        }
        catch (Exception e) {

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                respondToFabClick();
                break;
        }
    }

    private void respondToFabClick() {
        // With no adapter or no rows the fab does nothing; otherwise the host is notified before
        // the confirmation dialog opens.
        if (logAdapter != null && logAdapter.getCount() > 0) {
            onFabClickListener.onFabClick();
            showDeleteDialog();
        }
    }

    /**
     * Deletes one entry by its logList index. The database delete and list removal run on a
     * worker, then populate reloads with the current pair, which replaces logList.
     */
    private void showDeleteDialog(final int position) {
        new MaterialDialog.Builder(getActivity())
                .content("Delete this log?")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Accessor.Logs.delete(getActivity(), logList.get(position));
                                logList.remove(position);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        populate();
                                    }
                                });
                            }
                        }).start();
                        // Shown as soon as the worker starts, before the delete has finished.
                        Notification.toast(getActivity(), "log deleted!");
                    }
                })
                .positiveText(R.string.ok).negativeText("CANCEL").show();
    }

    /**
     * Deletes every log of the post for the current category pair, the same pair named in the
     * dialog text, then reloads.
     */
    private void showDeleteDialog() {
        new MaterialDialog.Builder(getActivity())
                .content("Delete logs of " + Category.getLogsCategoryAsString(categoryGlobal, subCategoryGlobal) + " for this post?")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The category fields are read on the worker thread, so the values
                                // used are those held when it runs.
                                Accessor.Logs.delete(getActivity(), post.getId(), categoryGlobal, subCategoryGlobal);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        populate();
                                    }
                                });
                            }
                        }).start();
                        // Like the single delete, this toast appears before the worker completes.
                        Notification.toast(getActivity(), "logs deleted!");
                    }
                })
                .positiveText(R.string.ok).negativeText("CANCEL").show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Must run before the view is created or any load starts, and the value survives rotation
     * because the instance is retained.
     */
    public void setPost(Post post) {
        this.post = post;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results on to the Facebook callback manager so callbacks registered with
        // it receive them.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lets the host filter by a key directly; unlike the text watcher, a failure here, such as no
     * adapter yet, prints its stack trace.
     */
    public void search(String key) {
        try {
            logAdapter.getFilter().filter(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
