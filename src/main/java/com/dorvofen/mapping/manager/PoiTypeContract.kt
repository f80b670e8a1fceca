/*
 * Defines the SQLite table of poi types, holding an id and a description, and converts between its
 * rows and the poi type model. toContentValues writes a PoiType, while fromCursor builds a
 * PoiTypeOptions from the cursor's current row by looking up each column by name.
 */
package com.dorvofen.mapping.manager

import android.content.ContentValues
import android.database.Cursor
import android.provider.BaseColumns
import com.dorvofen.mapping.model.PoiType
import com.dorvofen.mapping.model.PoiTypeOptions

object PoiTypeContract {

    val TABLE_NAME = "poiType"

    val SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" +
            PoiTypeEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            PoiTypeEntry.COLUMN_ID + " INTEGER UNIQUE," +
            PoiTypeEntry.COLUMN_DESCRIPTION + " TEXT);"

    val SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME

    object PoiTypeEntry : BaseColumns {
        val _ID = "_id"
        val COLUMN_ID = "id"
        val COLUMN_DESCRIPTION = "description"
    }

    /**
     * Visible only within this module. It reads id and description but not the SQLite-assigned
     * _id.
     */
    internal fun fromCursor(cursor: Cursor): PoiTypeOptions {
        val options = PoiTypeOptions()
        options.id(cursor.getLong(cursor.getColumnIndex(PoiTypeEntry.COLUMN_ID)))
        options.description(cursor.getString(cursor.getColumnIndex(PoiTypeEntry.COLUMN_DESCRIPTION)))
        return options
    }

    fun toContentValues(poiType: PoiType): ContentValues {
        val values = ContentValues()
        values.put(PoiTypeContract.PoiTypeEntry.COLUMN_ID, poiType.id)
        values.put(PoiTypeContract.PoiTypeEntry.COLUMN_DESCRIPTION, poiType.description)
        return values
    }
}
