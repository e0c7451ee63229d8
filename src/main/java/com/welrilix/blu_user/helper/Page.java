/*
 * A GraphObject for a page, reached through the "me/likes" path. Its parameters request id, name,
 * privacy and description, without the icon that Group asks for. Its CREATOR rebuilds a plain
 * GraphObject from the parcel.
 */
package com.welrilix.blu_user.helper;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Page
        extends GraphObject {

    public static final String GRAPH_PATH = "me/likes";

    public Page(String id, String name, String imageUrl, boolean isSelected, int categoryId, String privacy, String description) {
        super(id, name, imageUrl, isSelected, categoryId, privacy, description);
    }

    public static Bundle getParameters() {
        Bundle params = new Bundle();
        params.putString("fields", KEY_ID + "," + KEY_NAME + "," + KEY_PRIVACY + "," + KEY_DESCRIPTION);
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
