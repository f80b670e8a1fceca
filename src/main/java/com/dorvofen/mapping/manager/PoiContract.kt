/*
 * Defines the SQLite table that stores points of interest and converts between its rows and
 * PointOptions. The CREATE statement and the PoiEntry column names are used together:
 * toContentValues writes a PointOptions under those names for an insert or update, and fromCursor
 * reads the current cursor row back by looking each column up by name, so column order in the
 * table does not matter. Rows link to the poi type, floor and building tables through foreign
 * keys.
 */
package com.dorvofen.mapping.manager

import android.content.ContentValues
import android.database.Cursor
import android.provider.BaseColumns
import com.google.android.gms.maps.model.LatLng
import com.dorvofen.mapping.model.PointOptions

object PoiContract {

    val TABLE_NAME = "poi"
    /**
     * Orders rows by name in descending order, so a point named "Cafe" comes before one named
     * "Atrium".
     */
    val DEFAULT_SORT = PoiEntry.COLUMN_NAME + " desc"

    /**
     * SQLite assigns _id, which is separate from the id column; id is UNIQUE, so a second row with
     * the same id violates the constraint. Deleting or renumbering a floor or building row
     * cascades to its points, while the poiType reference has no cascade clause.
     */
    val SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" +
        PoiEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
        PoiEntry.COLUMN_PORTAL_ID + " INTEGER," +
        PoiEntry.COLUMN_LATITUDE + " REAL," +
        PoiEntry.COLUMN_LONGITUDE + " REAL," +
        PoiEntry.COLUMN_CUSTOM_ICON_URL + " TEXT," +
        PoiEntry.COLUMN_ID + " INTEGER UNIQUE," +
        PoiEntry.COLUMN_POI_TYPE + " INTEGER REFERENCES " + PoiTypeContract.TABLE_NAME + "(" + FloorContract.FloorEntry.COLUMN_ID + ")," +
        PoiEntry.COLUMN_IS_ACCESSIBLE + " INTEGER DEFAULT 0," +
        PoiEntry.COLUMN_FLOOR_ID + " INTEGER REFERENCES " + FloorContract.TABLE_NAME + "(" + FloorContract.FloorEntry.COLUMN_ID + ") ON UPDATE CASCADE ON DELETE CASCADE," +
        PoiEntry.COLUMN_LEVEL + " INTEGER," +
        PoiEntry.COLUMN_DESCRIPTION + " TEXT," +
        PoiEntry.COLUMN_NAME + " TEXT," +
        PoiEntry.COLUMN_ZOOM_LEVEL + " INTEGER," +
        PoiEntry.COLUMN_BUILDING_ID + " INTEGER REFERENCES " + BuildingContract.TABLE_NAME + "(" + BuildingContract.BuildingEntry.COLUMN_ID + ") ON DELETE CASCADE ON UPDATE CASCADE," +
        PoiEntry.COLUMN_MAX_ZOOM_LEVEL + " INTEGER);"

    /**
     * IF EXISTS lets this run on a database where the table was never created.
     */
    val SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME

    object PoiEntry : BaseColumns {
        val _ID = "_id"

        val COLUMN_PORTAL_ID = "portalId"

        val COLUMN_LATITUDE = "latitude"

        val COLUMN_LONGITUDE = "longitude"

        val COLUMN_CUSTOM_ICON_URL = "customIconImageUrl"

        val COLUMN_ID = "id"

        val COLUMN_POI_TYPE = "poiType"

        val COLUMN_IS_ACCESSIBLE = "isAccessible"

        val COLUMN_FLOOR_ID = "floorId"

        val COLUMN_LEVEL = "level"

        val COLUMN_DESCRIPTION = "description"

        val COLUMN_NAME = "name"

        val COLUMN_ZOOM_LEVEL = "zoomLevel"

        val COLUMN_BUILDING_ID = "buildingId"

        val COLUMN_MAX_ZOOM_LEVEL = "maxZoomLevel"
    }

