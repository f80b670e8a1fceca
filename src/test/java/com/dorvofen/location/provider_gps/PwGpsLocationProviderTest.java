/*
 * Checks the GPS provider built on the platform `LocationManager`. A simulated fix must reach the
 * listener once, unchanged and tagged `GPS` in its extras. After `removeLocationUpdates`, a second
 * fix must not be delivered. Availability must hold while either the GPS or the network platform
 * provider is enabled.
 */
package com.dorvofen.location.provider_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;

import com.dorvofen.location_core.PwLocationListener;
import com.dorvofen.location_core.PwLocationProvider;
import com.dorvofen.location_core.PwLocationUpdateResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PwGpsLocationProviderTest {

    private final List<Location> received = new ArrayList<>();

    private final PwLocationListener listener = new PwLocationListener() {
        @Override public void onLocationChanged(Location location) { received.add(location); }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
        @Override public void onProviderEnabled(String provider) { }
        @Override public void onProviderDisabled(String provider) { }
        @Override public void onLocationUpdateFailed(PwLocationUpdateResult result) { }
    };

    @Test
    public void platformLocationReachesListenerTaggedGpsUntilRemoved() {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted so the provider's platform update request can be made.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        PwLocationProvider provider = GpsProviderFactory.create(app).createLocationProvider();

        provider.requestLocationUpdates(listener);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(36.1699);
        fix.setLongitude(-115.1398);
        shadowOf(locationManager).simulateLocation(fix);
        // The fix is delivered through the main looper, so idling it runs the listener.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        Location location = received.get(0);
        assertEquals(36.1699, location.getLatitude(), 1e-9);
        assertEquals(-115.1398, location.getLongitude(), 1e-9);
        assertEquals("GPS", location.getExtras().getString("com.dorvofen.location.LocationExtras.Provider"));

        provider.removeLocationUpdates(listener);
        // The same fix is sent again after removal; the count staying at 1 shows the platform
        // listener was unregistered.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }

    @Test
    public void availableWhileEitherPlatformProviderIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        PwLocationProvider provider = GpsProviderFactory.create(app).createLocationProvider();

        // GPS off with network on must still count as available. Turning network off too must make
        // the provider unavailable.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(provider.isAvailable());
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(provider.isAvailable());
    }
}
