package com.dorvofen.location.provider_managed.fingerprinting;

/**
 * A point of points.json; the field names are its JSON keys.
 */
public class Poi {
    int poiType;
    String description;
    String name;
    LatLng location;
    int floorId;
    int level;

    public int getPoiType() { return poiType; }

    public String getDescription() { return description; }

    public String getName() { return name; }

    public LatLng getLocation() { return location; }

    public int getFloorId() { return floorId; }

    public int getLevel() { return level; }
}
