/*
 * Fetches the device's last known location from Google Play services' fused provider and hands it
 * to a callback. Null is delivered when fine location permission is missing or the lookup throws
 * SecurityException. Otherwise the result arrives later through the task's success listener.
 */
package com.dorvofen.core.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.dorvofen.core.PwLog;

public final class LocationConnector {

    private static final String TAG = "LocationConnector";

    private LocationConnector() {
    }

    public static void getLastKnownServicesLocation(final Context context, final OnLocationReceivedListener callback) {
        // Must check permissions first, else services will throw an exception
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            PwLog.e(TAG, "fine location not granted!");
            // On this path the callback runs synchronously, before the method returns, unlike the
            // success path.
            callback.onLocationReceived(null);
            return;
        }
        
        try {
            final FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
            // Only a success listener is attached, so if the task fails the callback is not
            // invoked.
            client.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // location can itself be null when the provider has no last fix.
                    callback.onLocationReceived(location);
                }
            });
        } catch (SecurityException e) {
            callback.onLocationReceived(null);
        }
    }
    
    /**
     * Receives the location, or null when none is available.
     */
    public interface OnLocationReceivedListener {
        void onLocationReceived(Location location);
    }
}
