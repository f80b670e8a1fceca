/*
 * Defines the path table, whose rows link a start id to an end id along with a parent value, and
 * builds the ContentValues for one such row.
 */
package com.dorvofen.mapping.manager

import android.content.ContentValues
import android.provider.BaseColumns

internal object PathContract {
    val TABLE_NAME = "path"
    val SQL_CREATE_TABLE : String
    val SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME

    object PathEntry : BaseColumns {
        val _ID = "_id"
        val COLUMN_START_ID = "startId"
        val COLUMN_END_ID = "endId"
        val COLUMN_PARENT = "parent"
    }

    init {
        // The unq constraint allows each ordered (startId, endId) pair only once. A second (3, 4)
        // row conflicts, while (4, 3) is stored as a separate row.
        SQL_CREATE_TABLE = "CREATE TABLE "+ TABLE_NAME + "(" +
                PathEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                PathEntry.COLUMN_START_ID + " INTEGER," +
                PathEntry.COLUMN_END_ID + " INTEGER," +
                PathEntry.COLUMN_PARENT + " INTEGER" +
                ",CONSTRAINT unq UNIQUE (" + PathEntry.COLUMN_START_ID + ", " + PathEntry.COLUMN_END_ID + ")"+
                ")"
    }

    /**
     * _id is left out so SQLite assigns it on insert, and the three arguments are stored as given.
     */
    fun toContentValues(startId: Long, endId: Long, parent: Long) : ContentValues{
        val values = ContentValues()
        values.put(PathEntry.COLUMN_START_ID, startId)
        values.put(PathEntry.COLUMN_END_ID, endId)
        values.put(PathEntry.COLUMN_PARENT, parent)
        return values
    }
}
