/*
 * A GraphObject known only by its id. Its parameters ask for the id field with a limit of five
 * items, and its CREATOR rebuilds a plain GraphObject from the parcel.
 */
package com.welrilix.blu_user.helper;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Feed
        extends GraphObject {

    public Feed(String id) {
        super(id, null, null, false, 0, null, null);
    }

    public static Bundle getParameters() {
        Bundle params = new Bundle();
        params.putString("fields", KEY_ID);
        params.putString("limit", "5");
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
