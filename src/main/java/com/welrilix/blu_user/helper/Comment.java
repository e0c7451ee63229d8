/*
 * Describes a comment target as a GraphObject that carries only an id, and turns a Post into the
 * Bundle of request parameters for it. getParameters asks only for the id field. getAsBundle picks
 * "message" and "attachment_url" values according to the post's type. The CREATOR rebuilds a plain
 * GraphObject from the parcel, not a Comment.
 */
package com.welrilix.blu_user.helper;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Comment extends GraphObject implements Parcelable {

    public Comment(String id) {
        // Only the id is set: name, image URL, privacy and description are null, and the category
        // is 0.
        super(id, null, null, false, 0, null, null);
    }

    public static Bundle getParameters() {
        Bundle params = new Bundle();
        params.putString("fields", KEY_ID);
        return params;
    }


    /**
     * Null or empty fields are skipped. A post with nothing set gives an empty Bundle, and so does
     * a post type outside the three handled cases.
     */
    public static Bundle getAsBundle(Post selectedPost) {
        Bundle bundle = new Bundle();
        switch (selectedPost.getPostType()) {
            case Post.TYPE_TEXT:
                if (selectedPost.getPost() != null
                        && selectedPost.getPost().length() > 0) {
                    String post;
                    // The text goes through Utils.spin only when the post's spin flag is set;
                    // otherwise it is sent unchanged.
                    if (selectedPost.isSpin()) {
                        post = Utils.spin(selectedPost.getPost());
                    } else {
                        post = selectedPost.getPost();
                    }
                    bundle.putString("message", post);
                }
                break;
            case Post.TYPE_PICTURE:
                if (selectedPost.getPostPicture() != null
                        && selectedPost.getPostPicture().length() > 0) {
                    // The picture URL passes through Utils.spin whatever the spin flag says. The
                    // same holds for the picture and link in the link case below.
                    bundle.putString("attachment_url", Utils.spin(selectedPost.getPostPicture()));
                }
                if (selectedPost.getPostCaption() != null
                        && selectedPost.getPostCaption().length() > 0) {
                    String postCaption;
                    if (selectedPost.isSpin()) {
                        postCaption = Utils.spin(selectedPost.getPostCaption());
                    } else {
                        postCaption = selectedPost.getPostCaption();
                    }
                    bundle.putString("message", postCaption);
                }
                break;
            case Post.TYPE_LINK:
                // With a picture, the link is appended to the message on its own line, so message
                // "Hi" and link L give "Hi\nL". In that branch the link is dropped when the
                // message is empty. Without a picture, the link becomes the attachment_url itself.
                if (selectedPost.getPostPicture() != null
                        && selectedPost.getPostPicture().length() > 0) {
                    bundle.putString("attachment_url", Utils.spin(selectedPost.getPostPicture()));
                    if (selectedPost.getPost() != null
                            && selectedPost.getPost().length() > 0) {
                        String post;
                        if (selectedPost.isSpin()) {
                            post = Utils.spin(selectedPost.getPost());
                        } else {
                            post = selectedPost.getPost();
                        }
                        if (selectedPost.getPostLink() != null
                                && selectedPost.getPostLink().length() > 0) {
                            post += "\n" + Utils.spin(selectedPost.getPostLink());
                        }
                        bundle.putString("message", post);
                    }
                } else {
                    if (selectedPost.getPost() != null
                            && selectedPost.getPost().length() > 0) {
                        String post;
                        if (selectedPost.isSpin()) {
                            post = Utils.spin(selectedPost.getPost());
                        } else {
                            post = selectedPost.getPost();
                        }
                        bundle.putString("message", post);
                    }
                    if (selectedPost.getPostLink() != null
                            && selectedPost.getPostLink().length() > 0) {
                        bundle.putString("attachment_url", Utils.spin(selectedPost.getPostLink()));
                    }
                }
                break;
        }
        return bundle;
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

}
