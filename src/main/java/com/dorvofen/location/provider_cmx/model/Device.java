/*
 * Models the device half of a MARS payload: access point BSSID, device id, IP address, MAC address
 * and platform id. equals and hashCode compare all five fields null-safely, so two devices built
 * from the same session values are equal. getObject produces the JSON sent inside
 * MarsPayload.toString and leaves the MAC address out. toString is a readable dump that does
 * include the MAC.
 */
package com.dorvofen.location.provider_cmx.model;

import com.dorvofen.core.PwLog;

import org.json.JSONException;
import org.json.JSONObject;

public class Device {

    private static final String TAG = "Device";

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

    private Device(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Delegates the MAC address to the private constructor and sets the other four fields here;
     * any of the five may be null.
     */
    public Device(String apBSSID, String deviceId, String ipAddress, String macAddress, String platformId) {
        // call private constructor
        this(macAddress);
        this.apBSSID = apBSSID;
        this.deviceId = deviceId;
        this.ipAddress = ipAddress;
        this.platformId = platformId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Device device = (Device) o;
        // Each check treats two nulls as equal and null versus non-null as unequal; a Device with
        // every field null therefore equals another all-null Device.
        if (apBSSID != null ? !apBSSID.equals(device.apBSSID) : device.apBSSID != null) return false;
        if (deviceId != null ? !deviceId.equals(device.deviceId) : device.deviceId != null) return false;
        if (ipAddress != null ? !ipAddress.equals(device.ipAddress) : device.ipAddress != null) return false;
        if (macAddress != null ? !macAddress.equals(device.macAddress) : device.macAddress != null) return false;

        return platformId != null ? platformId.equals(device.platformId) : device.platformId == null;
    }

    @Override
    public int hashCode() {
        // Chains each field with the usual 31 multiplier. For example, with only platformId set to
        // "x" (hash 120) the result is 120; with only apBSSID set, its hash ends up multiplied by
        // 31 four times.
        int result = apBSSID != null ? apBSSID.hashCode() : 0;
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        result = 31 * result + (ipAddress != null ? ipAddress.hashCode() : 0);
        result = 31 * result + (macAddress != null ? macAddress.hashCode() : 0);
        result = 31 * result + (platformId != null ? platformId.hashCode() : 0);
        return result;
    }

    /**
     * The JSON carries four keys; with Android's JSONObject, putting a null value removes the key,
     * so null fields are absent from the output rather than written as null.
     */
    public JSONObject getObject() {
        JSONObject object = new JSONObject();
        try {
            object.put(AP_BSSID, apBSSID);
            object.put(DEVICE_ID, deviceId);
            object.put(IP_ADDRESS, ipAddress);
            // the MAC address is not included
            object.put(PLATFORM_ID, platformId);
        } catch (JSONException e) {
            // On failure the error is logged and the partly filled object is still returned, never
            // null.
            PwLog.e(TAG, e.getLocalizedMessage());
        }

        return object;
    }

    @Override
    public String toString() {
        // Reuses the JSON key constants as labels and, unlike getObject, prints the MAC address.
        return "{" +
                AP_BSSID + "='" + apBSSID + '\'' +
                ", " + DEVICE_ID + "='" + deviceId + '\'' +
                ", " + IP_ADDRESS + "='" + ipAddress + '\'' +
                ", " + MAC_ADDRESS + "='" + macAddress + '\'' +
                ", " + PLATFORM_ID + "='" + platformId + '\'' +
                '}';
    }
}
