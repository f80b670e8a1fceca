package com.dorvofen.mapping.manager;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for maps.
 */
final class Utils {
    /* Mean Earth radius, in meters. */
    private static final double EARTH_RADIUS = 6371009.0;

    private Utils() {

    }

    /**
     * Converts a latitude coordinate (in degrees) to a y coordinate, at a given zoom.
     */
    public static double lat2y(double lat) {
        // Zoom is fixed at 0, so the whole world maps onto 256 units. For example, latitude 0
        // gives (1 - 0) / 2 * 256 = 128, and northern latitudes give y below 128.
        int zoom = 0;
        return (1 - Math.log(Math.tan(lat * Math.PI / 180) + 1 / Math.cos(lat * Math.PI / 180)) / Math.PI)
                / 2 * Math.pow(2, zoom) * 256;
    }

    /**
     * Converts a y coordinate to a latitude (in degrees), at a given zoom.
     */
    public static double y2lat(double y) {
        // This inverts lat2y at zoom 0. For example, y = 128 gives n = 0 and latitude 0, and
        // smaller y gives a positive latitude.
        double n = Math.PI - (2 * Math.PI * y) / 256;
        // The fraction is tanh(n), so the result stays within [-90, 90] for any y.
        return 180 / Math.PI * Math.asin((Math.exp(2 * n) - 1) / (Math.exp(2 * n) + 1));
    }

    /**
     * The result is the sum of the great-circle legs in meters, using EARTH_RADIUS.
     */
    public static double computeLength(List<LatLng> path) {
        // An empty list or a single point has no legs, so its length is 0.
        if (path.size() < 2) {
            return 0;
        }
        final LatLng firstPathPoint = path.get(0);
        double length = 0;
        double prevLat = Math.toRadians(firstPathPoint.latitude);
        double prevLng = Math.toRadians(firstPathPoint.longitude);
        // The loop starts at the first point, so the first pass measures that point against itself
        // and adds 0.
        for (LatLng point : path) {
            final double lat = Math.toRadians(point.latitude);
            final double lng = Math.toRadians(point.longitude);
            length += distanceRadians(prevLat, prevLng, lat, lng);
            prevLat = lat;
            prevLng = lng;
        }
        return length * EARTH_RADIUS;
    }

    /**
     * Returns the distance between two LatLngs, in radians.
     */
    private static double distanceRadians(double lat1, double lng1, double lat2, double lng2) {
        // The result is an angle on the unit sphere, so callers multiply by EARTH_RADIUS to get
        // meters.
        return MathUtils.arcHav(MathUtils.havDistance(lat1, lat2, lng1 - lng2));
    }

    /**
     * Returns the distance between two LatLngs, in meters.
     */
    public static float distanceBetween(double startLatitude, double startLongitude,
                                        double endLatitude, double endLongitude) {
        // One slot is enough because only the distance is read. Location.distanceBetween uses the
        // WGS84 ellipsoid, so it can differ slightly from the spherical results elsewhere in this
        // class.
        float[] results = new float[1];
        Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
        return results[0];
    }

    /**
     * Returns the heading from one LatLng to another LatLng. Headings are
     * expressed in degrees clockwise from North. The heading is equal to the
     * initial bearing for a given flight.
     *
     * @return The heading in degrees clockwise from north.
     */
    public static double computeHeading(LatLng from, LatLng to) {
        double fromLat = Math.toRadians(from.latitude);
        double fromLng = Math.toRadians(from.longitude);
        double toLat = Math.toRadians(to.latitude);
        double toLng = Math.toRadians(to.longitude);
        double dLng = toLng - fromLng;
        double heading = Math.atan2(
                Math.sin(dLng) * Math.cos(toLat),
                Math.cos(fromLat) * Math.sin(toLat) - Math.sin(fromLat) * Math.cos(toLat) * Math.cos(dLng));
        // atan2 gives (-pi, pi], and wrapping maps that to [-180, 180). For example, heading from
        // (0, 0) to (0, 1) is 90.
        return MathUtils.wrap(Math.toDegrees(heading), -180, 180);
    }

