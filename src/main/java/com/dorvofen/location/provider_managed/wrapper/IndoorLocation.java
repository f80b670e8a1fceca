package com.dorvofen.location.provider_managed.wrapper;

/**
 * Plain mutable holder; every field is public and can be written directly after construction.
 */
public class IndoorLocation {

    /**
     * Latitude, in degrees.
     */
    public double lat;

    /**
     * Longitude, in degrees.
     */
    public double lon;

    /**
     * Floor identifier, in order to identify the location as belonging to a specific floor
     * in a given venue.
     */
    public long floorId;

    /**
     * Floor level.
     */
    public int floorLevel;

    /**
     * Confidence in the floorId.
     */
    public float confidenceFactor;

    /**
     * Time (epoch) of the location.
     */
    public double timestamp;


    /**
     * Fields not taken here keep Java defaults: floorLevel 0, confidenceFactor 0, timestamp 0.
     */
    public IndoorLocation(double lat, double lon, long floorId) {
        this.lat = lat;
        this.lon = lon;
        this.floorId = floorId;
    }

    /**
     * confidenceFactor is never set by either constructor and stays 0 unless assigned directly.
     */
    public IndoorLocation(
            double lat,
            double lon,
            long floorId,
            int floorLevel,
            double timestamp
    ) {
        this.lat = lat;
        this.lon = lon;
        this.floorId = floorId;
        this.floorLevel = floorLevel;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "[lat = " + lat + "] [lon = " + lon + "] [floorId = " + floorId + "] [floorLevel = " + floorLevel + "] [confidenceFactor = " + confidenceFactor + "] [timestamp = " + timestamp + "]";
    }
}
