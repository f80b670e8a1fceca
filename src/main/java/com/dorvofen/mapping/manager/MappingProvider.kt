/*
 * Serves the mapping database's points, floors, buildings, POIs, POI types, segments and metadata
 * through a content provider, routing each request URI to a table with a UriMatcher. attachInfo
 * builds the content URIs and the matcher from the declared authority after super.attachInfo
 * returns, and super.attachInfo itself runs onCreate, which creates the MappingStore. insert,
 * delete and update each run in their own transaction and notify observers on the table's base URI
 * once it ends. applyBatch wraps a whole batch in one outer transaction, so the per-call
 * transactions nest inside it. insert upserts by id, or by start and end for segments, rather than
 * blindly adding rows.
 */
package com.dorvofen.mapping.manager

import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentValues
import android.content.Context
import android.content.OperationApplicationException
import android.content.UriMatcher
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import com.dorvofen.core.PwLog

class MappingProvider : ContentProvider() {
    /**
     * Authority from the ProviderInfo passed to attachInfo, or an empty string when none is given;
     * every content URI and matcher pattern below is built from it.
     */
    private var AUTHORITY: String? = null

    private val TAG = MappingProvider::class.java.simpleName

    /**
     * Created in onCreate; every query, insert, update and delete takes its database from here, so
     * none of them can run before onCreate.
     */
    private var mappingStore: MappingStore? = null

    /**
     * Built in attachInfo; an unmatched URI yields UriMatcher.NO_MATCH (-1), which equals none of
     * the codes below and so falls to each method's else branch.
     */
    private var uriMatcher: UriMatcher? = null

    /**
     * Match codes returned by uriMatcher; each is a distinct power of two, and they are only ever
     * compared for equality.
     */
    val POINTS = 1
    val POINT = 2
    val POINT_SEARCH = 4

    val FLOORS = 8
    val FLOOR = 16
    val FLOOR_SEARCH = 32

    val BUILDINGS = 64
    val BUILDING = 128
    val BUILDING_SEARCH = 256

    val POIS = 512
    val POI_TYPES = 1024

    val SEGMENTS = 2048
    val PATHS = 4096

    val METADATA = 8192
    val METADATA_SEARCH = 16384

    /**
     * super.attachInfo invokes onCreate, so onCreate runs before the URIs and the matcher below
     * exist and must not depend on them.
     */
    override fun attachInfo(context: Context, info: ProviderInfo?) {
        super.attachInfo(context, info)

        AUTHORITY = info?.authority ?: ""
        // The content URIs live in the companion object, so they are shared by every instance and
        // hold the authority of whichever provider was attached most recently.
        CONTENT_URI_POINTS = Uri.parse("content://" + AUTHORITY + "/points")
        CONTENT_URI_FLOORS = Uri.parse("content://" + AUTHORITY + "/floors")
        CONTENT_URI_BUILDINGS = Uri.parse("content://" + AUTHORITY + "/buildings")
        CONTENT_URI_POIS = Uri.parse("content://" + AUTHORITY + "/pois")
        CONTENT_URI_POI_TYPES = Uri.parse("content://" + AUTHORITY + "/poiTypes")

        CONTENT_URI_SEGMENTS = Uri.parse("content://" + AUTHORITY + "/segments")
        CONTENT_URI_PATHS = Uri.parse("content://" + AUTHORITY + "/paths")

        CONTENT_URI_METADATA = Uri.parse("content://" + AUTHORITY + "/metadata")

        uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        uriMatcher!!.addURI(AUTHORITY, "/points", POINTS)
        // "#" matches only a numeric segment and "*" matches any text; the numeric pattern is
        // registered first and wins, so points/12 routes to POINT while points/cafe routes to
        // POINT_SEARCH.
        uriMatcher!!.addURI(AUTHORITY, "/points/#", POINT)
        uriMatcher!!.addURI(AUTHORITY, "/points/*", POINT_SEARCH)

        uriMatcher!!.addURI(AUTHORITY, "/floors", FLOORS)
        uriMatcher!!.addURI(AUTHORITY, "/floors/#", FLOOR)
        uriMatcher!!.addURI(AUTHORITY, "/floors/*", FLOOR_SEARCH)

        uriMatcher!!.addURI(AUTHORITY, "/buildings", BUILDINGS)
        uriMatcher!!.addURI(AUTHORITY, "/buildings/#", BUILDING)
        uriMatcher!!.addURI(AUTHORITY, "/buildings/*", BUILDING_SEARCH)

        uriMatcher!!.addURI(AUTHORITY, "/pois", POIS)
        uriMatcher!!.addURI(AUTHORITY, "/poiTypes", POI_TYPES)

        uriMatcher!!.addURI(AUTHORITY, "/segments", SEGMENTS)
        uriMatcher!!.addURI(AUTHORITY, "/paths", PATHS)

        uriMatcher!!.addURI(AUTHORITY, "/metadata", METADATA)
        // Only a numeric segment after metadata matches; query and delete read it as a POI id, not
        // as a metadata row id.
        uriMatcher!!.addURI(AUTHORITY, "/metadata/#", METADATA_SEARCH)

    }