    /**
     * Returns the heading shifted by the given offset, wrapped to [-180, 180).
     *
     * @param heading The heading in degrees clockwise from north.
     * @param offset  The offset in degrees to add to the heading.
     */
    public static double computeHeadingOffset(double heading, double offset) {
        return MathUtils.wrap(heading + offset, -180, 180);
    }

    /**
     * Returns the LatLng which lies the given heading and offset from the origin.
     *
     * @param from    The origin from which to calculate the destination LatLng.
     * @param offset  The distance to the destination LatLng from the origin LatLng.
     * @param heading The heading in degrees clockwise from north.
     */
    public static LatLng computeOffset(LatLng from, double offset, double heading) {
        // The meters are turned into an angular distance on the sphere before any trigonometry.
        offset /= EARTH_RADIUS;
        heading = Math.toRadians(heading);
        double fromLatitude = Math.toRadians(from.latitude);
        double fromLongitude = Math.toRadians(from.longitude);
        double cosDistance = Math.cos(offset);
        double sinDistance = Math.sin(offset);
        double sinFromLatitude = Math.sin(fromLatitude);
        double cosFromLatitude = Math.cos(fromLatitude);
        double sinLatitude = cosDistance * sinFromLatitude
                + sinDistance * cosFromLatitude * Math.cos(heading);
        double dLongitude = Math.atan2(
                sinDistance * cosFromLatitude * Math.sin(heading),
                cosDistance - sinFromLatitude * sinLatitude);
        // The longitude sum can fall outside [-180, 180], and the LatLng constructor normalizes
        // it.
        return new LatLng(Math.toDegrees(Math.asin(sinLatitude)),
                Math.toDegrees(fromLongitude + dLongitude));
    }

    /**
     * Returns the location of origin when provided with a LatLng destination,
     * meters travelled and original heading. Headings are expressed in degrees
     * clockwise from North. This function returns null when no solution is
     * available.
     *
     * @param to      The destination LatLng.
     * @param offset  The distance travelled, in meters.
     * @param heading The heading in degrees clockwise from north.
     */
    @SuppressWarnings("unused")
    public static LatLng computeOffsetOrigin(LatLng to, double offset, double heading) {
        // This solves computeOffset backwards for the origin, using the same radian and
        // angular-distance conversions.
        heading = Math.toRadians(heading);
        offset /= EARTH_RADIUS;
        double n1 = Math.cos(offset);
        double n2 = Math.sin(offset) * Math.cos(heading);
        double n3 = Math.sin(offset) * Math.sin(heading);
        double n4 = Math.sin(Math.toRadians(to.latitude));
        // There are two solutions for b. b = n2 * n4 +/- Math.sqrt(), one solution results
        // in the latitude outside the [-90, 90] range. We first try one solution and
        // back off to the other if we are outside that range.
        double n12 = n1 * n1;
        double discriminant = n2 * n2 * n12 + n12 * n12 - n12 * n4 * n4;
        if (discriminant < 0) {
            // No real solution which would make sense in LatLng-space.
            return null;
        }
        double b = n2 * n4 + Math.sqrt(discriminant);
        b /= n1 * n1 + n2 * n2;
        double a = (n4 - n2 * b) / n1;
        double fromLatRadians = Math.atan2(a, b);
        if (fromLatRadians < -Math.PI / 2 || fromLatRadians > Math.PI / 2) {
            b = n2 * n4 - Math.sqrt(discriminant);
            b /= n1 * n1 + n2 * n2;
            fromLatRadians = Math.atan2(a, b);
        }
        if (fromLatRadians < -Math.PI / 2 || fromLatRadians > Math.PI / 2) {
            // No solution which would make sense in LatLng-space.
            return null;
        }
        // The origin longitude is the destination longitude minus the longitude change covered by
        // the path.
        double fromLngRadians = Math.toRadians(to.longitude) -
                Math.atan2(n3, n1 * Math.cos(fromLatRadians) - n2 * Math.sin(fromLatRadians));
        return new LatLng(Math.toDegrees(fromLatRadians), Math.toDegrees(fromLngRadians));
    }

