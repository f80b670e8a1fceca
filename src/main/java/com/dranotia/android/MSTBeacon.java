/*
 * Value holder for one detected beacon: its UUID, major, minor, RSSI, proximity class, distance
 * and accuracy. No constructor or setters are shown, so the protected fields are filled in by
 * subclasses or by other code in this package, and callers only read them.
 */
package com.dranotia.android;

import java.util.UUID;

public class MSTBeacon {
    /**
     * Beacon uuid
     */
    protected UUID proximityUUID;
    /**
     * Beacon major value.
     */
    protected int major;
    /**
     * Beacon minor value.
     */
    protected int minor;
    /**
     * Beacon RSSI
     */
    protected int rssi;

    protected Proximity proximity;

    protected double distance; //The distance to the Beacon

    protected double accuracy; //Estimate distance accuracy to the Beacon

    public UUID getUUID() { return proximityUUID; }

    public int getMajor() { return major; }

    public int getMinor() { return minor; }

    public int getRSSI() { return rssi; }

    /**
     * Returns the same field as getUUID, so the two accessors always agree.
     */
    public UUID getProximityUUID() {
        return proximityUUID;
    }

    public Proximity getProximity() { return proximity; }

    public double getDistance() { return distance; }

    public double getAccuracy() { return accuracy; }

    @Override
    public String toString() {
        return "MSTBeacon{" +
                "proximityUUID=" + proximityUUID +
                ", major=" + major +
                ", minor=" + minor +
                ", rssi=" + rssi +
                ", proximity=" + proximity +
                ", distance=" + distance +
                ", accuracy=" + accuracy +
                '}';
    }

    /**
     * Beacon proximity Enum
     */
    public enum Proximity {
        ProximityFar,
        ProximityImmediate,
        ProximityNear,
        ProximityUnknown;
    }

}