    override fun onCreate(): Boolean {
        // context is non-null once the provider is attached; returning true reports a successful
        // start.
        mappingStore = MappingStore(context!!)

        return true
    }

    /**
     * List codes pass the caller's projection, selection, args and sort straight to the table.
     * Single-id codes replace the selection with the id from the last path segment, and search
     * codes build a LIKE filter that also ignores the caller's selection. The returned cursor
     * stays open over the readable database until the caller closes it. Any code without a branch
     * here, as well as an unmatched URI, throws RuntimeException.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {

        val db = mappingStore!!.readableDatabase

        val match = uriMatcher!!.match(uri)

        when (match) {
        // If query is for all Points, return cursor with all Points
            POINTS -> {
                return db.query(PointContract.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder)
            }

            POINT -> {
                // If query is for single Point, return cursor with matching id.
                val id = uri.lastPathSegment
                // The caller's selection and selectionArgs are discarded; only the path id
                // filters, e.g. points/12 becomes _id=? bound to "12".
                return db.query(PointContract.TABLE_NAME, projection, "_id=?", arrayOf(id), null, null, sortOrder)
            }

            POINT_SEARCH -> {
                // The segment is wrapped for a substring match and bound as an argument rather
                // than spliced into SQL, e.g. points/cafe binds "%cafe%" to both the name LIKE and
                // the description LIKE.
                val likeQuery = "%" + uri.lastPathSegment + "%"

                val builder = SelectionBuilder()
                builder.table(PointContract.TABLE_NAME)
                builder.where(PointContract.PointEntry.COLUMN_NAME + " LIKE ? OR " +
                        PointContract.PointEntry.COLUMN_DESCRIPTION + " LIKE ?", likeQuery, likeQuery)

                return builder.query(db, projection, sortOrder)
            }

            BUILDINGS -> {
                return db.query(BuildingContract.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder)
            }

            BUILDING -> {
                // If query is for single Building, return cursor with matching id.
                val id = uri.lastPathSegment
                return db.query(BuildingContract.TABLE_NAME, projection, "_id=?", arrayOf(id), null, null, sortOrder)
            }

            BUILDING_SEARCH -> {
                val likeQuery = "%" + uri.lastPathSegment + "%"

                val builder = SelectionBuilder()
                builder.table(BuildingContract.TABLE_NAME)
                builder.where(BuildingContract.BuildingEntry.COLUMN_NAME + " LIKE ? OR " +
                        BuildingContract.BuildingEntry.COLUMN_ADDRESS + " LIKE ?", likeQuery, likeQuery)

                return builder.query(db, projection, sortOrder)
            }

            FLOORS -> {
                return db.query(FloorContract.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder)
            }

            FLOOR -> {
                // If query is for single Floor, return cursor with matching id.
                val id = uri.lastPathSegment
                return db.query(FloorContract.TABLE_NAME, projection, "_id=?", arrayOf(id), null, null, sortOrder)
            }

            // Because numeric segments route to FLOOR, a purely numeric level never reaches this
            // branch; floors/2 returns the floor whose _id is 2, not floors at level 2.
            FLOOR_SEARCH -> {
                val searchStr = "%" + uri.lastPathSegment + "%"

                val builder = SelectionBuilder()
                builder.table(FloorContract.TABLE_NAME)
                        .where(FloorContract.FloorEntry.COLUMN_FLOOR_NAME + " LIKE ? OR " +
                                FloorContract.FloorEntry.COLUMN_LEVEL + " LIKE ?", searchStr, searchStr)

                return builder.query(db, projection, sortOrder);
            }

            POIS -> return db.query(PoiContract.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder)

            POI_TYPES -> return db.query(PoiTypeContract.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder)

            SEGMENTS -> return db.query(SegmentContract.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder)

            // Filters metadata by the POI id from the path, e.g. metadata/7 returns every row
            // whose POI id column equals "7", which may be several rows.
            METADATA_SEARCH -> {
                val poiId = uri.lastPathSegment
                return db.query(MetaDataContract.TABLE_NAME,
                        projection,
                        MetaDataContract.MetaDataEntry.COLUMN_POI_ID + "=?",
                        arrayOf(poiId),
                        null,
                        null,
                        sortOrder)
            }

            else -> throw RuntimeException("Unknown uri: " + uri)
        }
    }

    /**
     * List and search codes get the directory MIME type, since a search can return many rows, and
     * single-id codes get the item type; an unmatched URI throws IllegalArgumentException rather
     * than returning null.
     */
    override fun getType(uri: Uri): String? {
        val match = uriMatcher!!.match(uri)

        if (match == POINTS || match == POINT_SEARCH) {
            return "vnd.android.cursor.dir/vnd.dorvofen.point"
        } else if (match == POINT) {
            return "vnd.android.cursor.item/vnd.dorvofen.point"
        } else if (match == BUILDINGS || match == BUILDING_SEARCH) {
            return "vnd.android.cursor.dir/vnd.dorvofen.building"
        } else if (match == BUILDING) {
            return "vnd.android.cursor.item/vnd.dorvofen.building"
        } else if (match == FLOORS || match == FLOOR_SEARCH) {
            return "vnd.android.cursor.dir/vnd.dorvofen.floor"
        } else if (match == FLOOR) {
            return "vnd.android.cursor.item/vnd.dorvofen.floor"
        } else if (match == POIS) {
            return "vnd.android.cursor.dir/vnd.dorvofen.poi"
        } else if (match == POI_TYPES) {
            return "vnd.android.cursor.dir/vnd.dorvofen.poiType"
        } else if (match == SEGMENTS) {
            return "vnd.android.cursor.dir/vnd.dorvofen.segments"
        } else if (match == METADATA || match == METADATA_SEARCH) {
            return "vnd.android.cursor.dir/vnd.dorvofen.metadata"
        } else {
            throw IllegalArgumentException("Unknown uri: " + uri)
        }
    }

