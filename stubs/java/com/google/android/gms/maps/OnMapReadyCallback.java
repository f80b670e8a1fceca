/*
 * Stand-in for Google Maps (play-services-maps needs the Play services app, which can't be had here;
 * see README, "Stand-ins"). Called when the stand-in map is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
