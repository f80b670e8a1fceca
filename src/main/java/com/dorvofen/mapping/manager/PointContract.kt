/*
 * Describes the SQLite table that stores map points and converts points between PointOptions and
 * database rows. The schema string builds the table with a local autoincrement key, a unique point
 * id, and building and floor ids that reference the building and floor tables with cascading
 * updates and deletes. toContentValues flattens a PointOptions into column values for writing, and
 * fromCursor reads the same columns back through a NetworkPoint that NetworkTranslator turns into
 * PointOptions. Both directions store the three booleans as integers 1 and 0, so a change to a
 * column must be made in the schema and in both methods.
 */
package com.dorvofen.mapping.manager

import android.content.ContentValues
import android.database.Cursor
import android.provider.BaseColumns
import com.dorvofen.mapping.model.PointOptions

internal object PointContract {

    object PointEntry : BaseColumns {
        /**
         * Local row key filled by SQLite; it is separate from COLUMN_ID, which holds the point's
         * own id.
         */
        val _ID = BaseColumns._ID

        val COLUMN_LATITUDE = "latitude"
        val COLUMN_LONGITUDE = "longitude"
        val COLUMN_PORTAL_ID = "portalId"
        val COLUMN_IMAGE_URL = "imageUrl"
        val COLUMN_ANNOTATION = "annotation"
        val COLUMN_ID = "id"
        val COLUMN_FLOOR_ID = "floorId"
        val COLUMN_LEVEL = "level"
        val COLUMN_DESCRIPTION = "description"
        val COLUMN_NAME = "name"
        val COLUMN_ZOOM_LEVEL = "zoomLevel"
        val COLUMN_BUILDING_ID = "buildingId"
        val COLUMN_IS_EXIT = "isExit"
        val COLUMN_CUSTOM_ICON_IMAGE_URL = "customIconImageUrl"
        val COLUMN_IS_ACTIVE = "isActive"
        val COLUMN_IS_ACCESSIBLE = "isAccessible"
        val COLUMN_CATEGORY = "category"
        val COLUMN_POI_TYPE = "poiType"
        val COLUMN_MAX_ZOOM_LEVEL = "maxZoomLevel"
    }

    val TABLE_NAME = "point"
    /**
     * Because id is UNIQUE, inserting a second row with the same id violates the constraint; the
     * references mean deleting a building or floor row also deletes its points, though SQLite
     * enforces foreign keys only when they are turned on for the connection.
     */
    val SQL_CREATE_TABLE = "CREATE TABLE ${TABLE_NAME}(" +
        "${PointEntry._ID} INTEGER PRIMARY KEY AUTOINCREMENT," +
        "${PointEntry.COLUMN_BUILDING_ID} INTEGER REFERENCES ${BuildingContract.TABLE_NAME}(${BuildingContract.BuildingEntry.COLUMN_ID}) ON DELETE CASCADE ON UPDATE CASCADE," +
        "${PointEntry.COLUMN_LATITUDE} REAL," +
        "${PointEntry.COLUMN_LONGITUDE} REAL," +
        "${PointEntry.COLUMN_PORTAL_ID} TEXT," +
        "${PointEntry.COLUMN_IMAGE_URL} TEXT," +
        "${PointEntry.COLUMN_ANNOTATION} TEXT," +
        "${PointEntry.COLUMN_ID} INTEGER UNIQUE," +
        "${PointEntry.COLUMN_FLOOR_ID} INTEGER REFERENCES ${FloorContract.TABLE_NAME}(${FloorContract.FloorEntry.COLUMN_ID}) ON UPDATE CASCADE ON DELETE CASCADE," +
        "${PointEntry.COLUMN_LEVEL} INTEGER," +
        "${PointEntry.COLUMN_DESCRIPTION} TEXT," +
        "${PointEntry.COLUMN_NAME} TEXT," +
        "${PointEntry.COLUMN_ZOOM_LEVEL} INTEGER," +
        "${PointEntry.COLUMN_IS_EXIT} INTEGER," +
        "${PointEntry.COLUMN_CUSTOM_ICON_IMAGE_URL} TEXT," +
        "${PointEntry.COLUMN_IS_ACTIVE} INTEGER," +
        "${PointEntry.COLUMN_IS_ACCESSIBLE} INTEGER," +
        "${PointEntry.COLUMN_CATEGORY} TEXT," +
        "${PointEntry.COLUMN_POI_TYPE} INTEGER," +
        "${PointEntry.COLUMN_MAX_ZOOM_LEVEL} INTEGER);"
    val SQL_DROP_TABLE = "DROP TABLE IF EXISTS $TABLE_NAME;"
    /**
     * Sorts by name in descending order, so a point named "Zoo" comes before one named "Alpha".
     */
    val DEFAULT_SORT = "${PointEntry.COLUMN_NAME} desc"

