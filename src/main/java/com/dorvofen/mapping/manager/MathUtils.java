package com.dorvofen.mapping.manager;

/**
 * Spherical helpers (haversine) and range wrapping.
 */
final class MathUtils {
    private MathUtils() {
    }

    /**
     * Haversine of x: sin²(x / 2).
     */
    static double hav(double x) {
        double sinHalf = Math.sin(x * 0.5);
        return sinHalf * sinHalf;
    }

    /**
     * Inverse haversine; valid for x in [0, 1].
     */
    static double arcHav(double x) {
        return 2 * Math.asin(Math.sqrt(x));
    }

    /**
     * Haversine of the angle between two points on the unit sphere, all in radians.
     */
    static double havDistance(double lat1, double lat2, double dLng) {
        return hav(lat1 - lat2) + hav(dLng) * Math.cos(lat1) * Math.cos(lat2);
    }

    /**
     * Wraps n into [min, max). For example, wrap(190, -180, 180) is -170.
     */
    static double wrap(double n, double min, double max) {
        if (n >= min && n < max) {
            return n;
        }
        double range = max - min;
        return ((n - min) % range + range) % range + min;
    }
}
