/*
 * Contract for finding a building's stored bundle files by building id, plus floor id for
 * fingerprint files, and for checking whether each file exists.
 */
package com.dorvofen.location.provider_managed.internal.storage

import java.io.File

interface Repository {

    /**
     * Declared nullable here, while LocationRepository narrows it to a non-null String.
     */
    val root: String?

    fun getBundleBase(buildingId: Long): String

    fun buildingDataExists(buildingId: Long): Boolean

    fun segmentsDataExists(buildingId: Long): Boolean

    fun pointsDataExists(buildingId: Long): Boolean

    fun hardwareDataExists(buildingId: Long): Boolean

    fun beaconDataExists(buildingId: Long): Boolean

    fun getBuildingFile(buildingId: Long): File

    fun getPointsFile(buildingId: Long): File

    fun getBeaconsFile(buildingId: Long): File

    fun getHardwareFile(buildingId: Long): File

    fun getSegmentsFile(buildingId: Long): File

    fun getJsonFingerprintFile(buildingId: Long, floorId: Int): File

    fun getCsvFingerprintFile(buildingId: Long, floorId: Int): File
}
