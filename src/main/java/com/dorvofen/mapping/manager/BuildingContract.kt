/*
 * Maps buildings between BuildingOptions objects and rows of a SQLite table. The create and drop
 * statements define that table, toContentValues flattens an options object for an insert or
 * update, and fromCursor rebuilds one from a cursor row. Both conversions rely on the column names
 * in BuildingEntry, so renaming a column means changing the schema as well.
 */
package com.dorvofen.mapping.manager

import android.content.ContentValues
import android.database.Cursor
import android.provider.BaseColumns

import com.google.android.gms.maps.model.LatLng
import com.dorvofen.mapping.model.BuildingOptions

internal object BuildingContract {
  object BuildingEntry : BaseColumns {
    val _ID = "_id"
    val COLUMN_ID = "id"
    val COLUMN_NAME = "name"
    val COLUMN_ADDRESS = "streeAddress"
    val COLUMN_VENUE_GUID = "venueGuid"
    val COLUMN_INITIAL_FLOOR = "initialFloor"
    val COLUMN_LATITUDE = "latitude"
    val COLUMN_LONGITUDE = "longitude"
  }

  val TABLE_NAME = "building"

  /**
   * Two keys coexist here: _id is the local row key that SQLite assigns, while id holds the
   * building's own identifier, and UNIQUE rejects a second row with the same value.
   */
  val SQL_CREATE_TABLE =
      "CREATE TABLE $TABLE_NAME(" +
          "${BuildingEntry._ID} INTEGER PRIMARY KEY AUTOINCREMENT," +
          "${BuildingEntry.COLUMN_NAME} TEXT," +
          "${BuildingEntry.COLUMN_ID} INTEGER UNIQUE," +
          "${BuildingEntry.COLUMN_ADDRESS} TEXT," +
          "${BuildingEntry.COLUMN_INITIAL_FLOOR} INTEGER," +
          "${BuildingEntry.COLUMN_VENUE_GUID} TEXT," +
          "${BuildingEntry.COLUMN_LATITUDE} REAL," +
          "${BuildingEntry.COLUMN_LONGITUDE} REAL);"

  val SQL_DROP_TABLE =
      "DROP TABLE IF EXISTS $TABLE_NAME;"

  /**
   * Sorts rows by building id from largest to smallest, so id 9 comes before id 4.
   */
  val DEFAULT_SORT =
      "${BuildingEntry.COLUMN_ID} desc"

  /**
   * Leaves _id out so that SQLite assigns it, and splits the location into two REAL columns.
   */
  fun toContentValues(buildingOptions: BuildingOptions) = with(ContentValues()) {
    put(BuildingEntry.COLUMN_ADDRESS, buildingOptions.streetAddress)
    put(BuildingEntry.COLUMN_ID, buildingOptions.id)
    put(BuildingEntry.COLUMN_INITIAL_FLOOR, buildingOptions.initialFloor)
    put(BuildingEntry.COLUMN_LATITUDE, buildingOptions.location.latitude)
    put(BuildingEntry.COLUMN_LONGITUDE, buildingOptions.location.longitude)
    put(BuildingEntry.COLUMN_VENUE_GUID, buildingOptions.venueGuid)
    put(BuildingEntry.COLUMN_NAME, buildingOptions.name)
    this
  }

  /**
   * Reads only the row the cursor currently points at, so the caller must move the cursor first;
   * initialFloor is read back as a Long.
   */
  fun fromCursor(cursor: Cursor) = with(BuildingOptions()) {
    name(cursor.getString(cursor.getColumnIndex(BuildingEntry.COLUMN_NAME)))
    id(cursor.getLong(cursor.getColumnIndex(BuildingEntry.COLUMN_ID)))
    streetAddress(cursor.getString(cursor.getColumnIndex(BuildingEntry.COLUMN_ADDRESS)))
    venueGuid(cursor.getString(cursor.getColumnIndex(BuildingEntry.COLUMN_VENUE_GUID)))
    initialFloor(cursor.getLong(cursor.getColumnIndex(BuildingEntry.COLUMN_INITIAL_FLOOR)))
    location(
        LatLng(cursor.getDouble(cursor.getColumnIndex(BuildingEntry.COLUMN_LATITUDE)),
            cursor.getDouble(cursor.getColumnIndex(BuildingEntry.COLUMN_LONGITUDE))))
    this
  }
}
