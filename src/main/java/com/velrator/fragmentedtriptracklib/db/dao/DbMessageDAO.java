/*
 * Stores predefined and user messages in one SQLite table, reached through
 * TripTrackApp.getDatabase(), and maps each row to a DbMessage and back. Reads query ALL_COLUMN,
 * then extract builds each object from the row by column position. Writes go through
 * convertToContentValues and insertOrUpdate, which overwrites the row whose _ID exists and
 * otherwise inserts a row with an id chosen by SQLite. init seeds the predefined entries only when
 * the table is empty, and lookForMatches searches only the rows that are not predefined.
 */
package com.velrator.fragmentedtriptracklib.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.msg.DbMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * All members are static and share the one database handle from TripTrackApp, so callers use the
 * class without creating an instance.
 */
public class DbMessageDAO implements BaseColumns {

    public static final String TABLE_NAME = "dbMessages";
    public static final String COLUMN_TEXT = "message";
    public static final String COLUMN_IS_PREDEFINED = "is_predefined";
    public static final String COLUMN_USAGE = "usage";
    public static final String COLUMN_ORDER = "msg_order";

    /**
     * _ID is an INTEGER PRIMARY KEY, so SQLite assigns a new id whenever an insert leaves it out,
     * and insertOrUpdate relies on this for new rows.
     */
    public static final String SQL_CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( " +
                    _ID + " INTEGER PRIMARY KEY, " +
                    COLUMN_IS_PREDEFINED + " INTEGER, " +
                    COLUMN_TEXT + " TEXT, " +
                    COLUMN_USAGE + " INTEGER, " +
                    COLUMN_ORDER + " INTEGER " +
                    ")";

    public static final String SQL_DELETE_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_NAME + "; ";

    // Complete column list
    private static final String[] ALL_COLUMN = {
            _ID,
            COLUMN_IS_PREDEFINED,
            COLUMN_TEXT,
            COLUMN_USAGE,
            COLUMN_ORDER
    };

    /**
     * Returns null without querying when id is zero or negative, and also returns null when no row
     * has that id; otherwise it returns the first matching row.
     */
    public static DbMessage getById(int id) {
        DbMessage result = null;
        if (id > 0) {
            final String where = _ID + "=?";
            final String[] whereArgs = {String.valueOf(id)};
            Cursor cursor = TripTrackApp.getDatabase().query(TABLE_NAME, ALL_COLUMN, where, whereArgs, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = extract(cursor);
                }
                cursor.close();
            }
        }
        return result;
    }

