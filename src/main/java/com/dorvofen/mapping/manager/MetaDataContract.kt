/*
 * Defines the metadata table, which stores key/value pairs belonging to a poi, and turns a
 * PointOptions' metaData map into rows for it.
 */
package com.dorvofen.mapping.manager

import android.content.ContentValues
import android.provider.BaseColumns

import com.dorvofen.mapping.model.PointOptions

internal object MetaDataContract {
    val TABLE_NAME = "metadata"
    val SQL_CREATE_TABLE : String
    val SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME

    object MetaDataEntry : BaseColumns {
        val COLUMN_POI_ID = "poiId"
        val COLUMN_METADATA_KEY = "key"
        val COLUMN_METADATA_VALUE = "value"
    }

    /**
     * The SQL is built in init after the entry names exist. Each row references the poi table's id
     * and follows it on delete and update through CASCADE. The primary key covers poiId, key and
     * value together, so one poi may hold the same key with different values, but an identical
     * triple is rejected.
     */
    init {
        SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " +
                MetaDataEntry.COLUMN_POI_ID + " INTEGER REFERENCES " + PoiContract.TABLE_NAME + " ( " + PoiContract.PoiEntry.COLUMN_ID + " )  ON DELETE CASCADE ON UPDATE CASCADE, " +
                MetaDataEntry.COLUMN_METADATA_KEY + " TEXT, " +
                MetaDataEntry.COLUMN_METADATA_VALUE + " TEXT, " +
                " PRIMARY KEY ( " + MetaDataEntry.COLUMN_POI_ID + " , " + MetaDataEntry.COLUMN_METADATA_KEY + " , " + MetaDataEntry.COLUMN_METADATA_VALUE + " ) " +
                " ) ;"
    }

    /**
     * Returns one ContentValues per map entry, each carrying poi.id. For metaData {a=1, b=2} and
     * id 9, this gives the rows (9,a,1) and (9,b,2). Null or empty metaData returns an empty list
     * rather than null.
     */
    fun toContentValues(poi: PointOptions): ArrayList<ContentValues>{
        val contentValues = ArrayList<ContentValues>();
        if(poi.metaData == null || poi.metaData.isEmpty()) return contentValues;
        for (key in poi.metaData.keys){
            val values = ContentValues()
            values.put(MetaDataEntry.COLUMN_POI_ID, poi.id)
            values.put(MetaDataEntry.COLUMN_METADATA_KEY, key)
            values.put(MetaDataEntry.COLUMN_METADATA_VALUE, poi.metaData[key])
            contentValues.add(values)
        }

        return contentValues
    }

}
