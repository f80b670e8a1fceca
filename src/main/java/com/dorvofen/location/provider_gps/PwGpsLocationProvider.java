/*
 * Feeds platform location fixes to one location-core listener. It requests updates from both the
 * network and GPS providers and tags each fix's extras with a provider marker before forwarding
 * it. requestLocationUpdates must run before any fix arrives, because onLocationChanged forwards
 * to the listener that call stores. Enable and disable events from either platform provider toggle
 * the inherited updating flag.
 */
package com.dorvofen.location.provider_gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.dorvofen.location_core.PwAbstractLocationProvider;
import com.dorvofen.location_core.PwLocationListener;

/**
 * Location provider built on the platform LocationManager, using both the GPS and the
 * network providers.
 */
public class PwGpsLocationProvider extends PwAbstractLocationProvider implements LocationListener {
    private static final String TAG = "PwGpsLocationProvider";

    private LocationManager mLocationManager;
    private PwLocationListener mPwLocationListener;

    public PwGpsLocationProvider(Context context) {
        super(context);
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public boolean isAvailable() {
        // Reports available when either provider is on, so a device with only network location
        // still counts.
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void requestLocationUpdates(PwLocationListener listener) {
        super.requestLocationUpdates(listener);

        // Only the latest listener is kept; a listener passed earlier stops receiving fixes.
        mPwLocationListener = listener;
        // Zero minimum time and distance ask for every fix. Both registrations use this object, so
        // one removeUpdates call ends both.
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    }

    @Override
    public void removeLocationUpdates(PwLocationListener listener) {
        super.removeLocationUpdates(listener);

        mLocationManager.removeUpdates(this);
    }

    @Override
    public String locationProviderName() {
        return "GPS";
    }

    @Override
    public void onLocationChanged(Location location) {

        // A platform Location may carry no extras, so an empty bundle is attached before the
        // marker is written.
        if (location.getExtras() == null) {
            location.setExtras(new Bundle());
        }
        location.getExtras().putString("com.dorvofen.location.LocationExtras.Provider", "GPS");

        mPwLocationListener.onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {
        // The flag follows whichever provider changed last. For example, GPS being disabled sets
        // it false even while network location stays on.
        mUpdating = true;
    }

    @Override
    public void onProviderDisabled(String s) {
        mUpdating = false;
    }

    @Override
    public String getSettingIntentAction() {
        return Settings.ACTION_LOCATION_SOURCE_SETTINGS;
    }
}
