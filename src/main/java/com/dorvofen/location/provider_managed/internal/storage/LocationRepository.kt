/*
 * Maps a building id to files under root/bundles/<buildingId> and reports whether each one exists.
 * Each get*File method joins getBundleBase with a fixed file name and passes the path to
 * IOHelper.getFile. Each *DataExists method calls the matching getter and checks File.exists. The
 * only state is the base path built at construction and the helper, so the methods can be called
 * in any order.
 */
package com.dorvofen.location.provider_managed.internal.storage

import com.dorvofen.location.provider_managed.internal.io.IOHelper
import java.io.File
import java.io.File.separator
import java.util.Locale

class LocationRepository(override val root: String) : Repository {

    companion object {

        private const val BUILDING_JSON = "building.json"
        private const val POINTS_JSON = "points.json"
        private const val SEGMENTS_JSON = "segments.json"
        private const val HARDWARE_JSON = "hardware.json"
        /**
         * Beacon data is stored as beaconFloorMap.json and is reached through getBeaconsFile and
         * beaconDataExists.
         */
        private const val BEACONS_JSON = "beaconFloorMap.json"
        /**
         * The %d placeholder is filled with the floor id, so floor 3 gives fingerprint_3.json and
         * fingerprint_3.csv.
         */
        private const val FINGERPRINT_FLOOR_FILE_JSON = "fingerprint_%d.json"
        private const val FINGERPRINT_FLOOR_FILE_CSV = "fingerprint_%d.csv"
    }

    /**
     * Built once from root, which is a val; for example, root "/data/app" with separator "/" gives
     * "/data/app/bundles".
     */
    private val base = StringBuilder(root).append(separator).append("bundles").toString()
    private val ioHelper = IOHelper()

    /**
     * The id is appended unchecked, so base "/data/app/bundles" and id 42 give
     * "/data/app/bundles/42", and a negative id gives a "-42" directory name.
     */
    override fun getBundleBase(buildingId: Long): String {
        return StringBuilder(base).append(separator).append(buildingId).toString()
    }

    /**
     * Returns false while the building file is absent; the file path comes from getBuildingFile,
     * so both must agree on the file name.
     */
    override fun buildingDataExists(buildingId: Long): Boolean {
        return getBuildingFile(buildingId).exists()
    }

    override fun segmentsDataExists(buildingId: Long): Boolean {
        return getSegmentsFile(buildingId).exists()
    }

    override fun pointsDataExists(buildingId: Long): Boolean {
        return getPointsFile(buildingId).exists()
    }

    override fun hardwareDataExists(buildingId: Long): Boolean {
        return getHardwareFile(buildingId).exists()
    }

    override fun beaconDataExists(buildingId: Long): Boolean {
        return getBeaconsFile(buildingId).exists()
    }

    override fun getBuildingFile(buildingId: Long): File {
        return ioHelper.getFile(
            StringBuilder(getBundleBase(buildingId))
                .append(separator).append(BUILDING_JSON).toString()
        )
    }

    override fun getPointsFile(buildingId: Long): File {
        return ioHelper.getFile(
            StringBuilder(getBundleBase(buildingId))
                .append(separator).append(POINTS_JSON).toString()
        )
    }

    override fun getBeaconsFile(buildingId: Long): File {
        return ioHelper.getFile(
            StringBuilder(getBundleBase(buildingId))
                .append(separator).append(BEACONS_JSON).toString()
        )
    }

    override fun getHardwareFile(buildingId: Long): File {
        return ioHelper.getFile(
            StringBuilder(getBundleBase(buildingId))
                .append(separator).append(HARDWARE_JSON).toString()
        )
    }

    override fun getSegmentsFile(buildingId: Long): File {
        return ioHelper.getFile(
            StringBuilder(getBundleBase(buildingId))
                .append(separator).append(SEGMENTS_JSON).toString()
        )
    }

    override fun getJsonFingerprintFile(buildingId: Long, floorId: Int): File {
        return ioHelper.getFile(
            StringBuilder(getBundleBase(buildingId))
                .append(separator).append(String.format(Locale.US, FINGERPRINT_FLOOR_FILE_JSON, floorId)).toString()
        )
    }

    override fun getCsvFingerprintFile(buildingId: Long, floorId: Int): File {
        return ioHelper.getFile(
            StringBuilder(getBundleBase(buildingId))
                .append(separator).append(String.format(Locale.US, FINGERPRINT_FLOOR_FILE_CSV, floorId)).toString()
        )
    }
}
