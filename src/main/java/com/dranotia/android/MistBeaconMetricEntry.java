/*
 * One sample of beacon counts, stamped with the wall-clock time in milliseconds when it is built.
 * Nothing changes afterwards, and MistBeaconMetricWindow compares that stamp against its window.
 */
package com.dranotia.android;

import java.util.Date;

public class MistBeaconMetricEntry {

    private int numUniqueBeams, totalBeacons;
    private long timestamp;

    public MistBeaconMetricEntry(int numUniqueBeams, int totalBeacons) {
        this.numUniqueBeams = numUniqueBeams;
        this.totalBeacons = totalBeacons;
        Date date = new Date();
        timestamp = date.getTime();
    }

    public int getNumUniqueBeams() {
        return numUniqueBeams;
    }

    public int getTotalBeacons() {
        return totalBeacons;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