    public static ArrayList<DbMessage> getAll() {
        ArrayList<DbMessage> result = new ArrayList<>();
        Cursor cursor = TripTrackApp.getDatabase()
                .query(TABLE_NAME,ALL_COLUMN,
                        null,null,null,null,COLUMN_ORDER);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(extract(cursor));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Counts rows by stepping through a full query over every column rather than asking SQLite for
     * a count; an empty table or a null cursor gives 0.
     */
    public static int getNb() {
        int result = 0;
        Cursor cursor = TripTrackApp.getDatabase()
                .query(TABLE_NAME,ALL_COLUMN,
                        null,null,null,null,COLUMN_ORDER);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result++;
            }
            cursor.close();
        }
        return result;
    }

    private static ContentValues convertToContentValues(DbMessage dbm) {
        ContentValues cv = new ContentValues();

        cv.put(_ID, dbm.getId());
        cv.put(COLUMN_IS_PREDEFINED, dbm.isPredefined() ? 1 : 0);
        cv.put(COLUMN_TEXT, dbm.getText());
        cv.put(COLUMN_USAGE, dbm.getUsage());
        cv.put(COLUMN_ORDER, dbm.getOrder());

        return cv;
    }

    /**
     * Reads columns by position 0 to 4, so the order of these setter calls must match ALL_COLUMN,
     * and the cursor must come from a query over ALL_COLUMN. Any nonzero is_predefined value
     * becomes true.
     */
    private static DbMessage extract(Cursor cursor) {
        DbMessage result = new DbMessage();
        int i = 0;
        result.setId(cursor.getInt(i++));
        result.setPredefined(cursor.getInt(i++) != 0);
        result.setText(cursor.getString(i++));
        result.setUsage(cursor.getInt(i++));
        result.setOrder(cursor.getInt(i++));
        return result;
    }

    public static void insertOrUpdate(List<DbMessage> dbMessageList) {
        if (dbMessageList != null) {
            DbMessage[] dbMessageArray = new DbMessage[dbMessageList.size()];
            dbMessageArray = dbMessageList.toArray(dbMessageArray);
            insertOrUpdate(dbMessageArray);
        }
    }

    /**
     * Synchronized on the class, so concurrent calls to either overload write one after another.
     * Each message is looked up by id: an existing row is overwritten with all columns, and
     * otherwise _ID is removed so SQLite picks the id. For example, a message with id 5 when row 5
     * is absent lands under a new id, not 5. Rows are written one at a time, without a
     * transaction.
     */
    public static synchronized void insertOrUpdate(DbMessage... dbMsgArray) {
        if (dbMsgArray != null) {
            SQLiteDatabase db = TripTrackApp.getDatabase();
            Cursor cursor;
            ContentValues cv;
            StringBuilder where = new StringBuilder();
            for (DbMessage dbm : dbMsgArray) {
                cv = convertToContentValues(dbm);

                where.setLength(0);
                where.append(_ID).append(" = ").append(dbm.getId());

                cursor = db.query(TABLE_NAME, new String[]{_ID}, where.toString(), null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    db.update(TABLE_NAME, cv, where.toString(), null);
                } else {
                    cv.remove(_ID);
                    db.insert(TABLE_NAME, null, cv);
                }

                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public static void delete(DbMessage dbm) {
        DbMessageDAO.delete(dbm.getId());
    }

    public static void delete(int dbMsgId) {
        final SQLiteDatabase db = TripTrackApp.getDatabase();
        final String where = DbMessageDAO._ID + "=?";
        final String[] whereArgs = {String.valueOf(dbMsgId)};
        db.delete(DbMessageDAO.TABLE_NAME, where, whereArgs);
    }

    /**
     * Seeds only when getAll returns nothing, so calling it on every start adds the predefined
     * entries just once. The counter i runs from 1 to 8, one value per entry in predef order.
     */
    public static void init() {
        ArrayList<DbMessage> all = getAll();
        if (all == null || all.size() == 0) {
            ArrayList<DbMessage> al = new ArrayList<DbMessage>();
            int i = 1;
            for (String s : DbMessageDAO.predef) {
                al.add(new DbMessage(true, s, i++, 1));
            }
            DbMessageDAO.insertOrUpdate(al);
        }
    }

    public static void deleteAll() {
        TripTrackApp.getDatabase().delete(DbMessageDAO.TABLE_NAME,null,null);
    }

    /**
     * init stores each string as the text of a predefined row, and its position in this array sets
     * the counter value passed with it.
     */
    private static String[] predef = {
            "msg_on_my_way",
            "msg_all_fine" ,
            "msg_refuel" ,
            "msg_coffee" ,
            "msg_traffic_jam" ,
            "msg_will_be_there_soon" ,
            "msg_lost" ,
            "msg_bad_weather" };

    /**
     * Unions the matches for every word, so a message that matches two words appears once, and the
     * TreeSet keeps the result sorted; an empty wordSet gives an empty set.
     */
    public static Set<String> lookForAllMatches(Set<String> wordSet)
    {
        Set<String> results =  new TreeSet<>();
        for(String w:wordSet) {
            results.addAll(lookForMatches(w));
        }
        return results;
    }

    /**
     * Matches only rows with is_predefined = 0 whose text contains word anywhere. SQLite LIKE
     * ignores ASCII case by default, and any % or _ inside word acts as a wildcard. No match or a
     * null cursor gives an empty set.
     */
    public static Set<String> lookForMatches(String word)
    {
        Set<String> results =  new TreeSet<>();
        final String where = COLUMN_IS_PREDEFINED+"=? AND "+COLUMN_TEXT+" LIKE ?";
        final String[] whereArgs = {"0","%"+word+"%"};
        Cursor cursor = TripTrackApp.getDatabase().query(TABLE_NAME, ALL_COLUMN, where, whereArgs, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    DbMessage dbm = extract(cursor);
                    // The TreeSet drops duplicate texts, so two rows that yield the same text add
                    // a single entry.
                    String text = dbm.getMessage(null);
                    results.add(text);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return results;
    }
}