    /**
     * Only list URIs are accepted. A single-id or search URI takes the else branch, logs, and
     * returns null after ending the transaction without marking it successful, so nothing is
     * written.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {

        val db = mappingStore!!.writableDatabase
        // The transaction makes the update-then-insert in insertOrUpdate one unit; inside
        // applyBatch it nests in the outer transaction, so ending it unsuccessfully marks the
        // whole batch for rollback.
        db.beginTransaction()

        //insert() must check for existence of unique constraint on individual entries
        val match = uriMatcher!!.match(uri)
        var returnUri: Uri

        try {
        when (match) {
            POINTS -> {
                // A missing id or null values yields -1, so the upsert looks for a row with id -1
                // and normally falls through to a plain insert.
                val id = values?.getAsLong(PointContract.PointEntry.COLUMN_ID) ?: -1
                insertOrUpdate(db, PointContract.TABLE_NAME, values, PointContract.PointEntry.COLUMN_ID + " = ?", arrayOf(id.toString()))
                returnUri = CONTENT_URI_POINTS
            }

            FLOORS -> {
                val id = values?.getAsLong(FloorContract.FloorEntry.COLUMN_ID) ?: -1
                insertOrUpdate(db, FloorContract.TABLE_NAME, values, FloorContract.FloorEntry.COLUMN_ID + " = ?", arrayOf(id.toString()))
                returnUri = CONTENT_URI_FLOORS
            }

            BUILDINGS -> {
                val id = values?.getAsLong(BuildingContract.BuildingEntry.COLUMN_ID) ?: -1
                insertOrUpdate(db, BuildingContract.TABLE_NAME, values, BuildingContract.BuildingEntry.COLUMN_ID + " = ?", arrayOf(id.toString()))
                returnUri = CONTENT_URI_BUILDINGS
            }

            POIS -> {
                val id = values?.getAsLong(PoiContract.PoiEntry.COLUMN_ID) ?: -1
                insertOrUpdate(db, PoiContract.TABLE_NAME, values, PoiContract.PoiEntry.COLUMN_ID + " = ?", arrayOf(id.toString()))
                returnUri = CONTENT_URI_POIS
            }

            POI_TYPES -> {
                val id = values?.getAsLong(PoiTypeContract.PoiTypeEntry.COLUMN_ID) ?: -1
                insertOrUpdate(db, PoiTypeContract.TABLE_NAME, values, PoiTypeContract.PoiTypeEntry.COLUMN_ID + " = ?", arrayOf(id.toString()))
                returnUri = CONTENT_URI_POI_TYPES
            }

            SEGMENTS -> {
                // Segments have no single id; the start and end pair identifies a row, e.g. start
                // 3 and end 9 updates the row where start = "3" and end = "9", and a missing end
                // defaults to 0.
                val start = values?.getAsLong(SegmentContract.SegmentEntry.COLUMN_START) ?: 0
                val end = values?.getAsLong(SegmentContract.SegmentEntry.COLUMN_END) ?: 0
                val where = SegmentContract.SegmentEntry.COLUMN_START + " = ? AND " +
                        SegmentContract.SegmentEntry.COLUMN_END + " = ?"

                insertOrUpdate(db, SegmentContract.TABLE_NAME, values, where, arrayOf(start.toString(), end.toString()))
                returnUri = CONTENT_URI_SEGMENTS
            }

            METADATA -> {
                // Metadata is a plain insert with no existence check, and the row id returned by
                // insert is discarded.
                db.insert(MetaDataContract.TABLE_NAME, null, values)
                returnUri = CONTENT_URI_METADATA
            }

            else -> {
                PwLog.e(TAG, "Error -- unexpected case in switch statement")
                db.endTransaction()
                return null
            }
        }
        } catch (e: Exception) {
            // Ending without setTransactionSuccessful rolls the transaction back before the
            // exception propagates, so a failed update or insert leaves no partial change.
            db.endTransaction()
            throw e
        }

        db.setTransactionSuccessful()
        db.endTransaction()

        //Notify content observers that a change has occured
        context!!.contentResolver.notifyChange(returnUri, null)
        //return the uri with -1 appended as the id.
        return uri.buildUpon().appendPath((-1L).toString()).build()
    }

    /**
     * Updates the rows that match whereClause and inserts only when none matched. For example,
     * values for an existing point id 5 update row 5 in place, while for a new id 6 the update
     * changes 0 rows and a row is inserted. CONFLICT_REPLACE means that if the insert still hits a
     * unique constraint, the conflicting row is deleted and replaced instead of the insert
     * failing.
     */
    private fun insertOrUpdate(database: SQLiteDatabase,
                               tableName: String,
                               values: ContentValues?,
                               whereClause: String,
                               whereArgs: Array<String>) {

        //Update value if it's exists, else create a new entry.
        val rowsUpdated = database.update(tableName,
                values,
                whereClause,
                whereArgs)

        if (rowsUpdated == 0) {
            database.insertWithOnConflict(tableName,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * super.applyBatch dispatches each operation to insert, update or delete, and their
     * transactions nest inside this one. If any operation throws, setTransactionSuccessful is
     * skipped and the finally block rolls all of them back; results are returned only after
     * success has been marked.
     */
    @Throws(OperationApplicationException::class)
    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> {
        val db = mappingStore!!.writableDatabase
        db.beginTransaction()

        try {
            //insert(), update() & delete() must check for existence of unique constraint on individual entries
            val results = super.applyBatch(operations)
            db.setTransactionSuccessful()

            return results
        } finally {
            db.endTransaction()
        }

    }

    /**
     * List URIs delete by the caller's selection, and a null selection deletes every row of that
     * table. metadata/<id> deletes all metadata of that POI. Single-id, search and other unlisted
     * codes end the transaction and return 0 with no change and no notification.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val db = mappingStore!!.writableDatabase
        db.beginTransaction()

        val match = uriMatcher!!.match(uri)
        var numRowsDeleted: Int
        var returnUri: Uri

        try {
        when (match) {
            POINTS -> {
                numRowsDeleted = db.delete(PointContract.TABLE_NAME,
                        selection,
                        selectionArgs)

                returnUri = CONTENT_URI_POINTS
            }

            FLOORS -> {
                numRowsDeleted = db.delete(FloorContract.TABLE_NAME,
                        selection,
                        selectionArgs)

                returnUri = CONTENT_URI_FLOORS
            }

            BUILDINGS -> {
                numRowsDeleted = db.delete(BuildingContract.TABLE_NAME,
                        selection,
                        selectionArgs)

                returnUri = CONTENT_URI_BUILDINGS
            }

            POIS -> {
                numRowsDeleted = db.delete(PoiContract.TABLE_NAME,
                        selection,
                        selectionArgs)

                returnUri = CONTENT_URI_POIS
            }

            POI_TYPES -> {
                numRowsDeleted = db.delete(PoiTypeContract.TABLE_NAME,
                        selection,
                        selectionArgs)

                returnUri = CONTENT_URI_POI_TYPES
            }

            SEGMENTS -> {
                numRowsDeleted = db.delete(SegmentContract.TABLE_NAME,
                        selection,
                        selectionArgs)

                returnUri = CONTENT_URI_SEGMENTS
            }

            // The POI id comes from the path and the caller's selection is ignored, e.g.
            // metadata/7 removes every metadata row for POI 7.
            METADATA_SEARCH -> {
                val poiId = uri.lastPathSegment
                numRowsDeleted = db.delete(MetaDataContract.TABLE_NAME,
                        MetaDataContract.MetaDataEntry.COLUMN_POI_ID + " = ? ",
                        arrayOf(poiId.toString()))
                returnUri = CONTENT_URI_METADATA
            }

            else -> {
                db.endTransaction()
                return 0
            }
        }
        } catch (e: Exception) {
            db.endTransaction()
            throw e
        }

        // The commit precedes notification; the count from SQLiteDatabase.delete is returned
        // unchanged, so 0 means no row matched.
        db.setTransactionSuccessful()
        db.endTransaction()

        //Notify content observers that a change has occured
        context!!.contentResolver.notifyChange(returnUri, null)
        //return the number of rows deleted.
        return numRowsDeleted
    }

    /**
     * Only the list URIs for points, floors and buildings are updated, each with the caller's
     * selection in its own transaction and followed by a notification on that table's base URI.
     * Unlike insert, nothing is inserted when no row matches.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {

        val match = uriMatcher!!.match(uri)

        if (match == POINTS) {
            val db = mappingStore!!.writableDatabase
            db.beginTransaction()

            val rowsUpdated = try {
                db.update(PointContract.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs)
            } catch (e: Exception) {
                // The transaction is ended without being marked successful, so a failed update is
                // rolled back before the exception is rethrown.
                db.endTransaction()
                throw e
            }

            db.setTransactionSuccessful()
            db.endTransaction()

            context!!.contentResolver.notifyChange(CONTENT_URI_POINTS, null)

            return rowsUpdated

        } else if (match == FLOORS) {
            val db = mappingStore!!.writableDatabase
            db.beginTransaction()

            val rowsUpdated = try {
                db.update(FloorContract.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs)
            } catch (e: Exception) {
                db.endTransaction()
                throw e
            }

            db.setTransactionSuccessful()
            db.endTransaction()

            context!!.contentResolver.notifyChange(CONTENT_URI_FLOORS, null)

            return rowsUpdated

        } else if (match == BUILDINGS) {
            val db = mappingStore!!.writableDatabase
            db.beginTransaction()

            val rowsUpdated = try {
                db.update(BuildingContract.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs)
            } catch (e: Exception) {
                db.endTransaction()
                throw e
            }

            db.setTransactionSuccessful()
            db.endTransaction()

            context!!.contentResolver.notifyChange(CONTENT_URI_BUILDINGS, null)

            return rowsUpdated
        }

        // Reached for POIs, POI types, segments, metadata, and single-id or search URIs alike; no
        // transaction is opened. This 0 is the same value a handled URI returns when no row
        // matches, so the count alone cannot tell the two cases apart.
        return 0
    }

    companion object {
        /**
         * Assigned only in attachInfo; reading any of these before a provider has been attached
         * throws UninitializedPropertyAccessException.
         */
        lateinit var CONTENT_URI_POINTS: Uri
        lateinit var CONTENT_URI_FLOORS: Uri
        lateinit var CONTENT_URI_BUILDINGS: Uri
        lateinit var CONTENT_URI_POIS: Uri
        lateinit var CONTENT_URI_POI_TYPES: Uri
        lateinit var CONTENT_URI_SEGMENTS: Uri
        lateinit var CONTENT_URI_PATHS: Uri
        lateinit var CONTENT_URI_METADATA: Uri

        val DEFAULT_SORT = "_id asc"
    }
}
