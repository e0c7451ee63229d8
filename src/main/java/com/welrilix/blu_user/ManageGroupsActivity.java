package com.welrilix.blu_user;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu_user.helper.Category;
import com.welrilix.blu_user.helper.GraphObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sorts the stored groups into categories: a tap picks the members of a category, a long press
 * removes it (its groups go back to "Unclassified") and the FAB adds one.
 */
public class ManageGroupsActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * 0 groups, 1 pages.
     */
    protected int kind = 0;
    private List<Category> categoryList = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(kind == 0 ? "Manage groups" : "Manage pages");

        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddCategoryDialog();
            }
        });
        populate();
    }

    protected List<GraphObject> fetchGraphObjects() {
        return Accessor.Groups.fetchAll(this);
    }

    protected void updateGraphObjects(List<GraphObject> graphObjects) {
        Accessor.Groups.update(this, graphObjects);
    }

    /**
     * One row per category with the number of its groups or pages.
     */
    protected void populate() {
        categoryList = Accessor.Categories.fetchAll(this, kind);
        List<GraphObject> graphObjects = fetchGraphObjects();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < categoryList.size(); i++) {
            int count = 0;
            for (int j = 0; j < graphObjects.size(); j++) {
                if (graphObjects.get(j).getCategoryId() == categoryList.get(i).getId()) count++;
            }
            rows.add(categoryList.get(i).getName() + " (" + count + ")");
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        getSupportActionBar().setSubtitle(categoryList.size() + " categories, " + graphObjects.size() + (kind == 0 ? " groups" : " pages"));
    }

    private void showAddCategoryDialog() {
        new MaterialDialog.Builder(this)
                .title("New category")
                .input("Name", "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        Accessor.Categories.add(ManageGroupsActivity.this, kind, input.toString().trim());
                        populate();
                    }
                })
                .negativeText("CANCEL")
                .show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Category category = categoryList.get(position);
        final List<GraphObject> graphObjects = fetchGraphObjects();
        String[] names = new String[graphObjects.size()];
        List<Integer> members = new ArrayList<>();
        for (int i = 0; i < graphObjects.size(); i++) {
            names[i] = graphObjects.get(i).getName();
            if (graphObjects.get(i).getCategoryId() == category.getId()) members.add(i);
        }

        new MaterialDialog.Builder(this)
                .title(category.getName())
                .items(names)
                .itemsCallbackMultiChoice(members.toArray(new Integer[members.size()]), new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        List<Integer> chosen = Arrays.asList(which);
                        for (int i = 0; i < graphObjects.size(); i++) {
                            if (chosen.contains(i)) {
                                graphObjects.get(i).setCategoryId(category.getId());
                            } else if (graphObjects.get(i).getCategoryId() == category.getId()) {
                                graphObjects.get(i).setCategoryId(0);
                            }
                        }
                        updateGraphObjects(graphObjects);
                        populate();
                        return true;
                    }
                })
                .positiveText("SAVE")
                .negativeText("CANCEL")
                .show();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Category category = categoryList.get(position);
        new MaterialDialog.Builder(this)
                .content("Remove " + category.getName() + "? Its members go back to Unclassified.")
                .positiveText("REMOVE")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Accessor.Categories.delete(ManageGroupsActivity.this, kind, category);
                        populate();
                    }
                })
                .negativeText("CANCEL")
                .show();
        return true;
    }
}
