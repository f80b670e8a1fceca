/*
 * Caches events in one SQLite table through a lazily created open helper. Each public method that
 * reaches the database takes the instance lock, opens the helper and a writable database, runs one
 * query or write, then closes both before returning, so no connection outlives a call. Reads turn
 * cursors into Event lists through one shared converter. Single inserts pick their content values
 * by the event's runtime type, while batch inserts reuse one compiled statement inside a
 * transaction. The helper drops and recreates the table whenever the stored version differs from
 * DATABASE_VERSION.
 */
package com.dorvofen.core.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.dorvofen.core.analytics.AnalyticEvent;

import java.util.ArrayList;

/**
 * Implementation of {@link AnalyticsCache}.
 */
class AnalyticsCacheImpl implements AnalyticsCache {

    private static final String TAG = AnalyticsCacheImpl.class.getSimpleName();
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "dorvofen_core.db";

    /**
     * Guards dbHelper and db; because every call ends by nulling both in closeDatabase, two
     * unsynchronized calls could close the database under each other.
     */
    private final Object lock = new Object();

    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;

    /**
     * Creates only what is missing, so calling it twice is harmless; opening the writable database
     * is where SQLiteOpenHelper runs onCreate, onUpgrade or onDowngrade. Callers hold the lock and
     * pair it with closeDatabase.
     */
    void openDatabase(Context c) {
        if (this.dbHelper == null)
            this.dbHelper = new DatabaseHelper(c);
        if (this.db == null)
            this.db = this.dbHelper.getWritableDatabase();
    }

    /**
     * Closes the database before its helper and nulls both, so the next openDatabase builds fresh
     * ones; fields already null are skipped.
     */
    void closeDatabase() {
        if (this.db != null) {
            this.db.close();
            this.db = null;
        }
        if (this.dbHelper != null) {
            this.dbHelper.close();
            this.dbHelper = null;
        }
    }

    @Override
    public ArrayList<Event> getAllEvents(Context c) {
        synchronized (this.lock) {
            openDatabase(c);
            Cursor cursor = this.db.query(
                    Contracts.EventEntry.TABLE_NAME, Contracts.EventEntry.PROJECTION,
                    null, null, null, null, null);
            ArrayList<Event> arr = convertCursorToEventArrayList(cursor);
            cursor.close();
            closeDatabase();
            return arr;
        }
    }

    @Override
    public ArrayList<Event> getAllEventsByType(Context c, int type) {
        synchronized (this.lock) {
            openDatabase(c);
            // LIKE compares the column's text form with the argument; with no wildcards, type 3
            // matches rows whose event_type is 3 but not 13.
            String comparison = Contracts.EventEntry.C_EVENT_TYPE + " LIKE ?";
            String[] filterArgs = {String.valueOf(type)};
            Cursor cursor = this.db.query(
                    Contracts.EventEntry.TABLE_NAME, Contracts.EventEntry.PROJECTION,
                    comparison, filterArgs, null, null, null);
            ArrayList<Event> events = convertCursorToEventArrayList(cursor);
            cursor.close();
            closeDatabase();
            return events;
        }
    }

    @Override
    public ArrayList<Event> getFirstNEvents(Context c, int limit) {

        // Returns an empty list without touching the database; a negative SQLite LIMIT would
        // otherwise mean no limit at all.
        if (limit < 1)
            return new ArrayList<Event>();

        synchronized (this.lock) {
            openDatabase(c);

            // The int is concatenated directly, so no quoting is needed; with no ORDER BY, the
            // "first" rows are whatever order SQLite returns.
            String query = Contracts.EventEntry.getSelectAllQueryBase() + " LIMIT " + limit;
            Cursor cursor = this.db.rawQuery(query, null);

            ArrayList<Event> events = convertCursorToEventArrayList(cursor);
            cursor.close();
            closeDatabase();
            return events;
        }
    }

    @Override
    public long getEventsSize(Context c) {
        synchronized (this.lock) {
            openDatabase(c);
            SQLiteStatement countStatement = this.db.compileStatement(
                    "SELECT COUNT(*) FROM " + Contracts.EventEntry.TABLE_NAME);
            // COUNT(*) yields exactly one row and column, which simpleQueryForLong reads.
            long count = countStatement.simpleQueryForLong();
            countStatement.close();
            closeDatabase();
            return count;
        }
    }

