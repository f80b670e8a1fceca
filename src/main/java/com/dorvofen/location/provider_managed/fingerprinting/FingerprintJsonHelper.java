/*
 * Joins fingerprint readings to beacon records by beacon id. Each matched reading becomes one
 * AggregatedReading that carries the beacon's lowercased uuid, major and minor.
 */
package com.dorvofen.location.provider_managed.fingerprinting;

import com.dorvofen.core.PwLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

class FingerprintJsonHelper {
  private final String TAG = FingerprintJsonHelper.class.getSimpleName();

  private List<FingerprintBeacon> beacons = null;
  private List<FingerprintReading> fingerprints = null;
  /**
   * Each call fills this map and nothing clears it, so entries from earlier calls remain. A later
   * beacon with the same lowercased id replaces an earlier one.
   */
  private HashMap <String, FingerprintBeacon> beaconMapping = new HashMap <String, FingerprintBeacon> ();

  FingerprintJsonHelper(List<FingerprintBeacon> beacons, List<FingerprintReading> fingerprints) {
    this.beacons = beacons;
    this.fingerprints = fingerprints;
  }

  ArrayList<AggregatedReading> getAggregatedReadings() throws IOException {
    ArrayList<AggregatedReading> aggregatedReadings = new ArrayList<>();
    try{
      for(FingerprintBeacon beacon : beacons) {
        // Ids are lowercased on both sides, so ABC and abc match.
        beaconMapping.put(beacon.getId().toLowerCase(Locale.getDefault()), beacon);
      }

      for(FingerprintReading reading : fingerprints) {
        // Readings with no beacon id, or whose id matches no beacon, are skipped instead of
        // failing the whole conversion.
        if(reading.beaconId == null) {
          continue;
        }

        FingerprintBeacon beacon = beaconMapping.get(reading.beaconId.toLowerCase(Locale.getDefault()));
        if(beacon == null) {
          continue;
        }

        AggregatedReading aggregatedReading = new AggregatedReading();
        aggregatedReading.location = reading.location;
        aggregatedReading.heading = reading.heading;
        aggregatedReading.uuid = beacon.getUuid().toLowerCase();
        aggregatedReading.major = beacon.getMajor();
        aggregatedReading.minor = beacon.getMinor();
        aggregatedReading.rssi = reading.rssi;
        aggregatedReading.hAccuracy = reading.hAccuracy;
        aggregatedReading.chirpCount = reading.chirpCount;

        aggregatedReadings.add(aggregatedReading);
      }

    } catch (Exception e) {
      // Any failure, such as a null list or a beacon with no uuid, is logged and rethrown as an
      // IOException that carries only the message.
      PwLog.d(TAG, "Exception thrown when getting aggregated readings -- Message: "+e.getMessage());
      throw new IOException(e.getMessage());
    }

    return aggregatedReadings;
  }
}
