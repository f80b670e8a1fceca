/*
 * Callbacks for detected beacons with an event type and time, scan restarts, and Bluetooth on/off
 * changes.
 */
package com.dranotia.android;

import java.util.Date;

public interface MistBeaconManagerListener {
    void onBeaconDetected(MSTBeacon[] beaconArray, String eventType, Date dateUpdate);

    void onRestartScan(long restartScanRate);

    void didBluetoothStateChange(boolean isBluetoothOn);
}
