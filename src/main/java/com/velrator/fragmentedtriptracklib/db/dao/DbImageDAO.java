/*
 * Keeps a SQLite table that maps an image key, stored in the url column, to a local file path and
 * a type string, and decodes the file at that path into a Bitmap on request. Rows become DbImage
 * objects through extract, and DbImage objects become rows through convertToContentValues, both
 * following ALL_COLUMN order. insertOrUpdate updates a row by id or inserts it under a new id.
 * getBitmapFromKey deletes the entry when its file cannot be decoded, so a later lookup for that
 * key misses instead of failing again.
 */
package com.velrator.fragmentedtriptracklib.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.BaseColumns;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.images.DbImage;

import java.util.ArrayList;
import java.util.List;

public class DbImageDAO implements BaseColumns {
    // *******************
    // ** Static Constants
    // *******************
    public static final String TABLE_NAME = "dbImages";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_TYPE = "follower_order";

    /**
     * extract reads columns by position, so this order must match the order of the setter calls in
     * extract.
     */
    private static final String[] ALL_COLUMN = {_ID, COLUMN_URL, COLUMN_PATH, COLUMN_TYPE};

    /**
     * _ID as INTEGER PRIMARY KEY lets SQLite assign the id when insertOrUpdate inserts a row
     * without one.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
            TABLE_NAME + " ( " +
            _ID + " INTEGER PRIMARY KEY, " +
            COLUMN_URL + " TEXT, " +
            COLUMN_PATH + " TEXT, " +
            COLUMN_TYPE + " TEXT )";

    public static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + "; ";

    public static void init() {
        // Don't remove this ever
    }



    /**
     * Ids of zero or below return null without querying; otherwise the first matching row is
     * returned.
     */
    public static DbImage getById(int id) {
        DbImage dbImage = null;
        if (id > 0) {
            String whereClause = _ID + "=?";
            String[] whereArgs = { String.valueOf(id) };
            Cursor cursor = TripTrackApp.getDatabase().query(TABLE_NAME, ALL_COLUMN, whereClause, whereArgs, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    dbImage = extract(cursor);
                }
                cursor.close();
            }
        }
        return dbImage;
    }

    /**
     * Returns null when the key has no row, when the row has no path, or when the file cannot be
     * decoded.
     */
    public static Bitmap getBitmapFromKey(String key) {
        Bitmap bitmap = null;
        DbImage dbImage = getByKey(key);
        if (dbImage != null && dbImage.getPath() != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Asks for full 32-bit color, four bytes per pixel, when decoding.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile(dbImage.getPath(), options);
            // decodeFile returns null when the file is missing or unreadable as an image, so the
            // stale row is removed.
            if (bitmap == null)
                delete(dbImage);
        }
        return bitmap;
    }

    public static DbImage getByKey(String key) {
        DbImage dbImage = null;
        if (key != null) {
            // An exact match on the url column, unlike the substring search in DbFollowerDAO; only
            // the first matching row is used.
            String whereClause = COLUMN_URL + " =?";
            String[] whereArgs = { key };
            Cursor cursor = TripTrackApp.getDatabase().query(TABLE_NAME, ALL_COLUMN, whereClause, whereArgs, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    dbImage = extract(cursor);
                }
                cursor.close();
            }
        }
        return dbImage;
    }

    public static ArrayList<DbImage> getAll() {
        ArrayList<DbImage> dbImages = new ArrayList<DbImage>();
        // No sort order is given, so rows come back in whatever order SQLite returns them.
        Cursor cursor = TripTrackApp.getDatabase().query(TABLE_NAME, ALL_COLUMN, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                dbImages.add(extract(cursor));
            }
            cursor.close();
        }
        return dbImages;
    }

    private static ContentValues convertToContentValues(DbImage dbImage) {
        ContentValues values = new ContentValues();
        values.put(_ID, dbImage.getId());
        values.put(COLUMN_URL, dbImage.getKey());
        values.put(COLUMN_PATH, dbImage.getPath());
        values.put(COLUMN_TYPE, dbImage.getType());
        return values;
    }

    private static DbImage extract(Cursor cursor) {
        // Walks columns 0 to 3 in ALL_COLUMN order: id, key, path, type.
        int columnIndex = 0;
        DbImage dbImage = new DbImage();
        dbImage.setId(cursor.getInt(columnIndex++));
        dbImage.setKey(cursor.getString(columnIndex++));
        dbImage.setPath(cursor.getString(columnIndex++));
        dbImage.setType(cursor.getString(columnIndex++));
        return dbImage;
    }

    /**
     * Copies the list into an array for the varargs overload; an empty list writes nothing.
     */
    public static void insertOrUpdate(List<DbImage> dbImageList) {
        if (dbImageList != null) {
            DbImage[] array = new DbImage[dbImageList.size()];
            array = dbImageList.toArray(array);
            insertOrUpdate(array);
        }
    }

    /**
     * synchronized on the class, so concurrent writers through this method run one after another.
     */
    public synchronized static void insertOrUpdate(DbImage... dbImageArray) {
        if (dbImageArray != null) {
            SQLiteDatabase db = TripTrackApp.getDatabase();
            StringBuilder whereCondition = new StringBuilder();
            for (DbImage dbImage : dbImageArray) {
                ContentValues values = convertToContentValues(dbImage);
                whereCondition.setLength(0);
                whereCondition.append(_ID).append(" = ").append(dbImage.getId());
                Cursor cursor = db.query(TABLE_NAME, new String[] { _ID }, whereCondition.toString(), null, null, null, null);
                // When a row with this id exists it is updated; otherwise _ID is dropped so SQLite
                // assigns a new id. The DbImage keeps its old id value either way.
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

    public static void delete(DbImage dbImage) {
        delete(dbImage.getId());
    }

    /**
     * Deleting an id that has no row changes nothing.
     */
    public static void delete(int dbImageId) {
        SQLiteDatabase db = TripTrackApp.getDatabase();
        String whereClause = _ID + "=?";
        String[] whereArgs = { String.valueOf(dbImageId) };
        db.delete(TABLE_NAME, whereClause, whereArgs);
    }

    /**
     * Only table rows are removed here; the files at the stored paths are left on disk.
     */
    public static void deleteAll() {
        SQLiteDatabase db = TripTrackApp.getDatabase();
        db.delete(TABLE_NAME, null, null);
    }
}
