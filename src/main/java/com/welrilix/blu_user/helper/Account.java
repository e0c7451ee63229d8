/*
 * Holds a snapshot of the account's state, and getAsString serializes it to a JSON string with
 * Gson.
 */
package com.welrilix.blu_user.helper;

import com.google.gson.GsonBuilder;

/**
 * The account state that RequestService and PostService broadcast to the companion app.
 */
public class Account {
    /**
     * Gson writes every field under its own name, so renaming a field changes the key that the
     * receiving side reads.
     */
    private int id;
    private String name;
    private boolean isLogged;
    private String imageUrl;
    private boolean isPro;
    private boolean canDelete;

    public Account(int id, String name, boolean isLogged, String imageUrl, boolean isPro, boolean canDelete) {
        this.id = id;
        this.name = name;
        this.isLogged = isLogged;
        this.imageUrl = imageUrl;
        this.isPro = isPro;
        this.canDelete = canDelete;
    }

    public static String getAsString(Account account) {
        return new GsonBuilder().create().toJson(account);
    }
}
