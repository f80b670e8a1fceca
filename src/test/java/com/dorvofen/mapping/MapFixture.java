package com.dorvofen.mapping;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.dorvofen.core.PwCoreSession;
import com.dorvofen.location.provider_gps.GpsProviderFactory;
import com.dorvofen.location_core.PwLocationProvider;
import com.dorvofen.mapping.manager.Callback;
import com.dorvofen.mapping.manager.DorvofenMapManager;
import com.dorvofen.mapping.manager.MappingProvider;
import com.dorvofen.mapping.model.Building;
import com.dorvofen.standin.MappingServer;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The map screen's set-up as WayfindingActivity does it: keys registered, a MapFragment in an
 * activity, the DorvofenMap handed to a DorvofenMapManager, and buildings added through it,
 * against the mapping stand-in server; the device's position comes from the SDK's GPS provider,
 * fed by the platform's location manager.
 */
final class MapFixture {
    final MappingServer server = MappingServer.get();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final DorvofenMap map;
    final DorvofenMapManager manager;

    MapFixture() {
        server.clearRequests();
        server.clearDeviceLocations();
        // The device's Android id (the session's device id where there is no advertising id).
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        PwCoreSession.killSession();
        PwCoreSession.getInstance().registerKeys(activity);
        await(() -> "test-device".equals(PwCoreSession.getInstance().getSessionData().getDeviceId()));
        // Android creates the manifest's providers when the app starts; Robolectric on first use.
        Robolectric.setupContentProvider(MappingProvider.class, "com.mirorex.mobileapp.Dorvofen.MappingProvider");
        MapFragment fragment = new MapFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        AtomicReference<DorvofenMap> ready = new AtomicReference<>();
        fragment.getDorvofenMapAsync(ready::set);
        await(() -> ready.get() != null);
        map = ready.get();
        manager = DorvofenMapManager.create(activity);
        manager.setDorvofenMap(map);
    }

    /** addBuilding as WayfindingActivity calls it; the building, or the failure it reported. */
    Object addBuilding(long id) {
        AtomicReference<Object> result = new AtomicReference<>();
        manager.addBuilding(id, new Callback<Building>() {
            @Override
            public void onSuccess(Building building) {
                result.set(building);
            }

            @Override
            public void onFailure(Throwable throwable) {
                result.set(throwable);
            }
        });
        await(() -> result.get() != null);
        return result.get();
    }

    Building loadBuilding() {
        return (Building) addBuilding(MappingServer.BUILDING_ID);
    }

    /** The SDK's GPS provider, on this device with location permission. */
    PwLocationProvider gps() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return GpsProviderFactory.create(activity).createLocationProvider();
    }

    /** A GPS fix x metres east and y metres north of the made building's corner, on a floor. */
    void locate(double x, double y, long floorId) {
        double[] latLng = MappingServer.latLng(x, y);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latLng[0]);
        location.setLongitude(latLng[1]);
        location.setAccuracy(3);
        location.setTime(System.currentTimeMillis());
        Bundle extras = new Bundle();
        extras.putLong("com.dorvofen.location.LocationExtras.FloorId", floorId);
        location.setExtras(extras);
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    LocationManager locationManager() {
        return activity.getSystemService(LocationManager.class);
    }

    /** Runs the main looper (and lets background threads work) until the condition holds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out " + MappingServer.get().requests(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
