/*
 * A GraphObject for a group, read from the "me/groups" path. Its parameters request id, name,
 * icon, privacy and description, hiding the base class's shorter field list. Its CREATOR rebuilds
 * a plain GraphObject from the parcel.
 */
package com.welrilix.blu_user.helper;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Group extends GraphObject {

    public static final String GRAPH_PATH = "me/groups";

    public static final String KEY_ICON = "icon";

    public Group(String id, String name, String imageUrl, boolean isSelected, int categoryId, String privacy, String description) {
        super(id, name, imageUrl, isSelected, categoryId, privacy, description);
    }

    public static Bundle getParameters() {
        Bundle params = new Bundle();
        params.putString("fields", KEY_ID + "," + KEY_NAME + "," + KEY_ICON + "," + KEY_PRIVACY + "," + KEY_DESCRIPTION);
        return params;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public GraphObject createFromParcel(Parcel parcel) {
            return new GraphObject(parcel);
        }

        @Override
        public GraphObject[] newArray(int i) {
            return new GraphObject[i];
        }
    };

}
