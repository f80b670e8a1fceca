/*
 * Opens the mapping.db SQLite database. It creates every table from the contract objects when the
 * database is first created, and drops and rebuilds them all when DATABASE_VERSION rises above the
 * stored version.
 */
package com.dorvofen.mapping.manager

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class MappingStore(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION){
    companion object {
        val DATABASE_NAME = "mapping.db"
        val DATABASE_VERSION = 2
    }

    /**
     * The order matters: building is created before floor and poi before metadata, because the
     * floor and metadata CREATE statements reference those tables.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(BuildingContract.SQL_CREATE_TABLE)
        db?.execSQL(FloorContract.SQL_CREATE_TABLE)
        db?.execSQL(PointContract.SQL_CREATE_TABLE)
        db?.execSQL(PoiTypeContract.SQL_CREATE_TABLE)
        db?.execSQL(PoiContract.SQL_CREATE_TABLE)
        db?.execSQL(SegmentContract.SQL_CREATE_TABLE)
        db?.execSQL(PathContract.SQL_CREATE_TABLE)
        db?.execSQL(MetaDataContract.SQL_CREATE_TABLE)
    }

    /**
     * Any upgrade, such as from version 1 to 2, drops every table and recreates it empty, so all
     * previously stored mapping rows are discarded.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        dropAllTables(db)
        onCreate(db)
    }

    /**
     * DROP TABLE IF EXISTS lets each statement succeed even when its table was never created.
     */
    private fun dropAllTables(db: SQLiteDatabase?){
        db?.execSQL(PointContract.SQL_DROP_TABLE)
        db?.execSQL(FloorContract.SQL_DROP_TABLE)
        db?.execSQL(BuildingContract.SQL_DROP_TABLE)
        db?.execSQL(PoiTypeContract.SQL_DROP_TABLE)
        db?.execSQL(PoiContract.SQL_DROP_TABLE)
        db?.execSQL(SegmentContract.SQL_DROP_TABLE)
        db?.execSQL(PathContract.SQL_DROP_TABLE)
        db?.execSQL(MetaDataContract.SQL_DROP_TABLE)
    }

}
