/*
 * Builds a FingerprintManager for one building from files held in the Repository. It first
 * requires building, segments, points and hardware data to exist, then parses the building file to
 * get its floors. For each floor it picks a JSON fingerprint file, falls back to CSV, and skips
 * floors that have neither. It then requires beacon data, reads it and runs validateBeacons, which
 * only logs diagnostics. Finally it requires non-empty points content and hands the collected
 * files and strings to FingerprintManager. Missing or unusable inputs are reported as
 * InitializationException.
 */
package com.dorvofen.location.provider_managed.internal

import com.dorvofen.core.PwLog
import com.dorvofen.location.provider_managed.BuildingBundleManager
import com.dorvofen.location.provider_managed.fingerprinting.FingerprintBeacon
import com.dorvofen.location.provider_managed.fingerprinting.FingerprintManager
import com.dorvofen.location.provider_managed.fingerprinting.PoiBeaconParser
import com.dorvofen.location.provider_managed.internal.io.FileUtils
import com.dorvofen.location.provider_managed.internal.io.IOHelper
import com.dorvofen.location.provider_managed.internal.storage.Repository
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.io.IOException

/**
 * Extracts files needed by the [FingerprintManager]
 * and handles any setup of objects before surfacing to provider.
 */
internal class FingerprintInitializer(
  private val buildingId: Long,
  private val repository: Repository,
  private val fileUtils: FileUtils,
  private val ioHelper: IOHelper
) : Initializer {

  private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

  companion object {
    private val TAG = FingerprintInitializer::class.java.simpleName
  }

  @Throws(InitializationException::class)
  override fun initialize(): FingerprintManager {
    // These checks run in this order and stop at the first missing item. They test only existence,
    // since contents are read further down.
    if (!repository.buildingDataExists(buildingId)) {
      throw InitializationException("Initialization Failure: Building data missing. ")
    }
    if (!repository.segmentsDataExists(buildingId)) {
      throw InitializationException("Initialization Failure: Segments data missing. ")
    }
    if (!repository.pointsDataExists(buildingId)) {
      throw InitializationException("Initialization Failure: Points data missing. ")
    }
    if (!repository.hardwareDataExists(buildingId)) {
      throw InitializationException("Initialization Failure: Hardware data missing. ")
    }

    val builder = BuildingBundleManager(this.moshi)
    // A null result from getBuilding is treated as a parse error of the building file.
    val building = builder.getBuilding(fileUtils.stringFromFile(repository.getBuildingFile(buildingId)))
      ?: throw InitializationException(
        "Initialization Failure: Parse error: ${repository.getBuildingFile(buildingId)} "
      )

    val fingerprints = BuildingFingerprints()
    building.floors.forEach { floor ->
      val floorId = floor.id
      val fingerprintJsonFile = repository.getJsonFingerprintFile(buildingId, floorId)
      // JSON takes priority, so when a floor has both files only the JSON one is used. A floor
      // with neither file is left out of all three collections, which keeps them aligned per
      // floor.
      if (ioHelper.fileExists(fingerprintJsonFile)) {
        PwLog.d(TAG, "Fingerprint Json found for floor-id $floorId and level ${floor.level}")
        // floor.id is used as an Int key in floorMap but stored as a Long in floorIds.
        fingerprints.floorIds.add(floorId.toLong())
        fingerprints.floorMap[floorId] = fingerprintJsonFile
        fingerprints.fileNames.add(fingerprintJsonFile.name)
      } else {
        val fingerprintCsvFile = repository.getCsvFingerprintFile(buildingId, floorId)
        if (ioHelper.fileExists(fingerprintCsvFile)) {
          PwLog.d(TAG, "Fingerprint CSV found for floor-id $floorId and level ${floor.level}")
          fingerprints.floorIds.add(floorId.toLong())
          fingerprints.floorMap[floorId] = fingerprintCsvFile
          fingerprints.fileNames.add(fingerprintCsvFile.name)
        } else {
          PwLog.d(TAG, "No Fingerprint Json/Csv for floor-id $floorId and level ${floor.level}")
        }
      }
    }

    // Beacon data is mandatory, so its absence fails initialization here before any beacon file is
    // read.
    if (!repository.beaconDataExists(buildingId)) {
      PwLog.d(TAG, "No beacon floormap found in bundle")
      throw InitializationException("Initialization Failure: No beacon floormap found. ")
    }

    var beaconsContent = ""
    if (repository.beaconDataExists(buildingId)) {
      beaconsContent = fileUtils.stringFromFile(repository.getBeaconsFile(buildingId))
      try {
        // Only JsonDataException and IOException raised while parsing are turned into
        // InitializationException, and each is logged as a warning first.
        validateBeacons(beaconsContent)
      } catch (e: JsonDataException) {
        PwLog.w(TAG, "Cannot init location provider due to bad json data: ${e.message}")
        throw InitializationException("Initialization Failure: Invalid beacon data: ${e.message} ")
      } catch (e: IOException) {
        PwLog.w(TAG, "Cannot init location provider due to bad json data: ${e.message}")
        throw InitializationException("Initialization Failure: Invalid beacon data: ${e.message} ")
      }
    }

    // This also fails when no floor had a fingerprint file, for example a building whose three
    // floors have neither JSON nor CSV.
    if (beaconsContent.isEmpty() ||
      fingerprints.floorMap.isEmpty()
    ) {
      PwLog.d(TAG, "Cannot init location provider : Invalid beacons or fingerprints")
      throw InitializationException(
        "Initialization Failure: Invalid beacon floormap or fingerprints. "
      )
    }

    val pointsContent = fileUtils.stringFromFile(repository.getPointsFile(buildingId))
    // Points content that is null or empty fails; otherwise it is passed on unparsed.
    if (pointsContent.isNullOrEmpty()) {
      PwLog.d(TAG, "Cannot init location provider : Invalid points data")
      throw InitializationException("Initialization Failure: Invalid points data. ")
    }

    // The three fingerprint collections are passed in the same per-floor order in which they were
    // filled.
    return FingerprintManager(
      fingerprints.floorMap,
      fingerprints.floorIds,
      fingerprints.fileNames,
      beaconsContent,
      pointsContent
    )
  }

  /**
   * Parses the beacons only to log per-floor counts and beacons listed more than once. Duplicates
   * are warned about but do not fail validation; only exceptions from the parser propagate to the
   * caller.
   */
  @Throws(IOException::class)
  private fun validateBeacons(beaconsContent: String) {
    val poiBeaconParser = PoiBeaconParser()
    PwLog.d(TAG, "Validating beacons")
    val allBeacons = poiBeaconParser.readBeacons(beaconsContent)
    PwLog.d(TAG, "Total beacons in building: ${allBeacons.size}")
    val beaconsPerFloor = mutableMapOf<Int, MutableList<FingerprintBeacon>>()
    val beaconInstances = mutableMapOf<String, MutableList<Int>>()
    for (beacon in allBeacons) {
      // Fetches the floor's list or creates and stores an empty one, then appends the beacon to
      // it.
      if (beaconsPerFloor.containsKey(beacon.floorId)) {
        beaconsPerFloor[beacon.floorId]
      } else {
        mutableListOf<FingerprintBeacon>().also {
          beaconsPerFloor[beacon.floorId] = it
        }
      }?.add(beacon)

      // Records every floor id a beacon id is listed under; for example id "b1" on floors 2 and 5
      // gives [2, 5].
      if (beaconInstances.containsKey(beacon.id)) {
        beaconInstances[beacon.id]
      } else {
        mutableListOf<Int>().also {
          beaconInstances[beacon.id] = it
        }
      }?.add(beacon.floorId)
    }

    PwLog.d(TAG, "Building has ${beaconsPerFloor.keys.size} floors")
    for ((floorId, beacons) in beaconsPerFloor) {
      PwLog.d(TAG, "Floor $floorId has ${beacons.size} beacons")
    }
    for ((beaconId, beaconFloorIds) in beaconInstances) {
      // More than one entry triggers the warning, and for [2, 5] the builder below yields "2 5 ".
      if (beaconFloorIds.size > 1) {
        PwLog.w(TAG, "Found duplicate entry for beacon $beaconId on multiple floors ")
        val builder = StringBuilder()
        beaconFloorIds.forEach {
          builder.append(it)
          builder.append(" ")
        }
        PwLog.w(TAG, "Beacon $beaconId was found on floors $builder ")
      }
    }
  }

}
