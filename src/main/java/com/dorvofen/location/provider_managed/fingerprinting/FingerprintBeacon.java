package com.dorvofen.location.provider_managed.fingerprinting;

/**
 * A beacon of beaconFloorMap.json. The field names are its JSON keys, the engine's beacon format
 * (see PoiBeacon) plus the beacon's id; FingerprintManager re-serializes these fields for the
 * engine.
 */
public class FingerprintBeacon {
  String id;
  String uuid;
  int major;
  int minor;
  String name;
  LatLng location;
  int floorId;
  int floorLevel;
  float avgRSSIAtOneMeter;
  int deploymentHeight;
  boolean isPortal;

  public String getId() { return id; }

  public String getUuid() { return uuid; }

  public int getMajor() { return major; }

  public int getMinor() { return minor; }

  public int getFloorId() { return floorId; }
}