    /**
     * Maps every table column except _id, which SQLite assigns. getLocation() must not return
     * null, or the !! assertions throw before anything is returned. isAccessible is stored as 1 or
     * 0 because the column is an INTEGER.
     */
    fun toContentValues(point: PointOptions): ContentValues {
        val values = ContentValues()
        values.put(PoiContract.PoiEntry.COLUMN_PORTAL_ID, point.portalId)
        values.put(PoiContract.PoiEntry.COLUMN_LATITUDE, point.getLocation()!!.latitude)
        values.put(PoiContract.PoiEntry.COLUMN_LONGITUDE, point.getLocation()!!.longitude)
        values.put(PoiContract.PoiEntry.COLUMN_CUSTOM_ICON_URL, point.customIconImageUrl)
        values.put(PoiContract.PoiEntry.COLUMN_ID, point.id)
        values.put(PoiContract.PoiEntry.COLUMN_POI_TYPE, point.poiType)
        values.put(PoiContract.PoiEntry.COLUMN_IS_ACCESSIBLE, if (point.isAccessible) 1 else 0)
        values.put(PoiContract.PoiEntry.COLUMN_FLOOR_ID, point.floorId)
        values.put(PoiContract.PoiEntry.COLUMN_LEVEL, point.level)
        values.put(PoiContract.PoiEntry.COLUMN_DESCRIPTION, point.description)
        values.put(PoiContract.PoiEntry.COLUMN_NAME, point.name)
        values.put(PoiContract.PoiEntry.COLUMN_ZOOM_LEVEL, point.zoomLevel)
        values.put(PoiContract.PoiEntry.COLUMN_BUILDING_ID, point.buildingId)
        values.put(PoiContract.PoiEntry.COLUMN_MAX_ZOOM_LEVEL, point.maxZoomLevel)
        return values
    }

    /**
     * Reads the row the cursor is currently positioned on, so the caller must move it to a row
     * first. _id is not read, so the result carries only the point's own id. isAccessible is true
     * only for a stored 1, so the default 0 and any other value read as false.
     */
    fun fromCursor(cursor: Cursor): PointOptions {
        val options = PointOptions()
        options.id(cursor.getLong(cursor.getColumnIndex(PoiEntry.COLUMN_ID)))
        options.location(
            LatLng(
                cursor.getDouble(cursor.getColumnIndex(PoiEntry.COLUMN_LATITUDE)),
                cursor.getDouble(cursor.getColumnIndex(PoiEntry.COLUMN_LONGITUDE))
            )
        )
        options.customIconImageUrl(cursor.getString(cursor.getColumnIndex(PoiEntry.COLUMN_CUSTOM_ICON_URL)))
        options.portalId(cursor.getString(cursor.getColumnIndex(PoiEntry.COLUMN_PORTAL_ID)))
        options.poiType(cursor.getLong(cursor.getColumnIndex(PoiEntry.COLUMN_POI_TYPE)))
        options.isAccessible(cursor.getInt(cursor.getColumnIndex(PoiEntry.COLUMN_IS_ACCESSIBLE)) == 1)
        options.floorId(cursor.getLong(cursor.getColumnIndex(PoiEntry.COLUMN_FLOOR_ID)))
        options.level(cursor.getLong(cursor.getColumnIndex(PoiEntry.COLUMN_LEVEL)))
        options.description(cursor.getString(cursor.getColumnIndex(PoiEntry.COLUMN_DESCRIPTION)))
        options.name(cursor.getString(cursor.getColumnIndex(PoiEntry.COLUMN_NAME)))
        options.zoomLevel(cursor.getLong(cursor.getColumnIndex(PoiEntry.COLUMN_ZOOM_LEVEL)))
        options.buildingId(cursor.getLong(cursor.getColumnIndex(PoiEntry.COLUMN_BUILDING_ID)))
        options.maxZoomLevel(cursor.getLong(cursor.getColumnIndex(PoiEntry.COLUMN_MAX_ZOOM_LEVEL)))
        return options
    }
}
