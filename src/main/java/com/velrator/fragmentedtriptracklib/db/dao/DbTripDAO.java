/*
 * Keeps a local SQLite table of trip summaries, one row per DbTrip, for listing, filtering and
 * sorting trips. syncDbWith rebuilds the table by emptying it and inserting one row per
 * ClientTripData through insertOrUpdate, which relies on convertToContentValues. Every read
 * queries ALL_COLUMN and turns each row into a DbTrip with extract, which reads columns by
 * position. getAllByStringAndDate builds a WHERE clause from whichever filters are set and an
 * ORDER BY from the sort type. Rows are found either by _ID or by the tripId column, and tripId
 * carries no unique constraint.
 */
package com.velrator.fragmentedtriptracklib.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.fragments.TripTextListFragment;
import com.velrator.fragmentedtriptracklib.trip.ClientTripData;
import com.velrator.fragmentedtriptracklib.trip.DbTrip;
import com.velrator.fragmentedtriptracklib.trip.PredefCategory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

/**
 * Persistence access for DbTrip class
 */
public class DbTripDAO implements BaseColumns {

    public static final String TABLE_NAME = "dbTrips";
    public static final String COLUMN_TRIPID = "tripId";
    public static final String COLUMN_NAME = "tripName";
    public static final String COLUMN_ADDR_FROM = "addrFrom";
    public static final String COLUMN_ADDR_TO = "addrTo";
    public static final String COLUMN_TRIP_TIME = "tripDate";
    public static final String COLUMN_DISTANCE = "tripDistance";
    public static final String COLUMN_AV_SPEED =  "tripAvSpeed";
    public static final String COLUMN_CATEGORY = "category";
    public static final String COLUMN_WEEK_DAY = "dayOfWeek";
    public static final String COLUMN_NB_IMAGES = "nbImages";
    public static final String COLUMN_DURATION = "duration";

