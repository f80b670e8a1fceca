/*
 * Plain field holder with no methods, pairing one InternalLocation with building, floor, venue and
 * device identifiers.
 */
package com.dorvofen.mapping.model;

public class InternalSharedLocation {
    String source;
    double confidenceFactor;
    String userType;
    long buildingId;
    String deviceId;
    String venueGuid;
    String displayName;
    long floorId;
    InternalLocation location;
}
