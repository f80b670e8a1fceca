/*
 * Carries one latitude/longitude pair built with chained setters, passes it through a Parcel and
 * turns it into a Google Maps LatLng for map calls. Equality and hashing both work on the exact
 * bit patterns of the two doubles.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class LocationOptions implements Parcelable {
    double latitude;
    double longitude;

    public LocationOptions() { }

    /**
     * Returns this so the latitude and longitude calls chain.
     */
    public LocationOptions latitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    public LocationOptions longitude(double longitude) {
        this.longitude = longitude;
        return this;
    }

    // Parcelable

    protected LocationOptions(Parcel in) {
        // Reads latitude before longitude, the same order writeToParcel writes them.
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LocationOptions> CREATOR = new Creator<LocationOptions>() {
        @Override
        public LocationOptions createFromParcel(Parcel in) {
            return new LocationOptions(in);
        }

        @Override
        public LocationOptions[] newArray(int size) {
            return new LocationOptions[size];
        }
    };

    // Object methods

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocationOptions locationOptions = (LocationOptions) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which keeps
        // equals consistent with the doubleToLongBits hashing below.
        if (Double.compare(locationOptions.latitude, latitude) != 0) return false;
        return Double.compare(locationOptions.longitude, longitude) == 0;
    }

    @Override
    public int hashCode() {
        long temp;
        // Each double's bits are folded high XOR low, as Double.hashCode does, then combined with
        // 31.
        temp = Double.doubleToLongBits(latitude);
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    // Getters

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