    /**
     * _ID is left out, so SQLite assigns it on insert; every other column in the schema gets a
     * value.
     */
    fun toContentValues(point: PointOptions): ContentValues {
        val contentValues = ContentValues()
        with(contentValues) {
            put(PointEntry.COLUMN_LATITUDE, point.location.latitude)
            put(PointEntry.COLUMN_LONGITUDE, point.location.longitude)
            put(PointEntry.COLUMN_PORTAL_ID, point.portalId)
            put(PointEntry.COLUMN_IMAGE_URL, point.imageUrl)
            put(PointEntry.COLUMN_ANNOTATION, point.annotation)
            put(PointEntry.COLUMN_ID, point.id)
            put(PointEntry.COLUMN_FLOOR_ID, point.floorId)
            put(PointEntry.COLUMN_LEVEL, point.level)
            put(PointEntry.COLUMN_DESCRIPTION, point.description)
            put(PointEntry.COLUMN_NAME, point.name)
            put(PointEntry.COLUMN_ZOOM_LEVEL, point.zoomLevel)
            put(PointEntry.COLUMN_BUILDING_ID, point.buildingId)
            // Booleans become integers: true is stored as 1 and false as 0.
            put(PointEntry.COLUMN_IS_EXIT, if (point.isExit) 1 else 0)
            put(PointEntry.COLUMN_CUSTOM_ICON_IMAGE_URL, point.customIconImageUrl)
            put(PointEntry.COLUMN_IS_ACTIVE, if (point.isActive) 1 else 0)
            put(PointEntry.COLUMN_IS_ACCESSIBLE, if (point.isAccessible) 1 else 0)
            put(PointEntry.COLUMN_CATEGORY, point.category)
            put(PointEntry.COLUMN_POI_TYPE, point.poiType)
            put(PointEntry.COLUMN_MAX_ZOOM_LEVEL, point.maxZoomLevel)
        }
        return contentValues
    }

    /**
     * Reads the row the cursor currently points at, so the caller must position it first and query
     * with every column of PointEntry in its projection.
     */
    fun fromCursor(cursor: Cursor): PointOptions {
        val networkObj = NetworkPoint()

        with(networkObj) {
            // Latitude and longitude are read as doubles from the two REAL columns and wrapped in
            // one NetworkLocation, matching the two values taken from point.location on write.
            location = NetworkLocation(
                    cursor.getDouble(cursor.getColumnIndex(PointEntry.COLUMN_LATITUDE)),
                    cursor.getDouble(cursor.getColumnIndex(PointEntry.COLUMN_LONGITUDE)))
            portalId = cursor.getString(cursor.getColumnIndex(PointEntry.COLUMN_PORTAL_ID))
            imageUrl = cursor.getString(cursor.getColumnIndex(PointEntry.COLUMN_IMAGE_URL))
            annotation = cursor.getString(cursor.getColumnIndex(PointEntry.COLUMN_ANNOTATION))
            id = cursor.getLong(cursor.getColumnIndex(PointEntry.COLUMN_ID))
            floorId = cursor.getLong(cursor.getColumnIndex(PointEntry.COLUMN_FLOOR_ID))
            level = cursor.getLong(cursor.getColumnIndex(PointEntry.COLUMN_LEVEL))
            description = cursor.getString(cursor.getColumnIndex(PointEntry.COLUMN_DESCRIPTION))
            name = cursor.getString(cursor.getColumnIndex(PointEntry.COLUMN_NAME))
            zoomLevel = cursor.getLong(cursor.getColumnIndex(PointEntry.COLUMN_ZOOM_LEVEL))
            buildingId = cursor.getLong(cursor.getColumnIndex(PointEntry.COLUMN_BUILDING_ID))
            // Only a stored 1 reads back as true; 0, or any other number such as 2, gives false.
            isExit = cursor.getLong(cursor.getColumnIndex(PointEntry.COLUMN_IS_EXIT)) == 1L
            customIconImageUrl = cursor.getString(cursor.getColumnIndex(PointEntry.COLUMN_CUSTOM_ICON_IMAGE_URL))
            isActive = cursor.getLong(cursor.getColumnIndex(PointEntry.COLUMN_IS_ACTIVE)) == 1L
            isAccessible = cursor.getLong(cursor.getColumnIndex(PointEntry.COLUMN_IS_ACCESSIBLE)) == 1L
            category = cursor.getString(cursor.getColumnIndex(PointEntry.COLUMN_CATEGORY))
            poiType = cursor.getLong(cursor.getColumnIndex(PointEntry.COLUMN_POI_TYPE))
            maxZoomLevel = cursor.getLong(cursor.getColumnIndex(PointEntry.COLUMN_MAX_ZOOM_LEVEL))
        }

        return NetworkTranslator.toPointOptions(networkObj)
    }
}
