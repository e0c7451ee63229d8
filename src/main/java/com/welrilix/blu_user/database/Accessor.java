package com.welrilix.blu_user.database;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welrilix.blu_user.helper.Category;
import com.welrilix.blu_user.helper.FacebookApp;
import com.welrilix.blu_user.helper.GraphObject;
import com.welrilix.blu_user.helper.Log;
import com.welrilix.blu_user.helper.Post;
import com.welrilix.blu_user.helper.Settings;
import com.welrilix.blu_user.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Static entry points to the stores: logs in logs.db, and groups, pages and categories in the
 * preferences. Groups and pages are kept per default Facebook app.
 */
public class Accessor {

    /**
     * Each call opens LogsDb, runs the method of the same name and closes it again.
     */
    public static class Logs {

        public static synchronized int deleteByPosts(Context context, List<Post> posts) {
            LogsDb logsDb = new LogsDb(context).open();
            int result = logsDb.deleteByPosts(posts);
            logsDb.close();
            return result;
        }

        public static synchronized List<GraphObject> fetchAllByPostsToGraphObjects(Context context, List<Post> posts, int type) {
            LogsDb logsDb = new LogsDb(context).open();
            List<GraphObject> result = logsDb.fetchAllByPostsToGraphObjects(posts, type);
            logsDb.close();
            return result;
        }

        public static synchronized boolean update(Context context, String facebookPostId, boolean deleted) {
            LogsDb logsDb = new LogsDb(context).open();
            boolean result = logsDb.update(facebookPostId, deleted);
            logsDb.close();
            return result;
        }

        public static synchronized long add(Context context, Log log) {
            LogsDb logsDb = new LogsDb(context).open();
            long result = logsDb.add(log);
            logsDb.close();
            return result;
        }

        public static synchronized List<Log> fetchComments(Context context, int postId, int category) {
            LogsDb logsDb = new LogsDb(context).open();
            List<Log> result = logsDb.fetchComments(postId, category);
            logsDb.close();
            return result;
        }

        public static synchronized List<Log> fetchPosts(Context context, int postId, int category) {
            LogsDb logsDb = new LogsDb(context).open();
            List<Log> result = logsDb.fetchPosts(postId, category);
            logsDb.close();
            return result;
        }

        public static synchronized List<Log> fetchAll(Context context, int postId, int category) {
            LogsDb logsDb = new LogsDb(context).open();
            List<Log> result = logsDb.fetchAll(postId, category);
            logsDb.close();
            return result;
        }

        public static synchronized boolean delete(Context context, Log log) {
            LogsDb logsDb = new LogsDb(context).open();
            boolean result = logsDb.delete(log);
            logsDb.close();
            return result;
        }

        public static synchronized boolean delete(Context context, int postId, int category, int subCategory) {
            LogsDb logsDb = new LogsDb(context).open();
            boolean result = logsDb.delete(postId, category, subCategory);
            logsDb.close();
            return result;
        }
    }

    /**
     * The user's groups, stored as JSON through Settings.setGroups and Settings.getGroups.
     */
    public static class Groups {

        /**
         * Never null: with no default app or nothing stored, the list is empty.
         */
        public static List<GraphObject> fetchAll(Context context) {
            List<GraphObject> list = GraphObject.getListFromString(Settings.getGroups(context));
            return list == null ? new ArrayList<GraphObject>() : list;
        }

        public static List<GraphObject> fetchAll(Context context, int categoryId) {
            return filter(fetchAll(context), categoryId);
        }

        /**
         * Replaces the stored list.
         */
        public static void addAll(Context context, List<GraphObject> graphObjects) {
            Settings.setGroups(context, GraphObject.getListAsString(graphObjects));
        }

        /**
         * Writes the category and selection of each given group over the stored one with the same
         * id, so a list that shows one category leaves the other groups as they were.
         */
        public static void update(Context context, List<GraphObject> graphObjects) {
            addAll(context, merge(fetchAll(context), graphObjects));
        }
    }

    /**
     * The user's pages, kept like the groups under a key of their own per default app.
     */
    public static class Pages {

        public static List<GraphObject> fetchAll(Context context) {
            FacebookApp facebookApp = FacebookApp.getDefaultFacebookApp(context);
            List<GraphObject> list = facebookApp == null ? null :
                    GraphObject.getListFromString(new Preferences(context).getGroups("pages " + facebookApp.getId()));
            return list == null ? new ArrayList<GraphObject>() : list;
        }

        public static void addAll(Context context, List<GraphObject> graphObjects) {
            new Preferences(context).setGroups(GraphObject.getListAsString(graphObjects),
                    "pages " + FacebookApp.getDefaultFacebookApp(context).getId());
        }

        public static void update(Context context, List<GraphObject> graphObjects) {
            addAll(context, merge(fetchAll(context), graphObjects));
        }
    }

    /**
     * Categories of kind 0 (groups) or 1 (pages), stored as JSON through Preferences.
     */
    public static class Categories {

        /**
         * Never null.
         */
        public static List<Category> fetchAll(Context context, int kind) {
            List<Category> list = new GsonBuilder().create().fromJson(new Preferences(context).getCategories(kind),
                    new TypeToken<List<Category>>() {
                    }.getType());
            return list == null ? new ArrayList<Category>() : list;
        }

        /**
         * The new category takes the next free id; 0 stays "Unclassified".
         */
        public static Category add(Context context, int kind, String name) {
            List<Category> list = fetchAll(context, kind);
            int id = 0;
            for (int i = 0; i < list.size(); i++) {
                id = Math.max(id, list.get(i).getId());
            }
            Category category = new Category(id + 1, name);
            list.add(category);
            new Preferences(context).setCategories(new GsonBuilder().create().toJson(list), kind);
            return category;
        }

        /**
         * Removes the category, and its groups or pages go back to category 0.
         */
        public static void delete(Context context, int kind, Category category) {
            List<Category> list = fetchAll(context, kind);
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).getId() == category.getId()) {
                    list.remove(i);
                }
            }
            new Preferences(context).setCategories(new GsonBuilder().create().toJson(list), kind);

            List<GraphObject> graphObjects = kind == 0 ? Groups.fetchAll(context, category.getId())
                    : filter(Pages.fetchAll(context), category.getId());
            for (int i = 0; i < graphObjects.size(); i++) {
                graphObjects.get(i).setCategoryId(0);
            }
            if (kind == 0) {
                Groups.update(context, graphObjects);
            } else {
                Pages.update(context, graphObjects);
            }
        }
    }

    private static List<GraphObject> filter(List<GraphObject> graphObjects, int categoryId) {
        List<GraphObject> result = new ArrayList<>();
        for (int i = 0; i < graphObjects.size(); i++) {
            if (graphObjects.get(i).getCategoryId() == categoryId) {
                result.add(graphObjects.get(i));
            }
        }
        return result;
    }

    private static List<GraphObject> merge(List<GraphObject> stored, List<GraphObject> changed) {
        for (int i = 0; i < stored.size(); i++) {
            for (int j = 0; j < changed.size(); j++) {
                if (stored.get(i).getId().equals(changed.get(j).getId())) {
                    stored.set(i, changed.get(j));
                    break;
                }
            }
        }
        return stored;
    }
}
