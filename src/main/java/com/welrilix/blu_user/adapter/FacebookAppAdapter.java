package com.welrilix.blu_user.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welrilix.blu_user.helper.FacebookApp;

import java.util.List;

/**
 * Rows of saved Facebook apps: the name, marked when it is the default, over the app id.
 */
public class FacebookAppAdapter extends ArrayAdapter<FacebookApp> {

    public FacebookAppAdapter(Context context, List<FacebookApp> facebookApps) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, facebookApps);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        FacebookApp facebookApp = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(facebookApp.getName() + (facebookApp.isDefault() ? " (default)" : ""));
        ((TextView) view.findViewById(android.R.id.text2)).setText(facebookApp.getId());
        return view;
    }
}
