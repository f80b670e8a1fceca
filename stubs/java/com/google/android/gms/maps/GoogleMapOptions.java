/*
 * Stand-in for Google Maps (play-services-maps needs the Play services app, which can't be had here;
 * see README, "Stand-ins"). Options for a MapView (none are read by the stand-in).
 */
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    public GoogleMapOptions() {
    }
}
