/*
 * Callback contract for a provider's location fixes, status changes, enable and disable events,
 * and failed updates.
 */
package com.dorvofen.location_core;

import android.location.Location;
import android.os.Bundle;

/**
 * Receives the updates of a {@link PwLocationProvider}.
 */
public interface PwLocationListener {

    void onLocationChanged(Location location);

    void onStatusChanged(String provider, int status, Bundle extras);

    void onProviderEnabled(String provider);

    void onProviderDisabled(String provider);

    /**
     * Failures arrive as a result code object, not as a Location.
     */
    void onLocationUpdateFailed(PwLocationUpdateResult result);
}
