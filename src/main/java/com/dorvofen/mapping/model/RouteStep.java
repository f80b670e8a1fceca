/*
 * Wraps one route step's options and, when built with a DorvofenMap, the polyline drawn for it.
 * The map constructor styles the line from the map's RouteConfig, adds it at z-index 1 and keeps
 * it. The options-only constructor draws nothing and turns setVisible into a no-op.
 */
package com.dorvofen.mapping.model;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dorvofen.mapping.DorvofenMap;

public class RouteStep {
    private Polyline line;
    private PolylineOptions lineOptions;
    private final RouteStepOptions options;
    private boolean enableRouteLine = true;

    public RouteStep(DorvofenMap map, RouteStepOptions options) {
        this.options = options;

        lineOptions = new PolylineOptions();
        lineOptions.zIndex(1);
        lineOptions.width(map.getRouteConfig().getRouteStrokeWidth());
        // RouteConfig holds a color resource id, so ContextCompat resolves it to an actual color
        // int for the line.
        lineOptions.color(ContextCompat.getColor(map.getContext(),
                map.getRouteConfig().getRouteColor()));
        for (PointOptions pointOptions : options.points) {
            lineOptions.add(pointOptions.getLocation());
        }

        // The polyline is shown as soon as it is added, since PolylineOptions defaults to visible;
        // Route hides it later through setVisible.
        line = map.getGoogleMap().addPolyline(lineOptions);
    }

    public RouteStep(RouteStepOptions options) {
        this.options = options;
        enableRouteLine = false;
    }

    public long getBuildingId() {
        return options.buildingId;
    }

    public long getFloorId() {
        return options.floorId;
    }

    public void setVisible(boolean visible) {
        if (enableRouteLine)
            line.setVisible(visible);
    }

    public void remove() {
        if (line != null) {
            line.remove();
        }
    }
}
