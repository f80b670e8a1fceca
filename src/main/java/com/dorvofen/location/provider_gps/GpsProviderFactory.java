/*
 * Builds GPS location providers on request for the location core. The context passed at creation
 * is held only through a weak reference.
 */
package com.dorvofen.location.provider_gps;

import android.content.Context;

import com.dorvofen.location_core.LocationProviderFactory;
import com.dorvofen.location_core.PwLocationProvider;

import java.lang.ref.WeakReference;

public class GpsProviderFactory implements LocationProviderFactory {
    WeakReference<Context> weakContext;

    public static GpsProviderFactory create(Context context) {
            return new GpsProviderFactory(context);
    }

    private GpsProviderFactory(Context context) {
        weakContext = new WeakReference<>(context);
    }

    @Override
    public PwLocationProvider createLocationProvider() {
        Context context = weakContext.get();
        // Once the context has been garbage-collected, no provider can be built, and callers
        // receive null.
        if (context == null) {
            return null;
        }
        return new PwGpsLocationProvider(context);
    }
}
