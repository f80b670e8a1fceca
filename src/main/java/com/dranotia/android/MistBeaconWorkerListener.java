/*
 * Receives each non-null advertisement that MistBeaconWorker parses, on the thread running the
 * worker.
 */
package com.dranotia.android;

public interface MistBeaconWorkerListener {
    void onBleAdvertisement(MistBleAdvertisement advertisement);
}
