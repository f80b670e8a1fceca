/*
 * Stand-in for Google Maps (play-services-maps needs the Play services app, which can't be had here;
 * see README, "Stand-ins"). Screen projection of the current camera (Web Mercator, no bearing or tilt).
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Positions come from the camera's target and zoom only; bearing and tilt are ignored, while the
 * real projection takes both into account.
 */
public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** World coordinates in [0, 256) at zoom 0. */
    static double[] world(LatLng latLng) {
        double siny = Math.sin(Math.toRadians(latLng.latitude));
        siny = Math.min(Math.max(siny, -0.9999), 0.9999);
        return new double[]{256 * (0.5 + latLng.longitude / 360),
                256 * (0.5 - Math.log((1 + siny) / (1 - siny)) / (4 * Math.PI))};
    }

    public Point toScreenLocation(LatLng location) {
        double scale = Math.pow(2, camera.zoom);
        double[] c = world(camera.target);
        double[] p = world(location);
        return new Point((int) Math.round((p[0] - c[0]) * scale + width / 2.0),
                (int) Math.round((p[1] - c[1]) * scale + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = Math.pow(2, camera.zoom);
        double[] c = world(camera.target);
        double x = c[0] + (point.x - width / 2.0) / scale;
        double y = c[1] + (point.y - height / 2.0) / scale;
        double lng = x / 256 * 360 - 180;
        double n = Math.PI - 2 * Math.PI * y / 256;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(new LatLngBounds(nearLeft, farRight));
    }
}
