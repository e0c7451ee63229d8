package com.welrilix.blu_user;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.welrilix.blu_user.database.Accessor;
import com.welrilix.blu_user.helper.GraphObject;
import com.welrilix.blu_user.helper.Page;
import com.welrilix.blu_user.notification.Notification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The management screen for pages: on start it reads the user's pages from the Graph, page by
 * page, and keeps them with the categories they already had.
 */
public class ManagePagesActivity extends ManageGroupsActivity {

    private List<GraphObject> pages = new ArrayList<>();

    private GraphRequest.Callback callback = new GraphRequest.Callback() {
        @Override
        public void onCompleted(GraphResponse response) {
            if (response.getError() != null) {
                Notification.toast(ManagePagesActivity.this, "sync failed");
                return;
            }
            JSONArray data = response.getJSONObject().optJSONArray("data");
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject rec = data.optJSONObject(i);
                pages.add(new GraphObject(rec.optString("id"), rec.optString("name").trim(), "", false, 0,
                        rec.optString("privacy", GraphObject.PRIVACY_OPEN), rec.optString("description")));
            }
            GraphRequest next = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
            if (next != null) {
                next.setCallback(callback);
                next.executeAsync();
            } else {
                save();
            }
        }
    };

    public ManagePagesActivity() {
        kind = 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new GraphRequest(AccessToken.getCurrentAccessToken(), Page.GRAPH_PATH, Page.getParameters(), HttpMethod.GET, callback)
                .executeAsync();
    }

    /**
     * Pages already stored keep their category.
     */
    private void save() {
        List<GraphObject> stored = Accessor.Pages.fetchAll(this);
        for (int i = 0; i < pages.size(); i++) {
            for (int j = 0; j < stored.size(); j++) {
                if (pages.get(i).getId().equals(stored.get(j).getId())) {
                    pages.get(i).setCategoryId(stored.get(j).getCategoryId());
                }
            }
        }
        Accessor.Pages.addAll(this, pages);
        populate();
    }

    @Override
    protected List<GraphObject> fetchGraphObjects() {
        return Accessor.Pages.fetchAll(this);
    }

    @Override
    protected void updateGraphObjects(List<GraphObject> graphObjects) {
        Accessor.Pages.update(this, graphObjects);
    }
}
