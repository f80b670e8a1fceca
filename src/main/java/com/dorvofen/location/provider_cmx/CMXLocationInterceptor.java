/*
 * Passes each location callback unchanged to the listener held by PwLocationInterceptor, with no
 * filtering or transformation.
 */
package com.dorvofen.location.provider_cmx;

import android.location.Location;
import android.os.Bundle;

import com.dorvofen.location_core.PwLocationInterceptor;

class CMXLocationInterceptor extends PwLocationInterceptor {

    @Override
    public void onLocationChanged(Location location) {
        // A listener must be set before any callback arrives, because getPwLocationListener() is
        // used without a null check.
        this.getPwLocationListener().onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        this.getPwLocationListener().onStatusChanged(provider, status, extras);
    }

    @Override
    public void onProviderEnabled(String provider) {
        this.getPwLocationListener().onProviderEnabled(provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        this.getPwLocationListener().onProviderDisabled(provider);
    }

}
