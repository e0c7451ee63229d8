/*
 * Stores per-post log records in a local SQLite table and reads them back as Log objects. A caller
 * builds LogsDb with a Context, calls open() to create the DbHelper and get a writable database,
 * runs queries or writes, and finally calls close(). Every other method uses the database field
 * that open() sets. Read methods build a WHERE clause from post ids plus optional category, type
 * and deleted filters, walk the cursor from its last row to its first, and turn each row into a
 * Log that carries its row id. Writes insert a Log, set the deleted flag, or delete rows by row
 * id, by post id or by the stored facebook_post_id text.
 */
package com.welrilix.blu_user.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.welrilix.blu_user.helper.GraphObject;
import com.welrilix.blu_user.helper.Log;
import com.welrilix.blu_user.helper.Post;

import java.util.ArrayList;
import java.util.List;

public class LogsDb {
    /**
     * Created by open(); close() goes through it, so close() throws a NullPointerException if
     * open() was never called.
     */
    private DbHelper dbHelper;

    /**
     * Writable handle set by open(); every query, insert, update, delete and drop uses it, so
     * open() must run before any of them.
     */
    private SQLiteDatabase database;
    /**
     * Kept only so that open() can pass it to the DbHelper constructor.
     */
    private Context context;

    public LogsDb(Context context)
    {
        this.context = context;
    }

