/*
 * Base record for items read from the Facebook Graph API: an id, name, description, image URL,
 * selection flag, privacy and category. Subclasses supply their own static getParameters field
 * lists and CREATORs. Single objects travel through writeToParcel and the Parcel constructor.
 * Whole lists are turned into JSON strings and read back with Gson, which works on the fields
 * directly.
 */
package com.welrilix.blu_user.helper;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Comparator;
import java.util.List;

public class GraphObject
        implements Parcelable {

    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_DESCRIPTION = "description";
    private static final String KEY_IMAGE_URL = "image url";
    private static final String KEY_IS_SELECTED = "is selected";
    public static final String KEY_PRIVACY = "privacy";
    private static final String KEY_CATEGORY_ID = "category id";

    private String id = null;
    private String name = null;
    private String description = null;
    private String imageUrl = null;
    private boolean isSelected = false;
    /**
     * Defaults to "open", and the Parcel constructor leaves it so. The other constructors
     * overwrite it with their argument, which may be null.
     */
    private String privacy = "open";
    private int categoryId;

    public GraphObject(String id, String name, String imageUrl, boolean isSelected, int categoryId,
                       String privacy, String description) {
        this.name = name;
        this.id = id;
        this.imageUrl = imageUrl;
        this.isSelected = isSelected;
        this.categoryId = categoryId;
        this.privacy = privacy;
        this.description = description;
    }

    /**
     * Reads the same keys that writeToParcel writes. Privacy and description are not in the
     * bundle, so a rebuilt object has privacy "open" and description null.
     */
    public GraphObject(Parcel parcel) {
        Bundle bundle = parcel.readBundle();
        this.id = bundle.getString(KEY_ID);
        this.name = bundle.getString(KEY_NAME);
        this.imageUrl = bundle.getString(KEY_IMAGE_URL);
        this.isSelected = bundle.getBoolean(KEY_IS_SELECTED);
        this.categoryId = bundle.getInt(KEY_CATEGORY_ID);
    }

    /**
     * Leaves imageUrl null and categoryId 0.
     */
    public GraphObject(String id, String name, String description, boolean isSelected, String privacy){
        this.id = id;
        this.name = name;
        this.description =description;
        this.isSelected = isSelected;
        this.privacy = privacy;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean selected) {
        isSelected = selected;
    }

    public String getFacebookLink() {
        // Appends the raw id to the site's base address without encoding it.
        return "https://www.facebook.com/" + id;
    }

    public String getDescription() {
        return description;
    }

    public final static String PRIVACY_OPEN = "open";
    public final static String PRIVACY_CLOSED = "closed";
    public final static String PRIVACY_SECRET = "secret";

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrivacy() {
        return privacy;
    }

    public String getPrivacyAsString() {
        // Takes the first character in lower case, so "Closed" gives "c" and "SECRET" gives "s".
        // Privacy must be non-null and non-empty here.
        return ("" + getPrivacy().charAt(0)).toLowerCase();
    }

    public boolean isClosed() {
        // The comparison ignores case, so "Closed" and "SECRET" both count as closed. Privacy must
        // not be null.
        return privacy.equalsIgnoreCase(PRIVACY_CLOSED) || privacy.equalsIgnoreCase(PRIVACY_SECRET);
    }

    /**
     * Requests only id and name; subclasses hide this with their own field lists.
     */
    public static Bundle getParameters() {
        Bundle params = new Bundle();
        params.putString("fields", KEY_ID + "," + KEY_NAME);
        return params;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes under the same keys that the Parcel constructor reads.
     */
    public void writeToParcel(Parcel parcel, int i) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_NAME, this.name);
        bundle.putString(KEY_ID, this.id);
        bundle.putString(KEY_IMAGE_URL, this.imageUrl);
        bundle.putBoolean(KEY_IS_SELECTED, this.isSelected());
        bundle.putInt(KEY_CATEGORY_ID, this.categoryId);

        parcel.writeBundle(bundle);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public GraphObject createFromParcel(Parcel parcel) {
            return new GraphObject(parcel);
        }

        @Override
        public GraphObject[] newArray(int i) {
            return new GraphObject[i];
        }
    };

    public static class GraphObjectComparator
            implements Comparator<GraphObject> {
        /**
         * Orders by name ignoring case; both names must be non-null.
         */
        public int compare(GraphObject p1, GraphObject p2) {
            String name1 = p1.getName();
            String name2 = p2.getName();
            return name1.compareToIgnoreCase(name2);
        }
    }

    @Override
    public String toString() {
        // Returns null when no name was set.
        return this.name;
    }


    public static String getListAsString(List<GraphObject> graphObjects) {
        // The TypeToken keeps the generic element type, so Gson writes each element's GraphObject
        // fields.
        Type listType = new TypeToken<List<GraphObject>>() {
        }.getType();

        Gson gson = new GsonBuilder()
                .create();

        return gson.toJson(graphObjects, listType);
    }


    public static List<GraphObject> getListFromString(String string) {
        List<GraphObject> list = null;
        // A null string returns null rather than an empty list. Elements come back as plain
        // GraphObject instances, whatever subclass was written.
        if (string != null) {
            Type listType = new TypeToken<List<GraphObject>>() {
            }.getType();

            Gson gson = new GsonBuilder()
                    .create();

            list = gson.fromJson(string, listType);
        }
        return list;
    }

}
