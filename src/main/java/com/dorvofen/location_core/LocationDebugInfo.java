/*
 * Parcelable snapshot of one position estimate: a provider label, latitude, longitude and floor
 * id. Fields are only set in the constructors, so instances do not change after creation.
 * writeToParcel writes the four fields, and CREATOR rebuilds an instance through the Parcel
 * constructor, which reads them back in the same order.
 */
package com.dorvofen.location_core;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationDebugInfo implements Parcelable {

    /**
     * Labels for the provider field; the constructor does not check that the given provider is one
     * of these, so any string, or null, is kept.
     */
    public static final String PROVIDER_FINGERPRINT = "fingerprint";
    public static final String PROVIDER_BEACON = "beacon";
    public static final String PROVIDER_VBLE = "vble";
    public static final String PROVIDER_EDGE = "edge";
    public static final String PROVIDER_CMX = "cmx";
    public static final String PROVIDER_GPS = "gps";
    public static final String PROVIDER_RAW = "raw";

    private String provider;
    private double latitude;
    private double longitude;
    private long floorId;


    public LocationDebugInfo(String provider, double latitude, double longitude, long floorId) {
        this.provider = provider;
        this.latitude = latitude;
        this.longitude = longitude;
        this.floorId = floorId;
    }

    /**
     * Field order here must match writeToParcel exactly: string, double, double, long; swapping
     * two reads would silently mix up latitude and longitude.
     */
    protected LocationDebugInfo(Parcel in) {
        provider = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        floorId = in.readLong();
    }

    public static final Creator<LocationDebugInfo> CREATOR = new Creator<LocationDebugInfo>() {
        @Override
        public LocationDebugInfo createFromParcel(Parcel in) {
            return new LocationDebugInfo(in);
        }

        @Override
        public LocationDebugInfo[] newArray(int size) {
            return new LocationDebugInfo[size];
        }
    };

    public String getProvider() {
        return provider;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getFloorId() {
        return floorId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(provider);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeLong(floorId);
    }
}
