package com.dranotia.android;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 * The parts of one BLE scan result the beacon parser reads: RSSI, raw advertisement bytes,
 * manufacturer data by company id and service data by service UUID (lower case).
 */
public class MistBleScanRecord {
    public final int rssi;
    public final byte[] bytes;
    public final SparseArray<byte[]> manufacturerData;
    public final Map<String, byte[]> serviceData = new HashMap<>();

    public MistBleScanRecord(ScanResult result) {
        rssi = result.getRssi();
        ScanRecord scanRecord = result.getScanRecord();
        bytes = scanRecord != null ? scanRecord.getBytes() : null;
        manufacturerData = scanRecord != null ? scanRecord.getManufacturerSpecificData() : null;
        if (scanRecord != null && scanRecord.getServiceData() != null) {
            for (Map.Entry<ParcelUuid, byte[]> entry : scanRecord.getServiceData().entrySet()) {
                serviceData.put(entry.getKey().toString().toLowerCase(), entry.getValue());
            }
        }
    }
}
