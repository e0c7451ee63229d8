/*
 * A Group for the user's groups at the same "me/groups" path, inheriting Group's field list. The
 * constructor only forwards its arguments, and the CREATOR rebuilds a plain GraphObject.
 */
package com.welrilix.blu_user.helper;

import android.os.Parcel;
import android.os.Parcelable;

public class MeGroup extends Group {

    public static final String GRAPH_PATH = "me/groups";

    public MeGroup(String id, String name, String imageUrl, boolean isSelected, int categoryId, String privacy, String description) {
        super(id, name, imageUrl, isSelected, categoryId, privacy, description);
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
