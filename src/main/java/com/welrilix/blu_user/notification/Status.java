/*
 * Holds an icon resource id, a title and content text, which the Notification helpers read when
 * they build a notification; only the title can change after construction.
 */
package com.welrilix.blu_user.notification;

public class Status {
    private String title;
    private String content;
    private int icon;

    public Status(int icon, String title, String content) {
        this.icon = icon;
        this.title = title;
        this.content = content;

    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public String getContent() {
        return content;
    }

}
