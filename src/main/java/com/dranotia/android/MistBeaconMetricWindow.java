/*
 * Aggregates the beacon samples that fall inside one sliding time window into totals, averages and
 * per-second rates. Each call to update recomputes everything from scratch under a lock, from the
 * list it is handed. The getters return the values from the last update.
 */
package com.dranotia.android;

import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MistBeaconMetricWindow {

    private int windowMs, beamCount, beamTotal, beaconCount, beaconTotal;
    private float windowSec, beamAvg, beaconAvg, beamsPerSec, beaconsPerSec, beaconsPerBeam;
    private Lock updateLock;

    public MistBeaconMetricWindow(int windowMs) {
        this.windowMs = windowMs;
        // Seconds as a float for the rates: 5000 ms becomes 5.0.
        this.windowSec = ((float)windowMs) / 1000.0f;
        updateLock = new ReentrantLock();
        resetMetrics();
    }

    private void resetMetrics() {
        beamCount = 0;
        beamTotal = 0;
        beamAvg = 0.0f;
        beaconCount = 0;
        beaconTotal = 0;
        beaconAvg = 0.0f;
        beaconsPerBeam = 0.0f;
    }

    public void update(List<MistBeaconMetricEntry> metricList) {
        updateLock.lock();
        Date date = new Date();
        long ts = date.getTime();
        resetMetrics();
        int listSize = metricList.size();
        for (int i = 0; i < listSize; i++) {
            MistBeaconMetricEntry entry = metricList.get(i);
            // An entry counts only if it is at most windowMs - 100 ms old: for a 1000 ms window,
            // an entry 950 ms old is skipped because 950 > 900.
            if (ts - entry.getTimestamp() <= windowMs - 100) {
                // beamCount and beaconCount always rise together, so both equal the number of
                // entries kept.
                beamCount++;
                beamTotal += entry.getNumUniqueBeams();
                beaconCount++;
                beaconTotal += entry.getTotalBeacons();
            }
        }
        beamAvg = (beamCount == 0) ? 0.0f : ((float)beamTotal) / ((float)beamCount);
        // Rates divide totals by the full window length, not by elapsed time: 35 beacons in a 5 s
        // window give 7.0 beacons/sec.
        beamsPerSec = (windowSec == 0.0f) ? 0.0f : ((float)beamTotal) / windowSec;
        beaconAvg = (beaconCount == 0) ? 0.0f : ((float)beaconTotal) / ((float)beaconCount);
        beaconsPerSec = (windowSec == 0.0f) ? 0.0f : ((float)beaconTotal) / windowSec;
        // Zero denominators yield 0 instead of NaN or infinity.
        beaconsPerBeam = (beamTotal == 0) ? 0.0f : ((float)beaconTotal) / ((float)beamTotal);
        updateLock.unlock();
    }

    public int getWindowMs() {
        return windowMs;
    }

    public int getBeamCount() {
        return beamCount;
    }

    public int getBeamTotal() {
        return beamTotal;
    }

    public float getBeamAvg() {
        return beamAvg;
    }

    public float getBeamsPerSec() {
        return beamsPerSec;
    }

    public int getBeaconCount() {
        return beaconCount;
    }

    public int getBeaconTotal() {
        return beaconTotal;
    }

    public float getBeaconAvg() {
        return beaconAvg;
    }

    public float getBeaconsPerSec() {
        return beaconsPerSec;
    }

    public float getBeaconsPerBeam() {
        return beaconsPerBeam;
    }
}
