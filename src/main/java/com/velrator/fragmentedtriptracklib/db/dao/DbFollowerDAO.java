/*
 * Stores follower email entries in a SQLite table reached through TripTrackApp.getDatabase(), with
 * static methods to read rows by id, by partial email, or all in stored order, and to insert,
 * update and delete them. Rows become DbFollower objects through extract, and DbFollower objects
 * become rows through convertToContentValues; both depend on the column order in ALL_COLUMN.
 * persistAll numbers a list of Follower objects in sequence and writes each through
 * insertOrUpdate.
 */
package com.velrator.fragmentedtriptracklib.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.follower.DbFollower;
import com.velrator.fragmentedtriptracklib.follower.Follower;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DbFollowerDAO implements BaseColumns {

    // *******************
    // ** Static Constants
    // *******************
    public static final String TABLE_NAME = "dbFollowers";
    public static final String COLUMN_EMAIL = "email";
    public static final String COLUMN_USAGE = "usage";
    public static final String COLUMN_ORDER = "follower_order";

    /**
     * extract reads columns by position, so this order must match the order of the getter calls in
     * extract.
     */
    private static final String[] ALL_COLUMN = {_ID, COLUMN_EMAIL, COLUMN_USAGE, COLUMN_ORDER};

    /**
     * _ID as INTEGER PRIMARY KEY makes SQLite assign a new id to any row inserted without one,
     * which insertOrUpdate relies on.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
            TABLE_NAME + " ( " +
            _ID + " INTEGER PRIMARY KEY, " +
            COLUMN_EMAIL + " TEXT, " +
            COLUMN_USAGE + " INTEGER, " +
            COLUMN_ORDER + " INTEGER )";

    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + "; ";

    public static void init() {
        // Don't remove this ever
    }


    /**
     * Ids of zero or below return null without querying; otherwise the first matching row is
     * returned.
     */
    public static DbFollower getById(int id) {
        DbFollower dbFollower = null;
        if (id > 0) {
            String whereClause = _ID + "=?";
            String[] whereArgs = { String.valueOf(id) };
            Cursor cursor = TripTrackApp.getDatabase().query(TABLE_NAME, ALL_COLUMN, whereClause, whereArgs, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    dbFollower = extract(cursor);
                }
                cursor.close();
            }
        }
        return dbFollower;
    }

    public static DbFollower getByEmail(String email) {
        DbFollower dbFollower = null;
        if (email != null) {
            // The % on both sides makes this a substring match: a search for "abc" matches any
            // stored email that contains abc. The search text is lowercased with the US locale,
            // and only the first matching row is returned.
            String whereClause = COLUMN_EMAIL + " LIKE ?";
            String[] whereArgs = { "%" + email.toLowerCase(Locale.US) + "%" };
            Cursor cursor = TripTrackApp.getDatabase().query(TABLE_NAME, ALL_COLUMN, whereClause, whereArgs, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    dbFollower = extract(cursor);
                }
                cursor.close();
            }
        }
        return dbFollower;
    }

    public static ArrayList<DbFollower> getAll() {
        ArrayList<DbFollower> dbFollowers = new ArrayList<>();
        // Sorted ascending by the order column, so rows come back in the sequence persistAll gave
        // them.
        Cursor cursor = TripTrackApp.getDatabase().query(TABLE_NAME, ALL_COLUMN, null, null, null, null, COLUMN_ORDER );
        if (cursor != null) {
            while (cursor.moveToNext()) {
                dbFollowers.add(extract(cursor));
            }
            cursor.close();
        }
        return dbFollowers;
    }

    private static ContentValues convertToContentValues(DbFollower dbFollower) {
        ContentValues values = new ContentValues();
        values.put(_ID, dbFollower.getId());
        values.put(COLUMN_EMAIL, dbFollower.getEmail());
        values.put(COLUMN_USAGE, dbFollower.getUsage());
        values.put(COLUMN_ORDER, dbFollower.getOrder());
        return values;
    }

    private static DbFollower extract(Cursor cursor) {
        // Walks columns 0 to 3 in ALL_COLUMN order: id, email, usage, order.
        int columnIndex = 0;
        DbFollower dbFollower = new DbFollower();
        dbFollower.setId(cursor.getInt(columnIndex++));
        dbFollower.setEmail(cursor.getString(columnIndex++));
        dbFollower.setUsage(cursor.getInt(columnIndex++));
        dbFollower.setOrder(cursor.getInt(columnIndex++));
        return dbFollower;
    }

    /**
     * Copies the list into an array for the varargs overload; an empty list writes nothing.
     */
    public static void insertOrUpdate(List<DbFollower> dbFollowerList) {
        if (dbFollowerList != null) {
            DbFollower[] array = new DbFollower[dbFollowerList.size()];
            array = dbFollowerList.toArray(array);
            insertOrUpdate(array);
        }
    }

    /**
     * synchronized on the class, so concurrent calls to this method run one after another.
     */
    public synchronized static void insertOrUpdate(DbFollower... dbFollowerArray) {
        if (dbFollowerArray != null) {
            SQLiteDatabase db = TripTrackApp.getDatabase();
            StringBuilder whereCondition = new StringBuilder();
            for (DbFollower dbFollower : dbFollowerArray) {
                ContentValues values = convertToContentValues(dbFollower);
                whereCondition.setLength(0);
                whereCondition.append(_ID).append(" = ").append(dbFollower.getId());
                Cursor cursor = db.query(TABLE_NAME, new String[] { _ID }, whereCondition.toString(), null, null, null, null);
                // When a row with this id exists it is updated in place. Otherwise _ID is dropped
                // and SQLite assigns a new id. For example, id 5 present updates row 5, and id 5
                // absent inserts a row under a fresh id. The object's own id is not changed.
                if (cursor != null && cursor.moveToFirst()) {
                    db.update(TABLE_NAME, values, whereCondition.toString(), null);
                } else {
                    values.remove(_ID);
                    db.insert(TABLE_NAME, null, values);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public static void delete(DbFollower dbFollower) {
        delete(dbFollower.getId());
    }

    /**
     * Deleting an id that has no row changes nothing.
     */
    public static void delete(int dbFollowerId) {
        SQLiteDatabase db = TripTrackApp.getDatabase();
        String whereClause = _ID + "=?";
        String[] whereArgs = { String.valueOf(dbFollowerId) };
        db.delete(TABLE_NAME, whereClause, whereArgs);
    }

    public static void deleteAll() {
        SQLiteDatabase db = TripTrackApp.getDatabase();
        db.delete(TABLE_NAME, null, null);
    }

    /**
     * A null or empty list does nothing. Otherwise the followers are numbered from 0 in list
     * order, so three followers get 0, 1 and 2, each with 1 as the third constructor argument, and
     * each is written through insertOrUpdate.
     */
    public static void persistAll(ArrayList<Follower> followerArrayList) {
        if (followerArrayList != null && followerArrayList.size() > 0) {
            int order = 0;
            for (Follower follower : followerArrayList) {
                DbFollower dbFollower = new DbFollower(follower.getEmailAddress(), order++, 1);
                DbFollowerDAO.insertOrUpdate(dbFollower);
            }
        }
    }
}
