/*
 * Single-callback contract that tells a listener a request was made.
 */
package com.welrilix.blu_user.interfaces;

public interface OnFileRequestListener {
    public void onRequest();

}
