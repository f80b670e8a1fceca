/*
 * Projects latitude and longitude into Mercator world coordinates on a 256-unit square at zoom 0.
 */
package com.dorvofen.mapping.model;

final class LocationUtils {
    private LocationUtils() { }

    /**
     * Writes x,y pairs for sw, ne and nw into indices 0 to 5 of the caller's array, which needs a
     * length of at least six, and returns that same array.
     */
    public static float[] getWorldCoordinates(LocationOptions swBound, LocationOptions neBound, LocationOptions nwBound, float[] matrixValues) {
        matrixValues[0] = (float) lon2x(swBound.getLongitude());
        matrixValues[1] = (float) lat2y(swBound.getLatitude());
        matrixValues[2] = (float) lon2x(neBound.getLongitude());
        matrixValues[3] = (float) lat2y(neBound.getLatitude());
        matrixValues[4] = (float) lon2x(nwBound.getLongitude());
        matrixValues[5] = (float) lat2y(nwBound.getLatitude());
        return matrixValues;
    }

    public static double lat2y(double lat) {
        double linear = lat * Math.PI / 180.0;

        // Math.pow(2.0, 0) is 1, the zoom-0 scale. Latitude 0 gives log(1) = 0, so y = 0.5 * 256 =
        // 128.
        return (1.0 - (Math.log(Math.tan(linear) + 1.0 / Math.cos(linear)) / Math.PI)) / 2.0 * Math.pow(2.0, 0) * 256.0;
    }

    public static double lon2x(double lon) {
        // Longitude -180 maps to 0, 0 maps to 128 and 180 maps to 256.
        return (lon + 180.0) / 360.0 * 256.0;
    }
}
