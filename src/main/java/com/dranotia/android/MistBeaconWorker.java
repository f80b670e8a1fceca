package com.dranotia.android;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Parses queued scan records off the scan callback's thread. Posted once on the worker's looper,
 * it drains the queue there, and every later add posts it again on that looper; once the looper
 * has quit, posts are dropped.
 */
class MistBeaconWorker implements Runnable {

    private final MistBeaconWorkerListener listener;
    private final ConcurrentLinkedQueue<MistBleScanRecord> records = new ConcurrentLinkedQueue<>();
    private volatile Handler handler;

    MistBeaconWorker(MistBeaconWorkerListener listener) {
        this.listener = listener;
    }

    void addScanRecord(MistBleScanRecord record) {
        records.add(record);
        wake();
    }

    void addScanRecords(List<MistBleScanRecord> list) {
        records.addAll(list);
        wake();
    }

    private void wake() {
        Handler current = handler;
        if (current != null) {
            current.post(this);
        }
    }

    @Override
    public void run() {
        if (handler == null && Looper.myLooper() != null) {
            handler = new Handler(Looper.myLooper());
        }
        MistBleScanRecord record;
        while ((record = records.poll()) != null) {
            MistBleAdvertisement advertisement = MistBleParser.parse(record);
            if (advertisement != null) {
                listener.onBleAdvertisement(advertisement);
            }
        }
    }
}
