/*
 * Mutable coordinate pair with a readable toString.
 */
package com.dorvofen.mapping.manager;

/**
 * A latitude/longitude pair in the bundle's JSON.
 */
class NetworkLocation {
    double latitude;
    double longitude;

    NetworkLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        // For example, (1.5, 2.0) prints as NetworkLocation{latitude=1.5, longitude=2.0}.
        return "NetworkLocation{latitude=" + latitude + ", longitude=" + longitude + '}';
    }
}
