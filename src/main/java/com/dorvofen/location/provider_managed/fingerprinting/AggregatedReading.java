/*
 * Holds one reading joined with its beacon's identity, and toString renders it as a
 * comma-separated line.
 */
package com.dorvofen.location.provider_managed.fingerprinting;

import java.text.DecimalFormat;

public class AggregatedReading {
    /**
     * Prints at least two integer digits and one or two fraction digits: -67.25 prints -67.25,
     * -7.5 prints -07.5, and -60 prints -60.0.
     */
    private static final DecimalFormat FORMATTER = new DecimalFormat("#00.0#");
    private static final String COMMA = ",";

    int snapshotId = 0;
    LatLng location = null;
    double heading = 0.0;
    String uuid = null;
    int major = 0;
    int minor = 0;
    float rssi = 0.0f;
    float hAccuracy = 0.0f;
    float standardDeviation = 0.0f;
    int chirpCount = 0;

    @Override
    public String toString() {
        // The field order is snapshotId, latitude, longitude, heading, uuid, major, minor, rssi,
        // standardDeviation, chirpCount. hAccuracy is not written, and location must be non-null.
        return snapshotId
                + COMMA
                + location.getLatitude()
                + COMMA
                + location.getLongitude()
                + COMMA
                + heading
                + COMMA
                + uuid
                + COMMA
                + major
                + COMMA
                + minor
                + COMMA
                + FORMATTER.format(rssi)
                + COMMA
                + standardDeviation
                + COMMA
                + chirpCount;
    }
}
