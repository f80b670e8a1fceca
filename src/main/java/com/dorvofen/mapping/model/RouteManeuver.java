/*
 * Holds a maneuver's options together with the map and Context it was created for; the
 * Context-only constructor leaves the map null.
 */
package com.dorvofen.mapping.model;

import android.content.Context;

import com.dorvofen.mapping.DorvofenMap;

public class RouteManeuver {
    private final RouteManeuverOptions options;
    private final DorvofenMap map;
    private final Context context;


    public RouteManeuver(DorvofenMap map, RouteManeuverOptions options) {
        this.map = map;
        this.context = map.getContext();
        this.options = options;
    }

    public RouteManeuver(Context context, RouteManeuverOptions options) {
        this.map = null;
        this.context = context;
        this.options = options;
    }
}