    /**
     * Only _ID is a key, so several rows may share one tripId. In that case getByTripId returns
     * whichever row SQLite yields first, and deleteFromTripId removes them all.
     */
    public static final String SQL_CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( " +
                    _ID + " INTEGER PRIMARY KEY, " +
                    COLUMN_TRIPID + " INTEGER, " +
                    COLUMN_NAME + " TEXT, " +
                    COLUMN_ADDR_FROM + " TEXT, " +
                    COLUMN_ADDR_TO + " TEXT, " +
                    COLUMN_TRIP_TIME + " INTEGER, " +
                    COLUMN_DISTANCE + " REAL, " +
                    COLUMN_AV_SPEED + "\tREAL," +
                    COLUMN_CATEGORY + " TEXT," +
                    COLUMN_WEEK_DAY + " INTEGER," +
                    COLUMN_NB_IMAGES + " INTEGER," +
                    COLUMN_DURATION + " INTEGER)";

    public static final String SQL_DELETE_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_NAME + "; " ;

    /**
     * ALL adds no clause. WITH_IMAGES keeps rows whose nbImages is above 0, and WITHOUT_IMAGES
     * keeps rows whose nbImages is exactly 0.
     */
    public enum ImageFiltering { ALL, WITH_IMAGES, WITHOUT_IMAGES }

    // Complete column list
    private static final String[] ALL_COLUMN = {
            _ID,
            COLUMN_TRIPID,
            COLUMN_NAME,
            COLUMN_ADDR_FROM,
            COLUMN_ADDR_TO,
            COLUMN_TRIP_TIME,
            COLUMN_DISTANCE,
            COLUMN_AV_SPEED,
            COLUMN_CATEGORY,
            COLUMN_WEEK_DAY,
            COLUMN_NB_IMAGES,
            COLUMN_DURATION
    };

    /**
     * Returns null without querying when id is zero or negative, and also returns null when no row
     * has that _ID.
     */
    public static DbTrip getById(int id)
    {
        DbTrip result = null;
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

    /**
     * Builds the WHERE clause one filter at a time, wraps each in parentheses and joins them with
     * AND, while whereArgs collects the bound values in the same order as the ? marks. A null or
     * empty filter adds nothing. If no filter is set at all, doQuery stays false and the method
     * returns an empty list rather than every trip. Any exception while choosing the order or
     * reading rows is printed, and the rows gathered so far are returned.
     */
    public static ArrayList<DbTrip> getAllByStringAndDate(String filter, Date startFilter, Date endFilter, Set<PredefCategory> categories, ArrayList<Integer> dow, ImageFiltering imageFilter, TripTextListFragment.SortType sortType)
    {
        ArrayList<DbTrip> result = new ArrayList<>();

        StringBuilder whereString = new StringBuilder();
        ArrayList<String> whereArgs = new ArrayList<>();

        boolean doQuery = false;

        // The same lowercased pattern is bound three times, once for each ? in the name,
        // from-address and to-address tests. For filter "Home" each argument is %home%, and
        // because SQLite LIKE ignores ASCII case, "HOME" or "home" in stored text still matches.
        if (filter != null && filter.length() > 0) {
            doQuery = true;
            whereString.append("(").append(COLUMN_NAME).append(" LIKE ? OR ");
            whereString.append(COLUMN_ADDR_FROM).append(" LIKE ? OR ");
            whereString.append(COLUMN_ADDR_TO).append(" LIKE ? ").append(")");
            whereArgs.add("%" + filter.toLowerCase(Locale.US) + "%");
            whereArgs.add("%" + filter.toLowerCase(Locale.US) + "%");
            whereArgs.add("%" + filter.toLowerCase(Locale.US) + "%");
        }

        // Both bounds are required, so a single bound adds no date clause. The bounds are epoch
        // milliseconds from Date.getTime() and are inclusive at both ends. Each bound is bound as
        // text, but it is compared as a number because the column has INTEGER affinity.
        if (startFilter != null && endFilter != null) {
            if (doQuery)
                whereString.append(" AND ");
            doQuery = true;
            whereString.append("(");
            whereString.append(COLUMN_TRIP_TIME).append(" IS NOT NULL AND ").append(COLUMN_TRIP_TIME).append(">= ? AND ");
            whereString.append(COLUMN_TRIP_TIME).append("<= ? ");

            whereString.append(")");

            whereArgs.add(((Long)startFilter.getTime()).toString());
            whereArgs.add(((Long) endFilter.getTime()).toString());
        }

        if (categories != null && categories.size() > 0) {
            if (doQuery)
                whereString.append(" AND ");
            doQuery = true;

            // Joins one equality test per category with OR. Two categories give ((category = ? )
            // OR (category = ? )), with their toString values bound in the set's iteration order.
            whereString.append("(");
            int counter = 0;
            for(PredefCategory cat:categories)
            {
                if (counter++ == 0)
                {
                    whereString.append( "(");
                }
                else
                {
                    whereString.append(" OR (");
                }
                whereString.append( COLUMN_CATEGORY + " = ? )");
                whereArgs.add(cat.toString());
            }
            whereString.append(") ");
        }

        if (dow != null && dow.size() > 0) {
            int s = dow.size();

            // All seven days selected means no restriction, so no clause is added. The values must
            // use the same day numbering as the stored dayOfWeek column. For days [1, 3] the
            // clause is ((dayOfWeek = ?) OR (dayOfWeek = ?)), with arguments 1 and 3.
            if (s < 7) {
                if (doQuery)
                    whereString.append(" AND ");

                whereString.append("(");

                for (int i = 0; i < s; i++) {
                    if (i > 0)
                        whereString.append(" OR ");

                    whereString.append("(");
                    whereString.append(COLUMN_WEEK_DAY + " = ?");
                    whereArgs.add("" + String.valueOf(dow.get(i)));
                    whereString.append(")");
                }
                whereString.append(") ");
            }

            // Set after the block, so the query runs even when the day clause was skipped. A
            // following filter adds " AND " only when some clause is already present.
            doQuery = true;
        }

        // The image comparison with 0 is written straight into the SQL, so this filter binds no
        // argument and whereArgs is left unchanged.
        if (imageFilter != null && ! imageFilter.equals(ImageFiltering.ALL))
        {
            if (whereString.length() > 0)
                whereString.append(" AND ");
            doQuery = true;

            whereString.append("(");
            whereString.append(COLUMN_NB_IMAGES);
            if (imageFilter.equals(ImageFiltering.WITH_IMAGES))
                whereString.append(" > 0) ");
            else if (imageFilter.equals(ImageFiltering.WITHOUT_IMAGES))
                whereString.append(" = 0) ");
        }

        if (doQuery)
        {
            // The array's order is text patterns, then date bounds, then categories, then days.
            // This must keep matching the order in which the ? marks were appended above.
            String[] whereArray = new String[whereArgs.size()];
            whereArray = whereArgs.toArray(whereArray);


                try {
                    // Every listed sort is descending, which puts the latest, longest, fastest or
                    // most illustrated trip first. A sort type that is not listed leaves order
                    // null, so the query has no ORDER BY.
                    String order = null;

                    if (sortType.equals(TripTextListFragment.SortType.DATE))
                        order =  COLUMN_TRIP_TIME + " DESC";
                    else if (sortType.equals(TripTextListFragment.SortType.DISTANCE))
                        order =  COLUMN_DISTANCE + " DESC";
                    else if (sortType.equals(TripTextListFragment.SortType.AV_SPEED))
                        order = COLUMN_AV_SPEED + " DESC";
                    else if (sortType.equals(TripTextListFragment.SortType.DURATION))
                        order = COLUMN_DURATION + " DESC";
                    else if (sortType.equals(TripTextListFragment.SortType.NB_IMAGES))
                        order = COLUMN_NB_IMAGES + " DESC";

                Cursor cursor = TripTrackApp.getDatabase()
                        .query(TABLE_NAME, ALL_COLUMN,
                                whereString.toString(), whereArray, null, null, order);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        result.add(extract(cursor));
                    }
                    cursor.close();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Sorted by _ID ascending. The getAllBy methods below differ only in sorting by one column in
     * descending order.
     */
    public static ArrayList<DbTrip> getAll() {
        ArrayList<DbTrip> result = new ArrayList<>();
        Cursor cursor = TripTrackApp.getDatabase()
                .query(TABLE_NAME,ALL_COLUMN,
                        null,null,null,null,_ID);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(extract(cursor));
            }
            cursor.close();
        }
        return result;
    }

    public static ArrayList<DbTrip> getAllByDistance() {
        ArrayList<DbTrip> result = new ArrayList<>();
        Cursor cursor = TripTrackApp.getDatabase()
                .query(TABLE_NAME,ALL_COLUMN,
                        null,null,null,null,COLUMN_DISTANCE+" DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(extract(cursor));
            }
            cursor.close();
        }
        return result;
    }

    public static ArrayList<DbTrip> getAllByAvSpeed() {
        ArrayList<DbTrip> result = new ArrayList<>();
        Cursor cursor = TripTrackApp.getDatabase()
                .query(TABLE_NAME,ALL_COLUMN,
                        null,null,null,null,COLUMN_AV_SPEED+" DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(extract(cursor));
            }
            cursor.close();
        }
        return result;
    }

