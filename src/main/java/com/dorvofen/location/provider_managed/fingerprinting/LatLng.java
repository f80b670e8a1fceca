package com.dorvofen.location.provider_managed.fingerprinting;

/**
 * A position as the bundle files write it: {"latitude": .., "longitude": ..}.
 */
public class LatLng {
    double latitude;
    double longitude;

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }
}
