/*
 * Holds one post and converts it in two directions: to and from Gson JSON, singly or as a list,
 * and into a Bundle of Graph parameters through getAsBundle. The JSON methods fill the fields by
 * reflection, so field names act as the wire format. The two posting flags are plain fields too,
 * which means they travel in the JSON along with the content.
 */
package com.welrilix.blu_user.helper;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * One post as the companion app sends it, as Gson JSON. Post type 0 is text, 1 a picture and 2 a
 * link.
 */
public class Post {

    /**
     * These values are matched against postType in getAsBundle; a number outside them yields an
     * empty bundle.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_PICTURE = 1;
    public static final int TYPE_LINK = 2;

    /**
     * Gson matches each field to the JSON key of the same name; a missing key leaves the Java
     * default (0, null or false).
     */
    private int id;
    private String title;
    private String post;
    private String postPicture;
    private String postCaption;
    private String postLink;
    private int postType;
    private boolean spin;
    private boolean comment;
    /**
     * Unlike the content fields these flags have setters, but because they are not transient, Gson
     * still writes and reads them.
     */
    private boolean isBeingPosted;
    private boolean isCurrentlyPosted;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPost() {
        return post;
    }

    public String getPostPicture() {
        return postPicture;
    }

    public String getPostCaption() {
        return postCaption;
    }

    public String getPostLink() {
        return postLink;
    }

    public int getPostType() {
        return postType;
    }

    public boolean isSpin() {
        return spin;
    }

    public boolean isComment() {
        return comment;
    }

    public void setComment(boolean comment) {
        this.comment = comment;
    }

    public boolean isBeingPosted() {
        return isBeingPosted;
    }

    public void setIsBeingPosted(boolean isBeingPosted) {
        this.isBeingPosted = isBeingPosted;
    }

    public boolean isCurrentlyPosted() {
        return isCurrentlyPosted;
    }

    public void setIsCurrentlyPosted(boolean isCurrentlyPosted) {
        this.isCurrentlyPosted = isCurrentlyPosted;
    }

    /**
     * The Graph parameters for {id}/feed (types 0 and 2) or {id}/photos (type 1). Text goes
     * through Utils.spin only when isSpin() is set; picture and link URLs go through it every
     * time. Any other type gives an empty bundle.
     */
    public Bundle getAsBundle() {
        // Fields that are null or empty are left out of the bundle. For example, type 2 with post
        // "hi", spin false and postLink "x" gives message "hi", link Utils.spin("x") and no
        // picture key.
        Bundle bundle = new Bundle();
        switch (postType) {
            case TYPE_TEXT:
                if (post != null && post.length() > 0) {
                    bundle.putString("message", spin ? Utils.spin(post) : post);
                }
                break;
            case TYPE_PICTURE:
                if (postPicture != null && postPicture.length() > 0) {
                    bundle.putString("url", Utils.spin(postPicture));
                }
                if (postCaption != null && postCaption.length() > 0) {
                    bundle.putString("caption", spin ? Utils.spin(postCaption) : postCaption);
                }
                break;
            case TYPE_LINK:
                if (post != null && post.length() > 0) {
                    bundle.putString("message", spin ? Utils.spin(post) : post);
                }
                if (postLink != null && postLink.length() > 0) {
                    bundle.putString("link", Utils.spin(postLink));
                }
                if (postPicture != null && postPicture.length() > 0) {
                    bundle.putString("picture", Utils.spin(postPicture));
                }
                break;
        }
        return bundle;
    }

    public static String getListAsString(List<Post> posts) {
        // The anonymous TypeToken subclass keeps the List<Post> element type, which erasure would
        // otherwise lose, so Gson serializes each element as a Post.
        Type listType = new TypeToken<List<Post>>() {
        }.getType();

        Gson gson = new GsonBuilder()
                .create();

        return gson.toJson(posts, listType);
    }

    /**
     * Null input returns null, not an empty list.
     */
    public static List<Post> getListFromString(String string) {
        List<Post> list = null;
        if (string != null) {
            // Without the captured type, Gson would not build Post objects for the list elements;
            // malformed JSON makes fromJson throw JsonSyntaxException.
            Type listType = new TypeToken<List<Post>>() {
            }.getType();

            Gson gson = new GsonBuilder()
                    .create();

            list = gson.fromJson(string, listType);
        }
        return list;
    }

    /**
     * Null input returns null.
     */
    public static Post getFromString(String string) {
        Post result = null;
        if (string != null) {
            // Malformed JSON makes fromJson throw JsonSyntaxException rather than return null.
            result = new GsonBuilder().create().fromJson(string, Post.class);
        }
        return result;
    }
}
