package com.dorvofen.location.provider_managed.fingerprinting;

/**
 * A beacon read from a beacon POI, whose description holds the beacon's UUID, Major.Minor
 * and optionally an isPortal marker.
 */
public class PoiBeacon {
  /**
   * The field names become the JSON keys of the engine's beacon format.
   */
  String uuid = null;
  int major;
  int minor;
  String name;
  LatLng location;
  int floorId; // floorId of the POI
  int floorLevel; // level of the POI
  float avgRSSIAtOneMeter = 0.0f;
  int deploymentHeight;
  boolean isPortal;
}