    public static ArrayList<DbTrip> getAllByDuration() {
        ArrayList<DbTrip> result = new ArrayList<>();
        Cursor cursor = TripTrackApp.getDatabase()
                .query(TABLE_NAME,ALL_COLUMN,
                        null,null,null,null,COLUMN_DURATION+" DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(extract(cursor));
            }
            cursor.close();
        }
        return result;
    }

    public static ArrayList<DbTrip> getAllByNbImages() {
        ArrayList<DbTrip> result = new ArrayList<>();
        Cursor cursor = TripTrackApp.getDatabase()
                .query(TABLE_NAME,ALL_COLUMN,
                        null,null,null,null,COLUMN_NB_IMAGES+" DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(extract(cursor));
            }
            cursor.close();
        }
        return result;
    }


    /**
     * _ID is put along with the data columns, and insertOrUpdate removes it again for a new row.
     * Duration is stored as a boxed Long.
     */
    private static ContentValues convertToContentValues(DbTrip trip) {
        ContentValues cv = new ContentValues();

        cv.put(_ID, trip.getDbId());
        cv.put(COLUMN_TRIPID, trip.getTripId());
        cv.put(COLUMN_NAME, trip.getName());
        cv.put(COLUMN_ADDR_FROM, trip.getFromAddr());
        cv.put(COLUMN_ADDR_TO, trip.getToAddr());
        cv.put(COLUMN_TRIP_TIME, trip.getTripTime());
        cv.put(COLUMN_DISTANCE, trip.getDistance());
        cv.put(COLUMN_AV_SPEED, trip.getAvSpeed());
        cv.put(COLUMN_CATEGORY,trip.getCategory());
        cv.put(COLUMN_WEEK_DAY, trip.getWeekDay());
        cv.put(COLUMN_NB_IMAGES, trip.getNbImages());
        cv.put(COLUMN_DURATION, Long.valueOf(trip.getDuration()));

        return cv;
    }

    /**
     * Reads by position 0 to 11, so the order of these setter calls must stay the same as
     * ALL_COLUMN, and the cursor must come from a query over ALL_COLUMN.
     */
    private static DbTrip extract(Cursor cursor) {
        DbTrip result = new DbTrip();
        int i = 0;
        result.setDbId(cursor.getInt(i++));
        result.setTripId(cursor.getInt(i++));
        result.setName(cursor.getString(i++));
        result.setFromAddr(cursor.getString(i++));
        result.setToAddr(cursor.getString(i++));
        result.setTripTime(cursor.getLong(i++));
        result.setDistance(cursor.getDouble(i++));
        result.setAvSpeed(cursor.getDouble(i++));
        result.setCategory(cursor.getString(i++));
        result.setWeekDay(cursor.getInt(i++));
        result.setNbImages(cursor.getInt(i++));
        result.setDuration(cursor.getInt(i++));
        return result;
    }

    public static void insertOrUpdate(List<DbTrip> dbTripArray) {
        if (dbTripArray != null) {
            DbTrip[] dbTripArr = new DbTrip[dbTripArray.size()];
            dbTripArr = dbTripArray.toArray(dbTripArr);
            insertOrUpdate(dbTripArr);
        }
    }

    /**
     * Synchronized on the class, so concurrent calls to either overload write one after another.
     * Each trip is looked up by its dbId: a found row is overwritten in place, and a missing one
     * is inserted without _ID so SQLite chooses the id. Rows are written one at a time without a
     * transaction, so a failure partway keeps the earlier rows.
     */
    public static synchronized void insertOrUpdate(DbTrip... dbTripArray) {
        if (dbTripArray != null) {
            SQLiteDatabase db = TripTrackApp.getDatabase();
            Cursor cursor;
            ContentValues cv;
            StringBuilder where = new StringBuilder();
            for (DbTrip trip : dbTripArray) {
                cv = convertToContentValues(trip);
                where.setLength(0);
                where.append(_ID).append(" = ").append(trip.getDbId());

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

    /**
     * Deletes every row that carries this tripId, since tripId is not unique; an id that matches
     * no row changes nothing.
     */
    public static void deleteFromTripId(int tripId) {
        final SQLiteDatabase db = TripTrackApp.getDatabase();
        final String where = DbTripDAO.COLUMN_TRIPID + "=?";
        final String[] whereArgs = {String.valueOf(tripId)};
        db.delete(DbTripDAO.TABLE_NAME, where, whereArgs);
    }

    public static void deleteFromDbId(int dbTripId) {
        final SQLiteDatabase db = TripTrackApp.getDatabase();
        final String where = DbTripDAO._ID + "=?";
        final String[] whereArgs = {String.valueOf(dbTripId)};
        db.delete(DbTripDAO.TABLE_NAME, where, whereArgs);
    }

    /**
     * Returns null for a tripId of zero or less, or for one that has no row. When several rows
     * share the tripId, it returns only the first one the cursor gives.
     */
    public static DbTrip getByTripId(int tripId)
    {
        DbTrip result = null;
        if (tripId > 0) {
            final String where = DbTripDAO.COLUMN_TRIPID + "=?";
            final String[] whereArgs = {String.valueOf(tripId)};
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

    /**
     * Does nothing, because trips have no seed rows, unlike messages.
     */
    public static void init() {
    }

    public static void deleteAll() {
        TripTrackApp.getDatabase().delete(DbTripDAO.TABLE_NAME,null,null);
    }

    /**
     * Replaces the whole table with the given trips: deleteAll runs first, then each map entry
     * becomes a new DbTrip. The map key is used only to look up the entry, and the stored tripId
     * comes from the value's getId(). Nothing wraps the steps in a transaction, so if an insert
     * fails the table holds only the trips written before it.
     */
    public static void syncDbWith(TreeMap<Integer, ClientTripData> clientTrips) {
        DbTripDAO.deleteAll();

        Set<Integer> tripIdSet = clientTrips.keySet();

        for (Integer ti : tripIdSet)
        {
            ClientTripData ctd = clientTrips.get(ti);
            DbTrip oneTrip = new DbTrip();

            oneTrip.setTripId(ctd.getId());
            oneTrip.setName(ctd.getTripName());
            oneTrip.setFromAddr(ctd.getFromAddr());
            oneTrip.setToAddr(ctd.getToAddr());
            oneTrip.setTripTime(ctd.getFromTime());
            oneTrip.setDistance(ctd.getDistance());
            oneTrip.setAvSpeed(ctd.getAverageSpeed());
            oneTrip.setCategory(ctd.getCategory());
            oneTrip.setNbImages(ctd.getNbPostedImages());

            // The stored duration is break time plus driving time from the trip's global totals.
            // For example, 600 driving and 120 breaking give 720, in whatever unit ClientTripData
            // uses.
            ClientTripData.DriveBreakGlobalDuration dbgd = ctd.getDriveBreakGlobalDuration(false);
            oneTrip.setDuration(dbgd.breakingDuration+dbgd.drivingDuration);

            // The table was just emptied, so this call inserts a new row unless the trip's dbId
            // matches a row added earlier in this same loop.
            DbTripDAO.insertOrUpdate(oneTrip);
        }
    }
}
