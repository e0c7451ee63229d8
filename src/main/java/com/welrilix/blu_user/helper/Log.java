/*
 * Records the outcome of one post, comment or delete against a target: the post, the target, the
 * resulting Facebook post id, any error, and the success category. The constructor mirrors the
 * Facebook post id, target name and post title into the base id, name and description, so base
 * getters and the base link use them. getSharable renders the record as labelled lines of text.
 * The CREATOR rebuilds only a plain GraphObject.
 */
package com.welrilix.blu_user.helper;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class Log
        extends GraphObject {

    public static final int TYPE_POST = 0;
    public static final int TYPE_COMMENT = 1;
    public static final int TYPE_DELETE = 2;

    /**
     * getSharable uses the category as an index into Category.getLogsSubCategories(), so it must
     * be a valid index of that array.
     */
    public final static int CATEGORY_FAILED = 0;
    public final static int CATEGORY_SUCCESSFUL = 1;
    public final static int TYPE_ALL = 2;

    /**
     * The constructor does not set this; it stays 0 until setLogId is called.
     */
    private int logId;
    private int postId = -1;
    private String graphObjectId = null;
    private String graphObjectName = null;
    private String facebookPostId = null;
    private String error = null;
    private int type = 0;
    private int category;
    private String postTitle = null;
    private boolean deleted = false;


    public Log(int postId, String postTitle, String graphObjectId, String graphObjectName, String facebookPostId, String error,
               int type, int category, boolean deleted, String privacy) {
        // The five-argument super leaves imageUrl null and categoryId 0, and marks the item
        // unselected.
        super(facebookPostId, graphObjectName, postTitle, false, privacy);
        this.postId = postId;
        this.postTitle = postTitle;
        this.graphObjectId = graphObjectId;
        this.graphObjectName = graphObjectName;
        this.facebookPostId = facebookPostId;
        this.error = error;
        this.type = type;
        this.category = category;
        this.deleted = deleted;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }

    public int getLogId() {
        return logId;
    }

    public int getPostId() {
        return postId;
    }

    public String getGraphObjectId() {
        return graphObjectId;
    }

    public String getGraphObjectName() {
        return graphObjectName;
    }

    public String getFacebookPostId() {
        return facebookPostId;
    }

    @Override
    public String toString() {
        return getGraphObjectName();
    }

    public String getSharable() {
        String sharable = "";
        sharable += "id: " + logId + "\n";
        sharable += "postId: " + postId + "\n";
        sharable += "postTitle: " + postTitle + "\n";
        sharable += "graphObjectId: " + graphObjectId + "\n";
        sharable += "graphObjectName: " + graphObjectName + "\n";
        sharable += "facebookPostId: " + facebookPostId + "\n";
        sharable += "error: " + error + "\n";
        sharable += "type: " + getTypeTextLong() + "\n";
        // Throws ArrayIndexOutOfBoundsException when category is outside that array. Null fields
        // above print as "null".
        sharable += "category: " + Category.getLogsSubCategories()[category];
        return sharable;
    }

    public String getLink() {
        return "https://www.facebook.com/" + facebookPostId;
    }

    public int getType() {
        return type;
    }

    /**
     * Only post and comment have codes. TYPE_DELETE and any other value fall back to "p".
     */
    public String getTypeText() {
        String type = "p";
        switch (this.type) {
            case TYPE_POST:
                type = "p";
                break;
            case TYPE_COMMENT:
                type = "c";
                break;
        }
        return type;
    }

    /**
     * As in getTypeText, type 2 (delete) reads "post".
     */
    public String getTypeTextLong() {
        String type = "post";
        switch (this.type) {
            case TYPE_POST:
                type = "post";
                break;
            case TYPE_COMMENT:
                type = "comment";
                break;
        }
        return type;
    }

    public int getCategory() {
        return category;
    }

    public String getPostTitle() {
        return postTitle;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public static class LogComparator
            implements Comparator<Log> {
        /**
         * Sorts by target name ignoring case; a null name would throw.
         */
        public int compare(Log f1, Log f2) {
            String name1 = f1.getGraphObjectName();
            String name2 = f2.getGraphObjectName();
            return name1.compareToIgnoreCase(name2);
        }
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
