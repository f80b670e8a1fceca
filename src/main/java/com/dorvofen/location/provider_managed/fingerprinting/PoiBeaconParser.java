package com.dorvofen.location.provider_managed.fingerprinting;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;

/**
 * Parses Beacon POI's or Beacons from json text.
 */
public class PoiBeaconParser {
  private static final int LOCATION_MARKER = 20002; // POI type specific to beacons
  private static final float DEFAULT_AVERAGE_RSSI_AT_ONE_METER = -59.5f;
  private static final int DEFAULT_DEPLOYMENT_HEIGHT = 1;

  /**
   * Read in beacons POIs.
   *
   * @param poisJson a json string for pois only.
   * @return a json string of beacon pois in the format the engine expects beacons to be in.
   */
  public String readBeaconPois(String poisJson) throws IOException {
    ArrayList<PoiBeacon> beacons = new ArrayList<>();
    List<Poi> pois = readPois(poisJson);

    // The POI JSON may have no data key.
    if (pois == null) {
      pois = new ArrayList<>();
    }

    for (Poi p : pois) {
      if (p.getPoiType() == PoiBeaconParser.LOCATION_MARKER) {
        String id = p.getDescription();
        PoiBeacon b;

        try {
          b = readBeacon(id);
        } catch (IllegalFormatException | NumberFormatException e) {
          throw new IOException(e.getMessage());
        }

        b.name = p.getName();
        b.location = p.getLocation();
        b.floorId = p.getFloorId();
        b.floorLevel = p.getLevel();
        b.avgRSSIAtOneMeter = DEFAULT_AVERAGE_RSSI_AT_ONE_METER;
        b.deploymentHeight = DEFAULT_DEPLOYMENT_HEIGHT;

        if (b.uuid != null) {
          beacons.add(b);
        }
      }
    }

    PoiBeaconsJson poiBeaconsJson = new PoiBeaconsJson(beacons);
    Moshi moshi = new Moshi.Builder().build();
    JsonAdapter<PoiBeaconsJson> adapter = moshi.adapter(PoiBeaconsJson.class);
    String json = adapter.toJson(poiBeaconsJson);
    return (json);
  }

  /**
   * Read in given json string.
   *
   * @param beaconsJson a json string of beacons in the format expected by the engine.
   */
  public List<FingerprintBeacon> readBeacons(String beaconsJson) throws IOException {
    Moshi moshi = new Moshi.Builder().build();
    JsonAdapter<BeaconsJson> adapter = moshi.adapter(BeaconsJson.class);
    BeaconsJson obj = adapter.fromJson(beaconsJson);
    List<FingerprintBeacon> beacons = new ArrayList<>();

    if (obj != null && obj.getBeacons() != null) {
      beacons.addAll(obj.getBeacons());
    }

    return (beacons);
  }

  /**
   * Read in given json string.
   *
   * @param fingerprintsJson a json string of measured fingerprints returned from the fingerprint collector.
   */
  public List<FingerprintReading> readFingerprints(String fingerprintsJson) throws IOException {
    Moshi moshi = new Moshi.Builder().build();
    JsonAdapter<FingerprintsJson> adapter = moshi.adapter(FingerprintsJson.class);
    FingerprintsJson obj = adapter.fromJson(fingerprintsJson);
    List<FingerprintReading> fingerprints = new ArrayList<>();

    if (obj != null && obj.getFingerprints() != null) {
      fingerprints.addAll(obj.getFingerprints());
    }

    return (fingerprints);
  }

  /**
   * Read a beacon poi from given string.
   *
   * @param id of beacon, stored in POI description field.
   * @return Beacon
   */
  PoiBeacon readBeacon(String id) throws IllegalFormatException {
    int uuidIndexStart = id.indexOf(":");
    int uuidIndexEnd = id.indexOf("Major.Minor");
    PoiBeacon beacon = new PoiBeacon();

    if (uuidIndexStart != -1 && uuidIndexEnd != -1) {
      beacon.uuid = id.substring(uuidIndexStart + 1, uuidIndexEnd).trim();
    }

    // The search starts after the first colon so that it finds the colon following "Major.Minor".
    uuidIndexStart = id.indexOf(":", uuidIndexStart + 1);
    uuidIndexEnd = id.indexOf("isPortal");

    String majorMinorStr;

    if (uuidIndexEnd != -1) {
      majorMinorStr = id.substring(uuidIndexStart + 1, uuidIndexEnd);
    } else {
      majorMinorStr = id.substring(uuidIndexStart + 1);
    }

    String[] majorMinor = majorMinorStr.split("\\.");
    // Without exactly one dot, major and minor stay 0.
    if (majorMinor != null && majorMinor.length == 2) {
      beacon.major = Integer.valueOf(majorMinor[0].trim(), 16);
      beacon.minor = Integer.valueOf(majorMinor[1].trim(), 16);
    }

    // True whenever "isPortal" appears anywhere in the description, whatever follows it.
    beacon.isPortal = !(uuidIndexEnd == -1);
    return beacon;
  }

  List<Poi> readPois(String pois) throws IOException {
    Moshi moshi = new Moshi.Builder().build();
    JsonAdapter<PoisJson> adapter = moshi.adapter(PoisJson.class);
    PoisJson obj = adapter.fromJson(pois);

    return obj.getData();
  }
}
