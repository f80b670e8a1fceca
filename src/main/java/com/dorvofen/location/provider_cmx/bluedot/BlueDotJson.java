package com.dorvofen.location.provider_cmx.bluedot;

/**
 * DO NOT CHANGE ANYTHING IN THIS FILE AND IT'S CHILDREN!
 *
 * This file is only used with the Moshi library to convert JSON to
 * {@link PwBlueDot} and vice versa.
 */
public class BlueDotJson {
    /**
     * Field names are the JSON keys Moshi reads and writes, so renaming one changes the wire
     * format.
     */
    long buildingId;
    long floorId;
    int level;
    Location location;
    float x;
    float y;
    String macAddress;
    String updatedAt;

    static public class Location {

        double latitude;
        double longitude;
        float accuracy;
    }
}
