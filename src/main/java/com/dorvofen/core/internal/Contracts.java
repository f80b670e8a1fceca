package com.dorvofen.core.internal;

import android.provider.BaseColumns;

/**
 * Contract classes that define keys used in Android local database queries.
 * This will prevent things like typos etc. from occurring.
 */
public final class Contracts {

    // Not constructable / subclassable.
    private Contracts() {}

    /**
     * Event table class describing database table name, column names, SQL
     * object type strings, etc.
     */
    public static abstract class EventEntry implements BaseColumns {

        // Table that holds information about an event.
        public static final String TABLE_NAME = "event";

        // Table columns
        public static final String C_ENDPOINT = "endpoint";
        public static final String C_BODY = "body";
        public static final String C_EVENT_TYPE = "event_type";
        public static final String C_SESSION_ID = "session_id";
        public static final String C_EVENT_NAME = "eventname";
        public static final String C_EVENT_PARAMETERS = "parameters";

        // Indexes.
        /*package*/ static final int I_ID = 0;
        /*package*/ static final int I_ENDPOINT = 1;
        /*package*/ static final int I_BODY = 2;
        /*package*/ static final int I_EVENT_TYPE = 3;
        /*package*/ static final int I_SESSION_ID = 4;
        /**
         * All I_ indexes must match the column order of PROJECTION and getSelectAllQueryBase.
         * Reordering either one shifts every index.
         */
        public static final int I_EVENT_NAME = 5;
        public static final int I_EVENT_PARAMETERS = 6;

        // Convenience fields and queries.
        /*package*/ static final String[] PROJECTION = {
                EventEntry._ID, C_ENDPOINT, C_BODY,
                C_EVENT_TYPE, C_SESSION_ID, C_EVENT_NAME, C_EVENT_PARAMETERS};

        // Query builders
        static String getSelectAllQueryBase() {
            // Lists the same columns in the same order as PROJECTION, so rows from rawQuery can be
            // read with the I_ constants.
            return "SELECT " + EventEntry._ID + "," + C_ENDPOINT + "," + C_BODY + ","
                    + C_EVENT_TYPE + "," + C_SESSION_ID + "," + C_EVENT_NAME + "," + C_EVENT_PARAMETERS
                    + " FROM " + TABLE_NAME;
        }

        /**
         * _ID is declared INTEGER PRIMARY KEY in SQL_CREATE, so SQLite assigns it on insert and it
         * orders rows by insertion slot.
         */
        static String getSessionIdQuery() {
            // Returns the session id of the row with the lowest _id. An empty table yields no row.
            return "SELECT " + C_SESSION_ID + " FROM " + TABLE_NAME + " ORDER BY " + _ID + " ASC LIMIT 1";
        }

        // Database create.
        /*package*/ static final String SQL_CREATE = "CREATE TABLE " +
                TABLE_NAME + " ("
                + EventEntry._ID + " INTEGER PRIMARY KEY,"
                + C_ENDPOINT + " TEXT,"
                + C_BODY + " TEXT,"
                + C_EVENT_TYPE + " INTEGER,"
                + C_SESSION_ID + " TEXT,"
                + C_EVENT_NAME + " TEXT,"
                + C_EVENT_PARAMETERS + " TEXT);";
    }

}
