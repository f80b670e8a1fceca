package com.dorvofen.mapping.model;

import androidx.annotation.ColorRes;

import com.dorvofen.mapping.R;

/**
 * Pre-built class for consumers to create their own route configuration for rendering routes.
 */
public class RouteConfig {
    /**
     * The color fields hold color resource ids, not ARGB values. RouteStep turns them into colors
     * with ContextCompat.getColor.
     */
    int routeColor = R.color.pw_route_color;

    /**
     * Widths are handed unchanged to PolylineOptions.width, which takes screen pixels.
     */
    int routeStrokeWidth = 10;

    int maneuverColor = R.color.pw_maneuver_color;

    int maneuverStrokeWidth = 8;

    int maneuverDirectionColor = R.color.pw_maneuver_direction_color;

    int maneuverDirectionStrokeWidth = 24;

    /**
     * Set the color for the default route line using a color resource (e.g. R.color.my_route_color).
     */
    public void setRouteColor(@ColorRes int color) {
        routeColor = color;
    }

    public int getRouteColor() {
        return routeColor;
    }

    public int getManeuverColor() {
        return maneuverColor;
    }

    /**
     * Sets the color for the maneuver line using a resource (e.g. R.color.my_maneuver_color).
     */
    public void setManeuverColor(@ColorRes int color) {
        maneuverColor = color;
    }

    public int getRouteStrokeWidth() {
        return routeStrokeWidth;
    }

    /**
     * No range check is made. Any int, including zero or a negative one, goes straight to the
     * polyline.
     */
    public void setRouteStrokeWidth(int width) {
        routeStrokeWidth = width;
    }

    public int getManeuverStrokeWidth() {
        return maneuverStrokeWidth;
    }

    public void setManeuverStrokeWidth(int width) {
        maneuverStrokeWidth = width;
    }

    public int getManeuverDirectionColor() {
        return maneuverDirectionColor;
    }

    /**
     * Expects a resource id, like the other color setters, not a resolved color.
     */
    public void setManeuverDirectionColor(@ColorRes int color) {
        maneuverDirectionColor = color;
    }

    public int getManeuverDirectionStrokeWidth() {
        return maneuverDirectionStrokeWidth;
    }

    public void setManeuverDirectionStrokeWidth(int width) {
        maneuverDirectionStrokeWidth = width;
    }
}
