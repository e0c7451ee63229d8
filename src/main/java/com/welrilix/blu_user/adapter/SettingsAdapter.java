package com.welrilix.blu_user.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.welrilix.blu_user.R;
import com.welrilix.blu_user.helper.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings rows of title and summary, shown disabled when not active, under sticky section
 * headers taken from Settings.getSectionHeader and Settings.getSectionHeaderId.
 */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder>
        implements StickyRecyclerHeadersAdapter<SettingsAdapter.ViewHolder> {

    private List<Settings> settingsList = new ArrayList<>();

    public void addAll(List<Settings> settings) {
        settingsList.addAll(settings);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Settings settings = settingsList.get(position);
        holder.title.setText(settings.getTitle());
        holder.summary.setText(settings.getSummary());
        holder.title.setEnabled(settings.isActive());
        holder.summary.setEnabled(settings.isActive());
    }

    @Override
    public int getItemCount() {
        return settingsList.size();
    }

    @Override
    public long getHeaderId(int position) {
        return Settings.getSectionHeaderId(position).hashCode();
    }

    @Override
    public ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        view.setBackgroundResource(R.color.primary);
        return new ViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(ViewHolder holder, int position) {
        holder.title.setText(Settings.getSectionHeader(position));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView summary;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.text1);
            summary = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }
}
