/*
 * Defines the SQLite floor table and converts between FloorOptions and its rows. The database
 * helper runs SQL_CREATE_TABLE and SQL_DROP_TABLE. toContentValues builds a row for writing, and
 * fromCursor rebuilds a FloorOptions from a cursor row. Both converters use the same FloorEntry
 * column names, so renaming a column in FloorEntry changes the schema and both directions at once.
 */
package com.dorvofen.mapping.manager

import android.content.ContentValues
import android.database.Cursor
import android.provider.BaseColumns

import com.dorvofen.mapping.model.FloorOptions

internal object FloorContract {
    internal val TABLE_NAME = "floor"
    /**
     * The buildingId column references the building table's id column, so the building table must
     * exist before this statement runs. The id column is UNIQUE, so two floors with the same id
     * cannot both be stored.
     */
    internal val SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" +
            FloorEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            FloorEntry.COLUMN_FLOOR_NAME + " TEXT," +
            FloorEntry.COLUMN_ID + " INTEGER UNIQUE," +
            FloorEntry.COLUMN_BUILDING_ID + " INTEGER REFERENCES " + BuildingContract.TABLE_NAME + "(" + BuildingContract.BuildingEntry.COLUMN_ID + ")," +
            FloorEntry.COLUMN_EXTERNAL_ID + " INTEGER," +
            FloorEntry.COLUMN_LEVEL + " INTEGER," +
            FloorEntry.COLUMN_MAX_ZOOM + " INTEGER," +
            FloorEntry.COLUMN_OFFSET_X + " INTEGER," +
            FloorEntry.COLUMN_OFFSET_Y + " INTEGER," +
            FloorEntry.COLUMN_WIDTH + " REAL," +
            FloorEntry.COLUMN_HEIGHT + " REAL," +
            FloorEntry.COLUMN_URL + " TEXT" +
            ");"
    internal val SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME + ";"
    /**
     * This ORDER BY fragment lists floors from lowest to highest level: floors at levels 2, -1 and
     * 0 come back as -1, 0, 2.
     */
    val DEFAULT_SORT = FloorEntry.COLUMN_LEVEL + " asc"

    internal object FloorEntry : BaseColumns {
        val _ID = "_id"
        val COLUMN_FLOOR_NAME = "name"
        val COLUMN_ID = "id"
        val COLUMN_BUILDING_ID = "buildingId"
        val COLUMN_EXTERNAL_ID = "externalId"
        val COLUMN_LEVEL = "level"
        val COLUMN_MAX_ZOOM = "maxZoom"
        val COLUMN_OFFSET_X = "offsetX"
        val COLUMN_OFFSET_Y = "offsetY"
        val COLUMN_WIDTH = "width"
        val COLUMN_HEIGHT = "height"
        val COLUMN_URL = "originalMapUrl"
    }

    /**
     * Copies each FloorOptions field into its column. _id is left out so SQLite assigns it on
     * insert. Width and height go into REAL columns and the other numbers into INTEGER columns.
     */
    fun toContentValues(floorOptions: FloorOptions): ContentValues {
        val values = ContentValues()
        values.put(FloorEntry.COLUMN_FLOOR_NAME, floorOptions.name)
        values.put(FloorEntry.COLUMN_ID, floorOptions.id)
        values.put(FloorEntry.COLUMN_BUILDING_ID, floorOptions.buildingId)
        values.put(FloorEntry.COLUMN_EXTERNAL_ID, floorOptions.externalId)
        values.put(FloorEntry.COLUMN_LEVEL, floorOptions.level)
        values.put(FloorEntry.COLUMN_MAX_ZOOM, floorOptions.maxZoomLevel)
        values.put(FloorEntry.COLUMN_OFFSET_X, floorOptions.offsetX)
        values.put(FloorEntry.COLUMN_OFFSET_Y, floorOptions.offsetY)
        values.put(FloorEntry.COLUMN_WIDTH, floorOptions.width)
        values.put(FloorEntry.COLUMN_HEIGHT, floorOptions.height)
        values.put(FloorEntry.COLUMN_URL, floorOptions.originalMapUrl)
        return values
    }

    /**
     * Reads the row the cursor is on, so the caller must first move the cursor to a row, and the
     * query must return all eleven columns named here. Whole-number columns are read as Long, and
     * width and height as Double, matching the types that toContentValues wrote.
     */
    fun fromCursor(cursor: Cursor): FloorOptions {

        val options = FloorOptions()
        options.name(cursor.getString(cursor.getColumnIndex(FloorEntry.COLUMN_FLOOR_NAME)))
        options.id(cursor.getLong(cursor.getColumnIndex(FloorEntry.COLUMN_ID)))
        options.buildingId(cursor.getLong(cursor.getColumnIndex(FloorEntry.COLUMN_BUILDING_ID)))
        options.externalId(cursor.getLong(cursor.getColumnIndex(FloorEntry.COLUMN_EXTERNAL_ID)))
        options.level(cursor.getLong(cursor.getColumnIndex(FloorEntry.COLUMN_LEVEL)))
        options.maxZoomLevel(cursor.getLong(cursor.getColumnIndex(FloorEntry.COLUMN_MAX_ZOOM)))
        options.offsetX(cursor.getLong(cursor.getColumnIndex(FloorEntry.COLUMN_OFFSET_X)))
        options.offsetY(cursor.getLong(cursor.getColumnIndex(FloorEntry.COLUMN_OFFSET_Y)))
        options.width(cursor.getDouble(cursor.getColumnIndex(FloorEntry.COLUMN_WIDTH)))
        options.height(cursor.getDouble(cursor.getColumnIndex(FloorEntry.COLUMN_HEIGHT)))
        options.originalMapUrl(cursor.getString(cursor.getColumnIndex(FloorEntry.COLUMN_URL)))
        return options
    }

}