    /**
     * Returns the LatLng which lies the given fraction of the way between the
     * origin LatLng and the destination LatLng.
     *
     * @param from     The LatLng from which to start.
     * @param to       The LatLng toward which to travel.
     * @param fraction A value between 0 and 1.
     */
    public static LatLng interpolate(LatLng from, LatLng to, double fraction) {
        double fromLat = Math.toRadians(from.latitude);
        double fromLng = Math.toRadians(from.longitude);
        double toLat = Math.toRadians(to.latitude);
        double toLng = Math.toRadians(to.longitude);
        double cosFromLat = Math.cos(fromLat);
        double cosToLat = Math.cos(toLat);
        // Computes Spherical interpolation coefficients.
        double angle = computeAngleBetween(from, to);
        double sinAngle = Math.sin(angle);
        // Close and antipodal points both give a sine near 0, and dividing by it would blow
        // up, so the coordinates are interpolated linearly instead.
        if (sinAngle < 1E-6) {
            return new LatLng(
                    from.latitude + fraction * (to.latitude - from.latitude),
                    from.longitude + fraction * MathUtils.wrap(to.longitude - from.longitude, -180, 180));
        }
        // These are slerp weights. Fraction 0 gives a = 1, b = 0, which is `from`, and fraction 1
        // gives `to`. Fraction is not clamped, so values outside [0, 1] extrapolate along the
        // great circle.
        double a = Math.sin((1 - fraction) * angle) / sinAngle;
        double b = Math.sin(fraction * angle) / sinAngle;
        // Converts from polar to vector and interpolate.
        double x = a * cosFromLat * Math.cos(fromLng) + b * cosToLat * Math.cos(toLng);
        double y = a * cosFromLat * Math.sin(fromLng) + b * cosToLat * Math.sin(toLng);
        double z = a * Math.sin(fromLat) + b * Math.sin(toLat);
        // Converts interpolated vector back to polar.
        double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
        double lng = Math.atan2(y, x);
        return new LatLng(Math.toDegrees(lat), Math.toDegrees(lng));
    }

    /**
     * Returns the angle between two LatLngs on the unit sphere, in radians.
     */
    static double computeAngleBetween(LatLng from, LatLng to) {
        return distanceRadians(Math.toRadians(from.latitude), Math.toRadians(from.longitude),
                Math.toRadians(to.latitude), Math.toRadians(to.longitude));
    }

    /**
     * Convert a list of LatLng to Point.
     *
     * @param pathList is the points of a polyline.
     * @return a list of {@link Vector2D}
     */
    public static List<Vector2D> convertToPoint(List<LatLng> pathList) {
        // Null or empty input returns null rather than an empty list.
        if (pathList == null || pathList.isEmpty()) {
            return null;
        }

        List<Vector2D> points = new ArrayList<Vector2D>();
        for (int i = 0, size = pathList.size(); i < size; i++) {
            LatLng p = pathList.get(i);
            // Null entries are skipped, so the result can be shorter than the input.
            if (p != null) {
                points.add(new Vector2D(lon2x(p.longitude), lat2y(p.latitude)));
            }
        }
        return points;
    }

    /**
     * Converts a longitude coordinate (in degrees) to a x coordinate, at a given zoom
     */
    public static double lon2x(double lon) {
        int zoom = 0;
        // At zoom 0, longitude -180 maps to 0, 0 to 128, and 180 to 256.
        return (lon + 180) / 360 * Math.pow(2, zoom) * 256;
    }

    /**
     * Returns the longitude (in degrees) corresponding to a given x coordinate, at a given zoom.
     */
    public static double x2lng(double x) {
        int zoom = 0;
        // This inverts lon2x. For example, x = 128 gives longitude 0.
        return x * 360 / (256 * Math.pow(2, zoom)) - 180;
    }
}
