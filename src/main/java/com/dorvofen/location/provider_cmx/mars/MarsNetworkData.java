/*
 * Holds a device id and a hashed MAC address and lets the pair cross process or component
 * boundaries as an Android Parcel. writeToParcel writes the hash first and the id second, and the
 * Parcel constructor reads them back in that same order, so the two must always change together.
 * CREATOR is the hook Android uses to rebuild instances and arrays.
 */
package com.dorvofen.location.provider_cmx.mars;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The main Data object from a successful response from MARS.
 */
public class MarsNetworkData implements Parcelable {

    // The hashed MAC address of the device.
    private String hashedMACAddress;

    // Core SDK session device id
    private String deviceId;

    public MarsNetworkData(String deviceId, String hashedMACAddress) {
        this.deviceId = deviceId;
        this.hashedMACAddress = hashedMACAddress;
    }

    public String getHashedMACAddress() {
        return hashedMACAddress;
    }

    public void setHashedMACAddress(String hashedMACAddress) {
        this.hashedMACAddress = hashedMACAddress;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Both fields are strings, so reading them in a different order than writeToParcel wrote them
     * would silently swap the hash and the id.
     */
    protected MarsNetworkData(Parcel in) {
        hashedMACAddress = in.readString();
        deviceId = in.readString();
    }

    public static final Creator<MarsNetworkData> CREATOR = new Creator<MarsNetworkData>() {
        @Override
        public MarsNetworkData createFromParcel(Parcel in) {
            return new MarsNetworkData(in);
        }

        @Override
        public MarsNetworkData[] newArray(int size) {
            return new MarsNetworkData[size];
        }
    };

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(hashedMACAddress);
        dest.writeString(deviceId);
    }
}
