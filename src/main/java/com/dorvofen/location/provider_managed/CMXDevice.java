/*
 * Holds the identifiers of one CMX device (access point BSSID, device id, IP address, MAC address
 * and platform id) as non-null strings. Equality and hashing cover all five fields, and getObject
 * turns the device into an org.json object keyed by the class's key constants.
 */
package com.dorvofen.location.provider_managed;

import com.dorvofen.core.PwLog;

import org.json.JSONException;
import org.json.JSONObject;

public class CMXDevice {

    private static final String TAG = CMXDevice.class.getSimpleName();

    private static final String AP_BSSID = "apBSSID";
    private static final String DEVICE_ID = "deviceId";
    private static final String IP_ADDRESS = "ipAddress";
    private static final String MAC_ADDRESS = "macAddress";
    private static final String PLATFORM_ID = "platformId";

    private String apBSSID;

    private String deviceId;

    private String ipAddress;

    private String macAddress;

    private String platformId;

    /**
     * Replaces a null MAC address with an empty string; the public constructor delegates here
     * first so that every field ends up non-null.
     */
    private CMXDevice(String macAddress) {
        if (macAddress != null) {
            this.macAddress = macAddress;
        } else {
            this.macAddress = "";
        }
    }

    /**
     * Each null argument becomes an empty string, which lets equals and hashCode call methods on
     * the fields without null checks.
     */
    public CMXDevice(String apBSSID, String deviceId, String ipAddress, String macAddress, String platformId) {
        this(macAddress);
        this.apBSSID = apBSSID != null ? apBSSID : "";
        this.deviceId = deviceId != null ? deviceId : "";
        this.ipAddress = ipAddress != null ? ipAddress : "";
        this.platformId = platformId != null ? platformId : "";
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // CMXDevice.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CMXDevice that = (CMXDevice) o;

        if (!apBSSID.equals(that.apBSSID)) {
            return false;
        }
        if (!deviceId.equals(that.deviceId)) {
            return false;
        }
        if (!ipAddress.equals(that.ipAddress)) {
            return false;
        }
        if (!macAddress.equals(that.macAddress)) {
            return false;
        }
        return platformId.equals(that.platformId);
    }

    @Override
    public int hashCode() {
        // Combines the same five fields as equals with the multiply-by-31 scheme, so equal devices
        // get equal hash codes; with every field empty the result is 0.
        int result = apBSSID.hashCode();
        result = 31 * result + deviceId.hashCode();
        result = 31 * result + ipAddress.hashCode();
        result = 31 * result + macAddress.hashCode();
        result = 31 * result + platformId.hashCode();
        return result;
    }

    /**
     * Puts apBSSID, deviceId, ipAddress and platformId into a new object; a JSONException is only
     * logged, and the object is returned with whatever was put before the failure.
     */
    public JSONObject getObject() {
        JSONObject deviceObject = new JSONObject();
        try {
            deviceObject.put(AP_BSSID, apBSSID);
            deviceObject.put(DEVICE_ID, deviceId);
            deviceObject.put(IP_ADDRESS, ipAddress);
            deviceObject.put(PLATFORM_ID, platformId);
        } catch (JSONException e) {
            PwLog.e(TAG, e.getLocalizedMessage());
        }
        return deviceObject;
    }

    @Override
    public String toString() {
        return "{" +
                "apBSSID='" + apBSSID + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", platformId='" + platformId + '\'' +
                '}';
    }

}
