/*
 * Carries a single compass heading through Android Parcels; writeToParcel writes one double and
 * the Parcel constructor reads it back, so CREATOR can rebuild an equal instance.
 */
package com.dorvofen.location_core;

import android.os.Parcel;
import android.os.Parcelable;

public class CompassDebugInfo implements Parcelable {

    private double compassHeading;

    public CompassDebugInfo(double compassHeading) {
        this.compassHeading = compassHeading;
    }

    protected CompassDebugInfo(Parcel in) {
        compassHeading = in.readDouble();
    }

    public double getCompassHeading() {
        return compassHeading;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(compassHeading);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by the Parcelable contract; the platform calls it to rebuild single instances and
     * arrays when unparcelling.
     */
    public static final Creator<CompassDebugInfo> CREATOR = new Creator<CompassDebugInfo>() {
        @Override
        public CompassDebugInfo createFromParcel(Parcel in) {
            return new CompassDebugInfo(in);
        }

        @Override
        public CompassDebugInfo[] newArray(int size) {
            return new CompassDebugInfo[size];
        }
    };
}