    /**
     * Each call makes a new DbHelper, so calling open() twice without close() leaves the first
     * helper unreferenced. getWritableDatabase creates the file and table through
     * DbHelper.onCreate on first use, or drops and recreates the table through onUpgrade when the
     * stored version is lower. Returns this, so a caller can write new LogsDb(ctx).open().
     */
    public LogsDb open() throws SQLException
    {
        dbHelper = new DbHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the helper's database; the database field still points at the closed handle
     * afterwards, so open() must be called again before further use.
     */
    public void close()
    {
        dbHelper.close();
    }

    /**
     * Removes the whole table, not just its rows. open() does not recreate it, because DbHelper
     * only runs SQL_CREATE when the database file is first created or upgraded, so later queries
     * on this file have no logs table to use.
     */
    public void drop()
    {
        database.execSQL(SQL_DELETE);
    }

    /**
     * A null where clause deletes every row but keeps the table and its schema, unlike drop().
     */
    public void reset()
    {
        database.delete(Contractor.TABLE_NAME, null, null);
    }

    /**
     * Returns every log for one post id, with no category or type filter.
     */
    public List<Log> fetchAll(int postId) {
        List<Log> list = new ArrayList<Log>();

        // The true first argument asks for DISTINCT rows, but _ID is an INTEGER PRIMARY KEY and is
        // part of the selection, so no rows are merged. Passing null for orderBy leaves the row
        // order to SQLite. For postId 5 the where clause is "post_id=5".
        Cursor cursor = database.query(true, Contractor.TABLE_NAME,
                new String[]{
                        Contractor._ID,
                        Contractor.POST_ID,
                        Contractor.POST_TITLE,
                        Contractor.GRAPH_OBJECT_ID,
                        Contractor.GRAPH_OBJECT_NAME,
                        Contractor.FACEBOOK_POST_ID,
                        Contractor.ERROR,
                        Contractor.TYPE,
                        Contractor.CATEGORY,
                        Contractor.DELETED,
                        Contractor.PRIVACY,
                },
                Contractor.POST_ID + "=" + postId,
                null, null, null, null, null
        );

        //nullsafe
        if (cursor != null && cursor.getCount() > 0) {
            // Starting at the last row and stepping back until isBeforeFirst means the list comes
            // out in the reverse of the cursor's order; for cursor rows A, B, C the list is C, B,
            // A.
            cursor.moveToLast();
            while (!cursor.isBeforeFirst()) {

                // The stored deleted column is an INTEGER, so 1 becomes true and any other value,
                // including 0, becomes false.
                Log log = new Log(
                        cursor.getInt(cursor.getColumnIndex(Contractor.POST_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.POST_TITLE)),
                        cursor.getString(cursor.getColumnIndex(Contractor.GRAPH_OBJECT_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.GRAPH_OBJECT_NAME)),
                        cursor.getString(cursor.getColumnIndex(Contractor.FACEBOOK_POST_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.ERROR)),
                        cursor.getInt(cursor.getColumnIndex(Contractor.TYPE)),
                        cursor.getInt(cursor.getColumnIndex(Contractor.CATEGORY)),
                        (cursor.getInt(cursor.getColumnIndex(Contractor.DELETED)) == 1),
                        cursor.getString(cursor.getColumnIndex(Contractor.PRIVACY))
                );
                // The Log constructor takes no row id, so it is set here; delete(Log) later needs
                // this id to find the row.
                log.setLogId(cursor.getInt(cursor.getColumnIndex(Contractor._ID)));
                list.add(log);

                cursor.moveToPrevious();
            }
        }

        // Closed after the count check so that a cursor with zero rows is also released.
        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Returns every log whose post id is in the given posts, in a single query.
     */
    public List<Log> fetchAll(List<Post> posts) {

        // Builds the IN list from the post ids; for posts with ids 3 and 7 the loop yields "( 3, 7
        // )". The closing parenthesis is added only on the last element, so the list must hold at
        // least one post.
        String where = "( ";

        for(int i=0;i<posts.size();i++) {
            where += posts.get(i).getId();

            if(i != posts.size() -1)
                where += ", ";
            else
                where += " )";
        }

        List<Log> list = new ArrayList<Log>();

        // The selection becomes "post_id IN ( 3, 7 )" for the example above; rows from all listed
        // posts are mixed in one cursor.
        Cursor cursor = database.query(true, Contractor.TABLE_NAME,
                new String[]{
                        Contractor._ID,
                        Contractor.POST_ID,
                        Contractor.POST_TITLE,
                        Contractor.GRAPH_OBJECT_ID,
                        Contractor.GRAPH_OBJECT_NAME,
                        Contractor.FACEBOOK_POST_ID,
                        Contractor.ERROR,
                        Contractor.TYPE,
                        Contractor.CATEGORY,
                        Contractor.DELETED,
                        Contractor.PRIVACY,
                },
                Contractor.POST_ID + " IN " + where,
                null, null, null, null, null
        );

        //nullsafe
        if (cursor != null && cursor.getCount() > 0) {
            // Same reverse walk as in fetchAll(int), so rows come out last-to-first across all
            // posts together, not grouped by post.
            cursor.moveToLast();
            while (!cursor.isBeforeFirst()) {

                Log log = new Log(
                        cursor.getInt(cursor.getColumnIndex(Contractor.POST_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.POST_TITLE)),
                        cursor.getString(cursor.getColumnIndex(Contractor.GRAPH_OBJECT_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.GRAPH_OBJECT_NAME)),
                        cursor.getString(cursor.getColumnIndex(Contractor.FACEBOOK_POST_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.ERROR)),
                        cursor.getInt(cursor.getColumnIndex(Contractor.TYPE)),
                        cursor.getInt(cursor.getColumnIndex(Contractor.CATEGORY)),
                        (cursor.getInt(cursor.getColumnIndex(Contractor.DELETED)) == 1),
                        cursor.getString(cursor.getColumnIndex(Contractor.PRIVACY))
                );
                log.setLogId(cursor.getInt(cursor.getColumnIndex(Contractor._ID)));
                list.add(log);

                cursor.moveToPrevious();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Fetch Comments by List of Posts
     * Filtered by category
     */
    public List<Log> fetchCommentsByPosts(List<Post> posts, int category) {

        String where = "( ";

        for(int i=0;i<posts.size();i++) {
            where += posts.get(i).getId();

            if(i != posts.size() -1)
                where += ", ";
            else
                where += " )";
        }

        List<Log> list = new ArrayList<Log>();

        // Type 1 rows are the ones this method treats as comments. A category of 2 drops the
        // category test; for ids 3, 7 and category 0 the selection is "post_id IN ( 3, 7 ) AND
        // category = 0 AND type = 1", and for category 2 it is "post_id IN ( 3, 7 ) AND type = 1".
        Cursor cursor = database.query(true, Contractor.TABLE_NAME,
                new String[]{
                        Contractor._ID,
                        Contractor.POST_ID,
                        Contractor.POST_TITLE,
                        Contractor.GRAPH_OBJECT_ID,
                        Contractor.GRAPH_OBJECT_NAME,
                        Contractor.FACEBOOK_POST_ID,
                        Contractor.ERROR,
                        Contractor.TYPE,
                        Contractor.CATEGORY,
                        Contractor.DELETED,
                        Contractor.PRIVACY,
                },
                Contractor.POST_ID + " IN " + where
                        + ((category != 2)? (" AND " + Contractor.CATEGORY + " = " + category) : "")
                        + " AND " + Contractor.TYPE + " = " + 1,
                null, null, null, null, null
        );

        //nullsafe
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToLast();
            while (!cursor.isBeforeFirst()) {

                Log log = new Log(
                        cursor.getInt(cursor.getColumnIndex(Contractor.POST_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.POST_TITLE)),
                        cursor.getString(cursor.getColumnIndex(Contractor.GRAPH_OBJECT_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.GRAPH_OBJECT_NAME)),
                        cursor.getString(cursor.getColumnIndex(Contractor.FACEBOOK_POST_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.ERROR)),
                        cursor.getInt(cursor.getColumnIndex(Contractor.TYPE)),
                        cursor.getInt(cursor.getColumnIndex(Contractor.CATEGORY)),
                        (cursor.getInt(cursor.getColumnIndex(Contractor.DELETED)) == 1),
                        cursor.getString(cursor.getColumnIndex(Contractor.PRIVACY))
                );
                // The row id is copied so that callers can pass these entries to delete(Log).
                log.setLogId(cursor.getInt(cursor.getColumnIndex(Contractor._ID)));
                list.add(log);

                cursor.moveToPrevious();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Fetch non-deleted logs of category 1 by List of Posts
     * Filtered by type
     */
    public List<GraphObject> fetchAllByPostsToGraphObjects(List<Post> posts,
                                                           int type) {

        String where = "( ";

        for(int i=0;i<posts.size();i++) {
            where += posts.get(i).getId();

            if(i != posts.size() -1)
                where += ", ";
            else
                where += " )";
        }

        List<GraphObject> list = new ArrayList<GraphObject>();

        // Category is always fixed at 1 and deleted at 0 here, while a type of 2 drops the type
        // test. For ids 3, 7 and type 0 the selection is "post_id IN ( 3, 7 ) AND category = 1 AND
        // type = 0 AND deleted = 0"; for type 2 it is "post_id IN ( 3, 7 ) AND category = 1 AND
        // deleted = 0". The type clause carries its own trailing AND so that the deleted test
        // always follows a connector.
        Cursor cursor = database.query(true, Contractor.TABLE_NAME,
                new String[]{
                        Contractor._ID,
                        Contractor.POST_ID,
                        Contractor.POST_TITLE,
                        Contractor.GRAPH_OBJECT_ID,
                        Contractor.GRAPH_OBJECT_NAME,
                        Contractor.FACEBOOK_POST_ID,
                        Contractor.ERROR,
                        Contractor.TYPE,
                        Contractor.CATEGORY,
                        Contractor.DELETED,
                        Contractor.PRIVACY,
                },
                Contractor.POST_ID + " IN " + where
                        + " AND " + Contractor.CATEGORY + " = " + 1
                        + " AND " + ((type != 2)?(Contractor.TYPE + " = " + type + " AND "):"")
                        + Contractor.DELETED + " = " + 0,
                null, null, null, null, null
        );

        //nullsafe
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToLast();
            while (!cursor.isBeforeFirst()) {

                Log log = new Log(
                        cursor.getInt(cursor.getColumnIndex(Contractor.POST_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.POST_TITLE)),
                        cursor.getString(cursor.getColumnIndex(Contractor.GRAPH_OBJECT_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.GRAPH_OBJECT_NAME)),
                        cursor.getString(cursor.getColumnIndex(Contractor.FACEBOOK_POST_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.ERROR)),
                        cursor.getInt(cursor.getColumnIndex(Contractor.TYPE)),
                        cursor.getInt(cursor.getColumnIndex(Contractor.CATEGORY)),
                        (cursor.getInt(cursor.getColumnIndex(Contractor.DELETED)) == 1),
                        cursor.getString(cursor.getColumnIndex(Contractor.PRIVACY))
                );
                log.setLogId(cursor.getInt(cursor.getColumnIndex(Contractor._ID)));
                // Each Log is added to a List of GraphObject, so the caller receives them typed as
                // GraphObject.
                list.add(log);

                cursor.moveToPrevious();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Fetch Posts by List of Posts
     * Filtered by category
     */
    public List<Log> fetchPostsByPosts(List<Post> posts, int category) {

        // Same IN-list building as the other multi-post methods; it needs at least one post to
        // close the parenthesis.
        String where = "( ";

        for(int i=0;i<posts.size();i++) {
            where += posts.get(i).getId();

            if(i != posts.size() -1)
                where += ", ";
            else
                where += " )";
        }

        List<Log> list = new ArrayList<Log>();

        // Mirrors fetchCommentsByPosts but keeps type 0 rows; for ids 3, 7 and category 1 the
        // selection is "post_id IN ( 3, 7 ) AND category = 1 AND type = 0".
        Cursor cursor = database.query(true, Contractor.TABLE_NAME,
                new String[]{
                        Contractor._ID,
                        Contractor.POST_ID,
                        Contractor.POST_TITLE,
                        Contractor.GRAPH_OBJECT_ID,
                        Contractor.GRAPH_OBJECT_NAME,
                        Contractor.FACEBOOK_POST_ID,
                        Contractor.ERROR,
                        Contractor.TYPE,
                        Contractor.CATEGORY,
                        Contractor.DELETED,
                        Contractor.PRIVACY,
                },
                Contractor.POST_ID + " IN " + where
                        + ((category != 2)? (" AND " + Contractor.CATEGORY + " = " + category) : "")
                        + " AND " + Contractor.TYPE + " = " + 0,
                null, null, null, null, null
        );

        //nullsafe
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToLast();
            while (!cursor.isBeforeFirst()) {

                Log log = new Log(
                        cursor.getInt(cursor.getColumnIndex(Contractor.POST_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.POST_TITLE)),
                        cursor.getString(cursor.getColumnIndex(Contractor.GRAPH_OBJECT_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.GRAPH_OBJECT_NAME)),
                        cursor.getString(cursor.getColumnIndex(Contractor.FACEBOOK_POST_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.ERROR)),
                        cursor.getInt(cursor.getColumnIndex(Contractor.TYPE)),
                        cursor.getInt(cursor.getColumnIndex(Contractor.CATEGORY)),
                        (cursor.getInt(cursor.getColumnIndex(Contractor.DELETED)) == 1),
                        cursor.getString(cursor.getColumnIndex(Contractor.PRIVACY))
                );
                log.setLogId(cursor.getInt(cursor.getColumnIndex(Contractor._ID)));
                list.add(log);

                cursor.moveToPrevious();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Like fetchAll(List) but with the optional category filter; category 2 returns all
     * categories, so fetchAllByPosts(posts, 2) selects the same rows as fetchAll(posts).
     */
    public List<Log> fetchAllByPosts(List<Post> posts, int category) {

        String where = "( ";

        for(int i=0;i<posts.size();i++) {
            where += posts.get(i).getId();

            if(i != posts.size() -1)
                where += ", ";
            else
                where += " )";
        }

        List<Log> list = new ArrayList<Log>();

        // For ids 3, 7 and category 0 the selection is "post_id IN ( 3, 7 ) AND category = 0"; no
        // type or deleted filter is applied.
        Cursor cursor = database.query(true, Contractor.TABLE_NAME,
                new String[]{
                        Contractor._ID,
                        Contractor.POST_ID,
                        Contractor.POST_TITLE,
                        Contractor.GRAPH_OBJECT_ID,
                        Contractor.GRAPH_OBJECT_NAME,
                        Contractor.FACEBOOK_POST_ID,
                        Contractor.ERROR,
                        Contractor.TYPE,
                        Contractor.CATEGORY,
                        Contractor.DELETED,
                        Contractor.PRIVACY,
                },
                Contractor.POST_ID + " IN " + where
                + ((category != 2)? (" AND " + Contractor.CATEGORY + " = " + category) : ""),
                null, null, null, null, null
        );

        //nullsafe
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToLast();
            while (!cursor.isBeforeFirst()) {

                Log log = new Log(
                        cursor.getInt(cursor.getColumnIndex(Contractor.POST_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.POST_TITLE)),
                        cursor.getString(cursor.getColumnIndex(Contractor.GRAPH_OBJECT_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.GRAPH_OBJECT_NAME)),
                        cursor.getString(cursor.getColumnIndex(Contractor.FACEBOOK_POST_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.ERROR)),
                        cursor.getInt(cursor.getColumnIndex(Contractor.TYPE)),
                        cursor.getInt(cursor.getColumnIndex(Contractor.CATEGORY)),
                        (cursor.getInt(cursor.getColumnIndex(Contractor.DELETED)) == 1),
                        cursor.getString(cursor.getColumnIndex(Contractor.PRIVACY))
                );
                log.setLogId(cursor.getInt(cursor.getColumnIndex(Contractor._ID)));
                list.add(log);

                cursor.moveToPrevious();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Writes one row from the Log's getters. _ID is not supplied, so SQLite assigns the next row
     * id; the Log passed in is not updated with it.
     */
    public long add(Log log) {
        ContentValues values = new ContentValues();

        values.put(Contractor.POST_ID, log.getPostId());
        values.put(Contractor.POST_TITLE, log.getPostTitle());
        values.put(Contractor.GRAPH_OBJECT_ID, log.getGraphObjectId());
        values.put(Contractor.GRAPH_OBJECT_NAME, log.getGraphObjectName());
        values.put(Contractor.FACEBOOK_POST_ID, log.getFacebookPostId());
        values.put(Contractor.ERROR, log.getError());
        values.put(Contractor.TYPE, log.getType());
        values.put(Contractor.CATEGORY, log.getCategory());
        // Stored as an integer because the column is INTEGER; the fetch methods turn 1 back into
        // true.
        values.put(Contractor.DELETED, log.isDeleted()?1:0);
        values.put(Contractor.PRIVACY, log.getPrivacy());

        // Returns the new row id, or -1 if SQLiteDatabase.insert fails.
        return database.insert(Contractor.TABLE_NAME, null, values);
    }

    /**
     * Matches facebook_post_id with LIKE, so any % or _ in id act as wildcards and plain letters
     * match without regard to ASCII case. The value goes in as a bound argument. Returns true when
     * at least one row was removed.
     */
    public boolean delete(String id) {
        return database.delete(Contractor.TABLE_NAME, Contractor.FACEBOOK_POST_ID + " LIKE ?",
                new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Deletes by the row id that the fetch methods copied into the Log; a Log built by hand and
     * never fetched carries whatever id it was given, so it may match no row.
     */
    public boolean delete(Log log) {
        return database.delete(Contractor.TABLE_NAME, Contractor._ID + "=" + log.getLogId(), null) > 0;
    }

    /**
     * Removes every log row of one post, whatever its type or category.
     */
    public boolean delete(int postId) {
        return database.delete(Contractor.TABLE_NAME, Contractor.POST_ID + "=" + postId, null) > 0;
    }

    /**
     * Unlike the boolean delete methods, this returns the number of rows removed, which is 0 when
     * none match. The posts list must be non-empty for the IN list to close.
     */
    public int deleteByPosts(List<Post> posts) {
        String where = "( ";

        for(int i=0;i<posts.size();i++) {
            where += posts.get(i).getId();

            if(i != posts.size() -1)
                where += ", ";
            else
                where += " )";
        }

        return database.delete(Contractor.TABLE_NAME, Contractor.POST_ID + " IN " + where, null);
    }

    /**
     * categoryGlobal filters the type column and subCategoryGlobal filters the category column,
     * and 2 turns either filter off. For postId 5, categoryGlobal 1 and subCategoryGlobal 2 the
     * clause is "post_id=5 AND type = 1"; with both set to 2 it deletes every row of post 5, like
     * delete(int).
     */
    public boolean delete(int postId, int categoryGlobal, int subCategoryGlobal) {
        return database.delete(Contractor.TABLE_NAME, Contractor.POST_ID + "=" + postId
                + ((categoryGlobal != 2)? (" AND " + Contractor.TYPE + " = " + categoryGlobal) : "")
                + ((subCategoryGlobal != 2)? (" AND " + Contractor.CATEGORY + " = " + subCategoryGlobal) : ""),
                null) > 0;
    }

    /**
     * Single-post form of fetchCommentsByPosts: type is fixed at 1 and category 2 means any
     * category; for postId 5 and category 0 the clause is "post_id=5 AND category = 0 AND type =
     * 1".
     */
    public List<Log> fetchComments(int postId, int category) {
        List<Log> list = new ArrayList<Log>();

        Cursor cursor = database.query(true, Contractor.TABLE_NAME,
                new String[]{
                        Contractor._ID,
                        Contractor.POST_ID,
                        Contractor.POST_TITLE,
                        Contractor.GRAPH_OBJECT_ID,
                        Contractor.GRAPH_OBJECT_NAME,
                        Contractor.FACEBOOK_POST_ID,
                        Contractor.ERROR,
                        Contractor.TYPE,
                        Contractor.CATEGORY,
                        Contractor.DELETED,
                        Contractor.PRIVACY,
                },
                Contractor.POST_ID + "=" + postId
                + ((category != 2)? (" AND " + Contractor.CATEGORY + " = " + category) : "")
                + " AND " + Contractor.TYPE + " = " + 1,
                null, null, null, null, null
        );

        //nullsafe
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToLast();
            while (!cursor.isBeforeFirst()) {

                Log log = new Log(
                        cursor.getInt(cursor.getColumnIndex(Contractor.POST_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.POST_TITLE)),
                        cursor.getString(cursor.getColumnIndex(Contractor.GRAPH_OBJECT_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.GRAPH_OBJECT_NAME)),
                        cursor.getString(cursor.getColumnIndex(Contractor.FACEBOOK_POST_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.ERROR)),
                        cursor.getInt(cursor.getColumnIndex(Contractor.TYPE)),
                        cursor.getInt(cursor.getColumnIndex(Contractor.CATEGORY)),
                        (cursor.getInt(cursor.getColumnIndex(Contractor.DELETED)) == 1),
                        cursor.getString(cursor.getColumnIndex(Contractor.PRIVACY))
                );
                log.setLogId(cursor.getInt(cursor.getColumnIndex(Contractor._ID)));
                list.add(log);

                cursor.moveToPrevious();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Single-post form of fetchPostsByPosts, fixed at type 0; for postId 5 and category 2 the
     * clause is just "post_id=5 AND type = 0".
     */
    public List<Log> fetchPosts(int postId, int category) {
        List<Log> list = new ArrayList<Log>();

        Cursor cursor = database.query(true, Contractor.TABLE_NAME,
                new String[]{
                        Contractor._ID,
                        Contractor.POST_ID,
                        Contractor.POST_TITLE,
                        Contractor.GRAPH_OBJECT_ID,
                        Contractor.GRAPH_OBJECT_NAME,
                        Contractor.FACEBOOK_POST_ID,
                        Contractor.ERROR,
                        Contractor.TYPE,
                        Contractor.CATEGORY,
                        Contractor.DELETED,
                        Contractor.PRIVACY,
                },
                Contractor.POST_ID + "=" + postId
                        + ((category != 2)? (" AND " + Contractor.CATEGORY + " = " + category) : "")
                        + " AND " + Contractor.TYPE + " = " + 0,
                null, null, null, null, null
        );

        //nullsafe
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToLast();
            while (!cursor.isBeforeFirst()) {

                Log log = new Log(
                        cursor.getInt(cursor.getColumnIndex(Contractor.POST_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.POST_TITLE)),
                        cursor.getString(cursor.getColumnIndex(Contractor.GRAPH_OBJECT_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.GRAPH_OBJECT_NAME)),
                        cursor.getString(cursor.getColumnIndex(Contractor.FACEBOOK_POST_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.ERROR)),
                        cursor.getInt(cursor.getColumnIndex(Contractor.TYPE)),
                        cursor.getInt(cursor.getColumnIndex(Contractor.CATEGORY)),
                        (cursor.getInt(cursor.getColumnIndex(Contractor.DELETED)) == 1),
                        cursor.getString(cursor.getColumnIndex(Contractor.PRIVACY))
                );
                log.setLogId(cursor.getInt(cursor.getColumnIndex(Contractor._ID)));
                list.add(log);

                cursor.moveToPrevious();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Filters by post and, unless category is 2, by category, with no type filter; fetchAll(5, 2)
     * returns the same rows as fetchAll(5).
     */
    public List<Log> fetchAll(int postId, int category) {
        List<Log> list = new ArrayList<Log>();

        Cursor cursor = database.query(true, Contractor.TABLE_NAME,
                new String[]{
                        Contractor._ID,
                        Contractor.POST_ID,
                        Contractor.POST_TITLE,
                        Contractor.GRAPH_OBJECT_ID,
                        Contractor.GRAPH_OBJECT_NAME,
                        Contractor.FACEBOOK_POST_ID,
                        Contractor.ERROR,
                        Contractor.TYPE,
                        Contractor.CATEGORY,
                        Contractor.DELETED,
                        Contractor.PRIVACY,
                },
                Contractor.POST_ID + "=" + postId
                        + ((category !=2)? (" AND " + Contractor.CATEGORY + " = " + category) : ""),
                null, null, null, null, null
        );

        //nullsafe
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToLast();
            while (!cursor.isBeforeFirst()) {

                Log log = new Log(
                        cursor.getInt(cursor.getColumnIndex(Contractor.POST_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.POST_TITLE)),
                        cursor.getString(cursor.getColumnIndex(Contractor.GRAPH_OBJECT_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.GRAPH_OBJECT_NAME)),
                        cursor.getString(cursor.getColumnIndex(Contractor.FACEBOOK_POST_ID)),
                        cursor.getString(cursor.getColumnIndex(Contractor.ERROR)),
                        cursor.getInt(cursor.getColumnIndex(Contractor.TYPE)),
                        cursor.getInt(cursor.getColumnIndex(Contractor.CATEGORY)),
                        (cursor.getInt(cursor.getColumnIndex(Contractor.DELETED)) == 1),
                        cursor.getString(cursor.getColumnIndex(Contractor.PRIVACY))
                );
                log.setLogId(cursor.getInt(cursor.getColumnIndex(Contractor._ID)));
                list.add(log);

                cursor.moveToPrevious();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Sets only the deleted column, to 1 or 0, on every row whose facebook_post_id matches id
     * under LIKE, so several rows can change at once. Returns true when at least one row was
     * updated.
     */
    public boolean update(String id, boolean deleted) {
        ContentValues values = new ContentValues();
        values.put(Contractor.DELETED, deleted?1:0);

        return database.update(Contractor.TABLE_NAME, values, Contractor.FACEBOOK_POST_ID +
                " LIKE ?", new String[]{String.valueOf(id)}) > 0;
    }


    /**
     * Inner class, so its callbacks can use the outer SQL_CREATE and SQL_DELETE strings.
     */
    public class DbHelper extends SQLiteOpenHelper
    {
        // if you change the database schema, you must increment the database version
        public static final int DATABASE_VERSION = 11;
        /**
         * File name SQLite uses inside the app's database directory; changing it starts a new,
         * empty database.
         */
        public static final String DATABASE_NAME = "logs.db";

        public DbHelper(Context context)
        {
            // A null CursorFactory uses the default cursors; the version constant decides when
            // onUpgrade runs.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Called only when the database file does not exist yet, so it creates the single logs
            // table.
            db.execSQL(SQL_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Upgrading drops the table and rebuilds it empty, so every stored log is lost when
            // DATABASE_VERSION is raised.
            db.execSQL(SQL_DELETE);
            onCreate(db);
        }
    }

    /**
     * _ID as INTEGER PRIMARY KEY aliases SQLite's rowid, which is why add() can leave it out and
     * still get a unique id. Columns here must match the ones read in every fetch method, since
     * getColumnIndex returns -1 for a missing name.
     */
    private static final String SQL_CREATE =
            "CREATE TABLE " + Contractor.TABLE_NAME + " (" +
                    Contractor._ID + " INTEGER PRIMARY KEY," +
                    Contractor.POST_ID + " INTEGER," +
                    Contractor.POST_TITLE + " TEXT," +
                    Contractor.GRAPH_OBJECT_ID + " TEXT," +
                    Contractor.GRAPH_OBJECT_NAME + " TEXT," +
                    Contractor.FACEBOOK_POST_ID + " TEXT," +
                    Contractor.ERROR + " TEXT," +
                    Contractor.TYPE + " INTEGER," +
                    Contractor.CATEGORY + " INTEGER," +
                    Contractor.DELETED + " INTEGER," +
                    Contractor.PRIVACY + " TEXT " +
                    ")";

    /**
     * IF EXISTS lets onUpgrade and drop() run even when the table is already gone.
     */
    private static final String SQL_DELETE =
            "DROP TABLE IF EXISTS " + Contractor.TABLE_NAME;


    /**
     * Holds the table and column names used by every query; _ID comes from BaseColumns and is
     * "_id".
     */
    private static abstract class Contractor implements BaseColumns
    {
        /**
         * Table name shared by SQL_CREATE, SQL_DELETE and every query, insert, update and delete.
         */
        static final String TABLE_NAME = "logs";
        static final String POST_ID = "post_id";
        static final String POST_TITLE = "post_title";
        static final String GRAPH_OBJECT_ID = "graph_object_id";
        static final String GRAPH_OBJECT_NAME = "graph_object_name";
        /**
         * Text column that delete(String) and update(String, boolean) match with LIKE.
         */
        static final String FACEBOOK_POST_ID = "facebook_post_id";
        static final String ERROR = "error";
        static final String TYPE = "type";
        static final String CATEGORY = "category";
        static final String DELETED = "deleted";
        static final String PRIVACY = "privacy";
    }
}