    /* Converts an Event Cursor to a Java ArrayList */
    private static ArrayList<Event> convertCursorToEventArrayList(Cursor cursor) {
        // A null cursor gives null rather than an empty list. On an empty cursor moveToFirst
        // leaves isAfterLast true, so the loop is skipped and an empty list is returned.
        if (cursor == null) return null;
        ArrayList<Event> events = new ArrayList<Event>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            events.add(new Event(cursor));
            cursor.moveToNext();
        }
        return events;
    }

    @Override
    public Event getEventByTaskId(Context c, long id) {
        synchronized (this.lock) {
            Cursor cursor;
            openDatabase(c);
            String comparison = Contracts.EventEntry._ID + " LIKE ?";
            String[] filterArgs = {String.valueOf(id)};
            cursor = this.db.query(
                    Contracts.EventEntry.TABLE_NAME, Contracts.EventEntry.PROJECTION,
                    comparison, filterArgs, null, null, null);

            // moveToFirst is false when no row matched, giving null.
            Event event = cursor.moveToFirst() ? new Event(cursor) : null;
            cursor.close();
            closeDatabase();
            return event;
        }
    }

    @Override
    public long insertEvent(Context c, Event event) {
        // Returns -1, the value SQLiteDatabase.insert uses for failure, without opening the
        // database.
        if (event == null) return -1;
        synchronized (this.lock) {
            openDatabase(c);
            ContentValues cv;

            // An AnalyticEvent supplies its own content values instead of the base Event ones.
            if (event instanceof AnalyticEvent) {
                cv = ((AnalyticEvent) event).toAnalyticContentValues();
            } else {
                cv = event.toContentValues();
            }

            long id = this.db.insert(Contracts.EventEntry.TABLE_NAME, null, cv);
            // The row id, or -1 if the insert failed, is written back onto the event.
            event.setDbId(id);
            closeDatabase();
            return id;
        }
    }

    @Override
    public long[] insertEvents(Context c, ArrayList<Event> events) {

        // Store inserted IDs.
        if (events == null) return new long[]{};
        int size = events.size();
        if (size == 0) return new long[]{};
        // ids[i] receives the row id of events.get(i), so results keep the list's order.
        long[] ids = new long[size];

        // Open the database and insert all events in one transaction.
        synchronized (this.lock) {
            openDatabase(c);

            // Produces "INSERT INTO event (endpoint ,body ,event_type ,session_id) VALUES(  ? , ?
            // , ? , ?)"; bind positions 1 to 4 follow this column order, and the event name and
            // parameters columns are not set.
            String query = createInsert(
                    Contracts.EventEntry.TABLE_NAME,
                    Contracts.EventEntry.C_ENDPOINT,
                    Contracts.EventEntry.C_BODY,
                    Contracts.EventEntry.C_EVENT_TYPE,
                    Contracts.EventEntry.C_SESSION_ID);
            SQLiteStatement stmt = this.db.compileStatement(query);

            // All rows commit together; if a bind or insert throws, setTransactionSuccessful is
            // skipped and endTransaction rolls every row back.
            this.db.beginTransaction();
            try {
                Event event;
                for (int i = 0; i < size; ++i) {
                    event = events.get(i);
                    // Clears the previous row's values before binding the next one.
                    stmt.clearBindings();
                    stmt.bindString(1, event.getEndpoint());
                    stmt.bindString(2, event.getBody());
                    stmt.bindLong(3, event.getEventType());
                    stmt.bindString(4, event.getSessionId());
                    ids[i] = stmt.executeInsert();
                }
                this.db.setTransactionSuccessful();
            } finally {
                this.db.endTransaction();
                stmt.close();
            }

            // Close the database.
            closeDatabase();
        }

        // Return the IDs.
        return ids;
    }

    @Override
    public int deleteEventByIds(Context c, Long[] eventIds) {
        synchronized (this.lock) {
            // Make the query.
            openDatabase(c);
            // The ids are joined into the IN list, for example {4, 9} becomes "_id IN (4, 9)"; the
            // return value counts deleted rows.
            String where = Contracts.EventEntry._ID + " IN (" + TextUtils.join(", ", eventIds) + ")";
            int results = this.db.delete(Contracts.EventEntry.TABLE_NAME, where, null);

            // Close the database
            closeDatabase();
            return results;
        }
    }

    @Override
    public int deleteAll(Context c) {
        synchronized (this.lock) {
            openDatabase(c);
            // A null where clause deletes every row and returns how many were removed.
            int result = this.db.delete(Contracts.EventEntry.TABLE_NAME, null, null);
            closeDatabase();
            return result;
        }
    }

    /**
     * Creates a single-statement insert statement.  (I.e. with custom bind
     * variables, can call bindXXX, then executeInsert).
     *
     * @param table     The table name
     * @param columns The columns to be inserted in the query
     * @return The resulting SQL Insert query
     */
    private static String createInsert(String table, String... columns) {
        // Each name is followed by " ,", and the trailing two characters are deleted; for columns
        // a and b this yields "INSERT INTO t (a ,b) VALUES(  ? , ?)".
        if (table == null || columns == null || columns.length == 0)
            throw new java.lang.IllegalArgumentException();
        StringBuilder stmt = new StringBuilder();
        stmt.append("INSERT INTO ").append(table).append(" (");
        for (String name : columns)
            stmt.append(name).append(" ,");
        int length = stmt.length();
        stmt.delete(length - 2, length);
        stmt.append(") VALUES( ");
        for (int i = 0; i < columns.length; ++i)
            stmt.append(" ? ,");
        length = stmt.length();
        stmt.delete(length - 2, length);
        return stmt.append(")").toString();
    }

    /**
     * Helper class that creates the event table and recreates it
     * (dropping legacy tables) on upgrade or downgrade.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Creates database (name and version) from class fields DATABASE_NAME
         * and DATABASE_VERSION.
         *
         * @param context context
         */
        DatabaseHelper(Context context) {
            // Passing DATABASE_VERSION makes SQLiteOpenHelper compare it with the stored version
            // on first open.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(Contracts.EventEntry.SQL_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops two older tables and the current one, then recreates the event table, so
            // cached events are lost on any version change.
            db.execSQL("DROP TABLE IF EXISTS analytics");
            db.execSQL("DROP TABLE IF EXISTS core_service_task");
            db.execSQL("DROP TABLE IF EXISTS " + Contracts.EventEntry.TABLE_NAME);
            this.onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // SQLiteOpenHelper's default onDowngrade throws; delegating here rebuilds the table
            // instead.
            this.onUpgrade(db, oldVersion, newVersion);
        }
    }

}
