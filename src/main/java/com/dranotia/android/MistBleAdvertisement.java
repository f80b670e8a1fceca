/*
 * Plain value object for one parsed beacon frame; MistBleParser builds it and MistBeaconWorker
 * hands it to its listener.
 */
package com.dranotia.android;

/**
 * One beacon frame heard: its kind, identifiers, RSSI and the raw advertisement bytes.
 */
public class MistBleAdvertisement {

    /**
     * MIST_ variants mark the SDK's own beacons (company id 280, or an Eddystone namespace
     * starting 0118); EST_IBEACON is an iBeacon carrying the parser's ESTIMOTE_UUID.
     */
    public enum BeaconType {
        IBEACON,
        EST_IBEACON,
        MIST_IBEACON,
        ALTBEACON,
        MIST_ALTBEACON,
        EDDYSTONE_UID,
        MIST_EDDYSTONE_UID
    }

    public final BeaconType beaconType;
    public final String uuid;
    public final int major;
    public final int minor;
    public final int rssi;
    /**
     * The same array the scan record supplied, not a copy, so changes to either one show in both.
     */
    public final byte[] bytes;

    public MistBleAdvertisement(BeaconType beaconType, String uuid, int major, int minor, int rssi, byte[] bytes) {
        this.beaconType = beaconType;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.bytes = bytes;
    }
}
