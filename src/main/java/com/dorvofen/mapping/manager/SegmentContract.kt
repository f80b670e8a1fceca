/*
 * Maps network segments to and from rows of an SQLite table. It holds the table's create and drop
 * statements and its column names, builds a NetworkSegment from the current row of a Cursor, and
 * builds ContentValues for inserts or updates. Each segment row points to a floor row, and the
 * boolean active flag is stored as the integer 1 or 0.
 */
package com.dorvofen.mapping.manager

import android.content.ContentValues
import android.database.Cursor
import android.provider.BaseColumns

internal object SegmentContract {

    val TABLE_NAME = "segment"
    /**
     * Orders rows by floor id, highest first, for example floors 3, 2, 1.
     */
    val DEFAULT_SORT = SegmentEntry.COLUMN_FLOOR_ID + " desc"
    /**
     * The autoincrement _id column is separate from the segment's own id column. toContentValues
     * never fills _id, so SQLite assigns it on insert. With foreign key enforcement on, deleting
     * or renumbering a floor deletes or renumbers its segments.
     */
    val SQL_CREATE_TABLE = "CREATE TABLE $TABLE_NAME(" +
            "${SegmentEntry._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "${SegmentEntry.COLUMN_ID} INTEGER, " +
            "${SegmentEntry.COLUMN_START} INTEGER, " +
            "${SegmentEntry.COLUMN_END} INTEGER, " +
            "${SegmentEntry.COLUMN_DISTANCE} REAL, " +
            "${SegmentEntry.COLUMN_FLOOR_ID} INTEGER REFERENCES ${FloorContract.TABLE_NAME}(${FloorContract.FloorEntry.COLUMN_ID}) ON DELETE CASCADE ON UPDATE CASCADE, " +
            "${SegmentEntry.COLUMN_IS_ACTIVE} INTEGER DEFAULT 0, " +
            "${SegmentEntry.COLUMN_EXTERNAL_ID} INTEGER);"

    val SQL_DROP_TABLE = "DROP TABLE IF EXISTS $TABLE_NAME;"

    fun fromCursor(cursor: Cursor): NetworkSegment {
        val id = cursor.getLong(cursor.getColumnIndex(SegmentEntry.COLUMN_ID))
        val startPointId = cursor.getLong(cursor.getColumnIndex(SegmentEntry.COLUMN_START))
        val endPointId = cursor.getLong(cursor.getColumnIndex(SegmentEntry.COLUMN_END))
        val distance = cursor.getFloat(cursor.getColumnIndex(SegmentEntry.COLUMN_DISTANCE))
        val floorId = cursor.getLong(cursor.getColumnIndex(SegmentEntry.COLUMN_FLOOR_ID))
        // Any stored value other than 1 reads back as inactive.
        val isActive = cursor.getInt(cursor.getColumnIndex(SegmentEntry.COLUMN_IS_ACTIVE)) == 1
        val externalId = cursor.getLong(cursor.getColumnIndex(SegmentEntry.COLUMN_EXTERNAL_ID))

        // Only start, end and distance go through the constructor; the other fields are set on the
        // new object afterwards.
        return NetworkSegment(startPointId, endPointId, distance)
            .apply {
                this@apply.id = id
                this@apply.floorId = floorId
                this@apply.isActive = isActive
                this@apply.externalId = externalId
            }
    }

    fun toContentValues(segment: NetworkSegment): ContentValues {
        return ContentValues().apply {
            put(SegmentEntry.COLUMN_ID, segment.id)
            put(SegmentEntry.COLUMN_START, segment.startPointId)
            put(SegmentEntry.COLUMN_END, segment.endPointId)
            put(SegmentEntry.COLUMN_FLOOR_ID, segment.floorId)
            put(SegmentEntry.COLUMN_DISTANCE, segment.distance)
            put(SegmentEntry.COLUMN_IS_ACTIVE, if (segment.isActive) 1 else 0)
            put(SegmentEntry.COLUMN_EXTERNAL_ID, segment.externalId)
        }
    }

    object SegmentEntry : BaseColumns {
        val _ID = "_id"
        val COLUMN_ID = "id"
        val COLUMN_START = "startPointId"
        val COLUMN_END = "endPointId"
        val COLUMN_FLOOR_ID = "floorId"
        val COLUMN_DISTANCE = "distance"
        val COLUMN_IS_ACTIVE = "isActive"
        val COLUMN_EXTERNAL_ID = "externalId"
    }
}
