/*
 * Single-callback contract through which a listener receives onFabClick events.
 */
package com.welrilix.blu_user.listener;

public interface OnFabClickListener {
    public void onFabClick();
}
