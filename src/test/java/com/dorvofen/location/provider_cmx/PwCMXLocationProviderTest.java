/*
 * Checks the CMX location provider against the CmxServer. In the first test, the server is told it
 * sees this device at the venue, and the hashed MAC address the server expects is stored. The
 * provider is built with a floor mapping from key "3" to floor 4242. It must then deliver the
 * server's position with that floor id and provider `MSE` in its extras. In the second test there
 * is no stored hash, and the request must fail with result code 8 and deliver no location.
 */
package com.dorvofen.location.provider_cmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.dorvofen.core.PwCoreSession;
import com.dorvofen.location_core.PwLocationListener;
import com.dorvofen.location_core.PwLocationProvider;
import com.dorvofen.location_core.PwLocationUpdateResult;
import com.dorvofen.standin.CmxServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PwCMXLocationProviderTest {

    private static final String VENUE = "venue-guid-1";

    /**
     * Both lists are filled by the listener callbacks and polled by `waitFor`.
     */
    private final List<Location> received = new ArrayList<>();
    private final List<Integer> failures = new ArrayList<>();
    private final PwLocationListener listener = new PwLocationListener() {
        @Override public void onLocationChanged(Location location) { received.add(location); }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
        @Override public void onProviderEnabled(String provider) { }
        @Override public void onProviderDisabled(String provider) { }
        @Override public void onLocationUpdateFailed(PwLocationUpdateResult result) { failures.add(result.getResultCode()); }
    };
    private Application app;
    private CmxServer server;

    @Before
    public void setUp() {
        server = CmxServer.get();
        app = RuntimeEnvironment.getApplication();
        PwCoreSession.killSession();
        PwCoreSession.getInstance().registerKeys(app);
    }

    @After
    public void tearDown() {
        // Releases the shared server after each test.
        CmxServer.release();
    }

    /**
     * Runs the main looper and sleeps 20 ms per round until the list has an entry or 10 s pass. It
     * does not fail on timeout; the assertions that follow do.
     */
    private void waitFor(List<?> list) {
        long end = System.currentTimeMillis() + 10000;
        while (list.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
    }

    @Test
    public void pollsTheServerAndDeliversTheBlueDotWithItsFloorId() {
        String deviceId = PwCoreSession.getInstance().getSessionData().getDeviceId();
        server.see(deviceId, VENUE, 7, 3, 1, 36.12609, -115.16578);
        // `CmxServer.hashOf` derives the hash from the same device id and venue the server was
        // given, so the provider's stored value matches what the server looks up.
        new LocationUtil().storeMacAddressInSharePreferences(app, CmxServer.hashOf(deviceId, VENUE));
        PwLocationProvider provider = CMXProviderFactory.create(app, VENUE, Collections.singletonMap("3", 4242L))
                .createLocationProvider();

        provider.requestLocationUpdates(listener);
        waitFor(received);
        provider.removeLocationUpdates(listener);

        Location location = received.get(0);
        assertEquals(36.12609, location.getLatitude(), 1e-6);
        assertEquals(-115.16578, location.getLongitude(), 1e-6);
        // 4242 comes from the `{"3": 4242}` mapping passed to the factory, not from the server
        // directly.
        assertEquals(4242L, location.getExtras().getLong("com.dorvofen.location.LocationExtras.FloorId"));
        assertEquals("MSE", location.getExtras().getString("com.dorvofen.location.LocationExtras.Provider"));
    }

    @Test
    public void withoutHashedMacAddressTheUpdateFails() {
        // Removed explicitly so the hash is absent whatever an earlier test stored.
        new LocationUtil().removeHashedMacAddressFromSharedPreferences(app);
        PwLocationProvider provider = CMXProviderFactory.create(app, VENUE).createLocationProvider();

        provider.requestLocationUpdates(listener);
        waitFor(failures);
        provider.removeLocationUpdates(listener);

        // Exactly one failure, with code 8, and no location was delivered.
        assertEquals(Collections.singletonList(8), failures);
        assertTrue(received.isEmpty());
    }
}
