package com.welrilix.blu_user.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.welrilix.blu_user.helper.GraphObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of groups or pages: the name, the first letter of the privacy and a check when selected.
 */
public class GraphObjectAdapter extends ArrayAdapter<GraphObject> {

    /**
     * The whole given list; a filter only narrows what the rows show.
     */
    private List<GraphObject> graphObjects;

    public GraphObjectAdapter(Context context, List<GraphObject> graphObjects) {
        super(context, android.R.layout.simple_list_item_multiple_choice, graphObjects);
        this.graphObjects = graphObjects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
        GraphObject graphObject = getItem(position);
        view.setText(graphObject.getName() + " (" + graphObject.getPrivacyAsString() + ")");
        view.setChecked(graphObject.isSelected());
        return view;
    }

    /**
     * The selected items of the whole given list, whatever the filter.
     */
    public List<GraphObject> getSelection() {
        List<GraphObject> selection = new ArrayList<>();
        for (int i = 0; i < graphObjects.size(); i++) {
            if (graphObjects.get(i).isSelected()) {
                selection.add(graphObjects.get(i));
            }
        }
        return selection;
    }
}
