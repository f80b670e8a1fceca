/*
 * Fills in a floor id before passing locations on: it looks up the location's map index extra in
 * the injected map and stores the matching id under a fixed extras key. Status and
 * enabled/disabled events pass through untouched.
 */
package com.dorvofen.location_core;

import android.location.Location;
import android.os.Bundle;

import java.util.Map;

/**
 * Translates the provider's map index (extra "mapIndex") into the floor id given by the map and
 * puts it in the location's extras before forwarding to the listener.
 */
public class PwFloorIdMapLocationInterceptor extends PwLocationInterceptor {

    /**
     * Full extras key under which the translated floor id is written.
     */
    private static final String EXTRA_FLOOR_ID = "com.dorvofen.location.LocationExtras.FloorId";

    /**
     * Keyed by the map index string exactly as it appears in the extras.
     */
    private final Map<String, Long> floorIdMap;

    public PwFloorIdMapLocationInterceptor(Map<String, Long> floorIdMap) {
        this.floorIdMap = floorIdMap;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A location without extras, or whose map index has no entry in the map, is forwarded
        // unchanged.
        Bundle extras = location.getExtras();
        if (extras != null) {
            Long floorId = floorIdMap.get(extras.getString(KEY_EXTRA_MAP_INDEX));
            if (floorId != null) {
                extras.putLong(EXTRA_FLOOR_ID, floorId);
                // The bundle is set back on the location so that the added floor id travels with
                // it.
                location.setExtras(extras);
            }
        }
        // Forwarding happens whether or not a floor id was found.
        getPwLocationListener().onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        getPwLocationListener().onStatusChanged(provider, status, extras);
    }

    @Override
    public void onProviderEnabled(String provider) {
        getPwLocationListener().onProviderEnabled(provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        getPwLocationListener().onProviderDisabled(provider);
    }
}
