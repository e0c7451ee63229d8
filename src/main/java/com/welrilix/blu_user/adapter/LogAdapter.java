package com.welrilix.blu_user.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welrilix.blu_user.helper.Category;
import com.welrilix.blu_user.helper.Log;

import java.util.List;

/**
 * Rows of logs: the group or page name, then the type letter, failed or successful, and whether
 * the post was deleted.
 */
public class LogAdapter extends ArrayAdapter<Log> {

    public LogAdapter(Context context, List<Log> logs) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, logs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Log log = getItem(position);
        ((TextView) view.findViewById(android.R.id.text2)).setText(log.getTypeText() + " - "
                + Category.getLogsSubCategories()[log.getCategory()] + (log.isDeleted() ? " - deleted" : ""));
        return view;
    }
}
