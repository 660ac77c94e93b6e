package com.velrator.fragmentedtriptracklib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrator.fragmentedtriptracklib.db.dao.DbFollowerDAO;
import com.velrator.fragmentedtriptracklib.db.dao.DbImageDAO;
import com.velrator.fragmentedtriptracklib.db.dao.DbMessageDAO;
import com.velrator.fragmentedtriptracklib.db.dao.DbTripDAO;

/**
 * Single helper for the local database. Each DAO owns its table's SQL; this class only runs it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "triptrack.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DbFollowerDAO.SQL_CREATE_TABLE);
        db.execSQL(DbImageDAO.SQL_CREATE_TABLE);
        db.execSQL(DbMessageDAO.SQL_CREATE_TABLE);
        db.execSQL(DbTripDAO.SQL_CREATE_TABLE);
    }

    /**
     * Drops every table and creates them again: the local tables are a cache of server data.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DbFollowerDAO.SQL_DELETE_TABLE);
        db.execSQL(DbImageDAO.SQL_DELETE_TABLE);
        db.execSQL(DbMessageDAO.SQL_DELETE_TABLE);
        db.execSQL(DbTripDAO.SQL_DELETE_TABLE);
        onCreate(db);
    }

    /**
     * Runs after TripTrackApp has stored the opened database, which the DAOs read back.
     */
    public void init() {
        DbFollowerDAO.init();
        DbImageDAO.init();
        DbMessageDAO.init();
        DbTripDAO.init();
    }
}
