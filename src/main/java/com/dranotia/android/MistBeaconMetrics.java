/*
 * Tracks beacon scan volume over the last 1, 5, 15, 30 and 60 seconds. Each update turns a JSON
 * array of RSSI observations into a MistBeaconMetricEntry and appends it to a shared list. It then
 * recomputes every MistBeaconMetricWindow from that list, prunes entries older than the largest
 * window and logs each window's figures. After construction, the list and the windows change only
 * while updateLock is held.
 */
package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MistBeaconMetrics {

    private static final int[] METRIC_TIME_WINDOWS_MS = { 1000,
                                                          5000,
                                                          15000,
                                                          30000,
                                                          60000 };
    private static final int PERIODIC_METRIC_TASK_INTERVAL_MS = 5000;
    private static final String TAG = "MistBeaconMetrics";

    List<MistBeaconMetricEntry> metricList;
    List<MistBeaconMetricWindow> windows;
    Lock updateLock;
    /**
     * Set in the constructor to the largest of METRIC_TIME_WINDOWS_MS (60000), so pruning keeps
     * exactly what the widest window can still use.
     */
    int largestWindowMs = 0;

    public MistBeaconMetrics() {

        metricList = new ArrayList<>();
        windows = new ArrayList<>();
        updateLock = new ReentrantLock();

        int winSize = METRIC_TIME_WINDOWS_MS.length;
        for (int i = 0; i < winSize; i++) {

            int windowMs = METRIC_TIME_WINDOWS_MS[i];
            MistBeaconMetricWindow window = new MistBeaconMetricWindow(windowMs);
            windows.add(window);
            if (windowMs > largestWindowMs) {
                largestWindowMs = windowMs;
            }
        }
    }

    public void update(JSONArray rssiObsArray) {

        updateLock.lock();
        // Each array element is one beam: three observations with 2, 4 and 1 RSSIs give
        // numUniqueBeams 3 and numTotalBeacons 7.
        int numUniqueBeams = rssiObsArray.length();
        int numTotalBeacons = countTotalBeacons(rssiObsArray);
        MistBeaconMetricEntry entry = new MistBeaconMetricEntry(numUniqueBeams, numTotalBeacons);
        metricList.add(entry);
        updateWindowMetrics();
        updateLock.unlock();
        // Called after unlock; it only reads the values the windows last computed.
        logMetrics();
    }

    private void updateWindowMetrics() {
        Date date = new Date();
        long ts = date.getTime();
        for (MistBeaconMetricWindow metricWindow : windows) {
            // Windows are updated before pruning, so each window sees every entry up to 60 s old.
            metricWindow.update(metricList);
        }
        // Drop entries older than the largest window
        List<MistBeaconMetricEntry> removeList = new ArrayList<>();
        for (MistBeaconMetricEntry entry : metricList) {
            if (ts - entry.getTimestamp() > largestWindowMs) {
                removeList.add(entry);
            }
        }
        // removeAll drops the collected entries by object identity, since MistBeaconMetricEntry
        // keeps Object's equals.
        metricList.removeAll(removeList);
    }

    private int countTotalBeacons(JSONArray rssiObsArray) {

        int total = 0;
        int length = rssiObsArray.length();
        for (int i = 0; i < length; i++) {

            try {
                // A missing or non-array "RSSIs" throws JSONException, which is printed, and that
                // observation adds nothing to the total.
                JSONObject observation = (JSONObject)rssiObsArray.get(i);
                JSONArray rssis = observation.getJSONArray("RSSIs");
                total += rssis.length();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return total;
    }

    private void logMetrics() {

        for (MistBeaconMetricWindow metricWindow : windows) {
            // Logging is gated for each window on the MSTCentralManager.INFO flag.
            if (MSTCentralManager.INFO) {
                MistLog.i(TAG, "BEACON METRICS: window = " + metricWindow.getWindowMs()
                        + " ms, total beams = " + metricWindow.getBeamTotal()
                        + ", beams/sec = " + metricWindow.getBeamsPerSec()
                        + ", total beacons = " + metricWindow.getBeaconTotal()
                        + ", beacons/sec = " + metricWindow.getBeaconsPerSec()
                        + ", beacons/beam = " + metricWindow.getBeaconsPerBeam());
            }
        }
    }
}
