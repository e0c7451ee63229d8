package com.welrilix.blu_user.helper;

/**
 * A category of groups or pages. Category id 0 is "Unclassified". The static lists name the
 * filters of the logs screen.
 */
public class Category {
    private int id;
    private String name;

    public Category(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Log types by index: 0 posts, 1 comments, 2 all.
     */
    public static String[] getLogsCategories() {
        return new String[]{"posts", "comments", "all"};
    }

    /**
     * Indexed by Log.CATEGORY_FAILED (0) and Log.CATEGORY_SUCCESSFUL (1); 2 is all.
     */
    public static String[] getLogsSubCategories() {
        return new String[]{"failed", "successful", "all"};
    }

    /**
     * For example (0, 1) gives "successful posts", (1, 2) "comments" and (2, 0) "failed logs".
     */
    public static String getLogsCategoryAsString(int category, int subCategory) {
        return (subCategory != 2 ? getLogsSubCategories()[subCategory] + " " : "")
                + (category != 2 ? getLogsCategories()[category] : "logs");
    }
}
