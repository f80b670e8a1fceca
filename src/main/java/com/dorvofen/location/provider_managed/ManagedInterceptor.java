package com.dorvofen.location.provider_managed;

import android.location.Location;

import com.dorvofen.location_core.PwLocationInterceptor;

/**
 * Interceptor of the managed provider: forwards locations unchanged to the listener.
 */
class ManagedInterceptor extends PwLocationInterceptor {

    @Override
    public void onLocationChanged(Location location) {
        getPwLocationListener().onLocationChanged(location);
    }
}
