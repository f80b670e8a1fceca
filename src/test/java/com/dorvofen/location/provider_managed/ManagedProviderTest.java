package com.dorvofen.location.provider_managed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvofen.core.PwCoreSession;
import com.dorvofen.location.provider_managed.internal.service.BeaconReceived;
import com.dorvofen.location_core.PwLocationListener;
import com.dorvofen.location_core.PwLocationUpdateResult;
import com.dorvofen.standin.CmxServer;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManagedProviderTest {

    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    private static final String FLOOR_ID_EXTRA = "com.dorvofen.location.LocationExtras.FloorId";

    private static final String BUILDING = """
        {"id": "55", "name": "Tower", "streetAddress": "1 Main St",
         "android": {"markovNumReadings": 50, "markovReadingInterval": 0.1, "markovWalkThresholdMin": 0.0002,
           "markovWalkThresholdMax": 0.01, "markovMaxQueueSize": 50, "markovComputedSpeedLinearValue1": 148.4,
           "markovComputedSpeedLinearValue2": 0.65, "beaconBlackoutDurationWhenLostTop": 7, "beaconMinToEnterFloor": 2,
           "beaconMinToStayOnFloor": 1, "beaconMaxSampleAgeWalking": 4, "beaconMaxSampleAgeStationary": 15,
           "beaconMinSamplesToCalculateWalking": 2, "beaconMinSamplesToCalculateStationary": 3, "cameraHeight": 1,
           "beaconFamilies": [{"description": "Tower beacons", "uuid": "%s", "beaconPortalPowerNearby": -65,
             "beaconPortalPowerDelta": 5, "minBeaconPower": -95, "maxBeaconPowerStdDev": 10,
             "minBeaconSamplesPerSecond": 0.5, "maxBeaconSampleBad": 0.3, "attenuation": 2}]},
         "floors": [{"id": 101, "level": 0, "referencePoints": {
           "topLeft": {"latitude": 36.1005, "longitude": -115.1001}, "topRight": {"latitude": 36.1005, "longitude": -115.0994},
           "bottomLeft": {"latitude": 36.0999, "longitude": -115.1001}, "bottomRight": {"latitude": 36.0999, "longitude": -115.0994}}}],
         %s}
        """;
    private static final String PRISM = """
        "prismConfig": {"floors": [{"maasId": 101, "id": 101, "uuids": ["%s"]}], "confidenceFactor": 0.9,
           "acceptanceRadius": 10, "movingMaxWindow": 5, "stationaryMaxWindow": 20, "elmMovingMaxWindow": 5,
           "elmStationaryMaxWindow": 30}""".formatted(UUID);
    private static final String CMX = """
        "cmxConfig": {"venueGuid": "venue-55", "floorIDMapping": {"3": 101}, "confidenceFactor": 0.8,
           "minimalStationaryTime": 3, "maximumLingeringTime": 10}""";
    private static final String POINTS = """
        {"data": [
          {"id": 1, "floorId": 101, "name": "West", "level": 0, "description": "", "metaData": {}, "location": {"latitude": 36.1000, "longitude": -115.1000}},
          {"id": 2, "floorId": 101, "name": "East", "level": 0, "description": "", "metaData": {}, "location": {"latitude": 36.1000, "longitude": -115.0995}},
          {"id": 3, "floorId": 101, "name": "North", "level": 0, "description": "", "metaData": {}, "location": {"latitude": 36.1004, "longitude": -115.0995}}]}
        """;
    private static final String SEGMENTS = """
        {"data": [{"id": 10, "startPointId": 1, "endPointId": 2, "floorId": 101},
                  {"id": 11, "startPointId": 2, "endPointId": 3, "floorId": 101}]}
        """;
    private static final String BEACONS = """
        {"data": [
          {"id": "b1", "uuid": "%1$s", "major": 1, "minor": 1, "name": "B1", "floorId": 101, "floorLevel": 0, "avgRSSIAtOneMeter": -59.5, "deploymentHeight": 1, "isPortal": false, "location": {"latitude": 36.10002, "longitude": -115.09998}},
          {"id": "b2", "uuid": "%1$s", "major": 1, "minor": 2, "name": "B2", "floorId": 101, "floorLevel": 0, "avgRSSIAtOneMeter": -59.5, "deploymentHeight": 1, "isPortal": false, "location": {"latitude": 36.10002, "longitude": -115.09952}},
          {"id": "b3", "uuid": "%1$s", "major": 1, "minor": 3, "name": "B3", "floorId": 101, "floorLevel": 0, "avgRSSIAtOneMeter": -59.5, "deploymentHeight": 1, "isPortal": false, "location": {"latitude": 36.10038, "longitude": -115.09952}}]}
        """.formatted(UUID);
    // snapshot, latitude, longitude, heading, uuid, major, minor, rssi, deviation, chirps
    private static final String FINGERPRINT = String.join("\n",
            "1,36.1000,-115.0999,0.0," + UUID + ",1,1,-60.0,0.0,1",
            "1,36.1000,-115.0999,0.0," + UUID + ",1,2,-85.0,0.0,1",
            "1,36.1000,-115.0999,0.0," + UUID + ",1,3,-90.0,0.0,1",
            "2,36.1000,-115.0996,0.0," + UUID + ",1,1,-84.0,0.0,1",
            "2,36.1000,-115.0996,0.0," + UUID + ",1,2,-61.0,0.0,1",
            "2,36.1000,-115.0996,0.0," + UUID + ",1,3,-80.0,0.0,1");

    private final List<Location> locations = new ArrayList<>();
    private final PwLocationListener listener = new PwLocationListener() {
        @Override public void onLocationChanged(Location location) { locations.add(location); }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
        @Override public void onProviderEnabled(String provider) { }
        @Override public void onProviderDisabled(String provider) { }
        @Override public void onLocationUpdateFailed(PwLocationUpdateResult result) { }
    };
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE,
                Sensor.TYPE_PRESSURE, Sensor.TYPE_GAME_ROTATION_VECTOR}) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
    }

    private void writeBundle(String buildingId, String providerConfig, boolean withFingerprint) throws IOException {
        File dir = new File(app.getFilesDir(), "bundles/" + buildingId);
        dir.mkdirs();
        String[][] files = {{"building.json", BUILDING.formatted(UUID, providerConfig)}, {"points.json", POINTS}, {"segments.json", SEGMENTS},
                {"hardware.json", "{\"hardware\": {\"android\": {\"beaconMinToEnterFloor\": 2}}}"},
                {"beaconFloorMap.json", BEACONS}, {"fingerprint_101.csv", withFingerprint ? FINGERPRINT : null}};
        for (String[] file : files) {
            if (file[1] != null) {
                Files.write(new File(dir, file[0]).toPath(), file[1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private PwManagedLocationProvider createProvider(String buildingId) {
        // As WayfindingActivity builds it.
        ManagedProviderFactory factory = new ManagedProviderFactory.ManagedProviderFactoryBuilder()
                .application(app)
                .context(new WeakReference<Context>(app))
                .buildingId(buildingId)
                .build();
        return (PwManagedLocationProvider) factory.createLocationProvider();
    }

    private void hear(int... rssiByMinor) {
        // What SDKBeaconService broadcasts for a ranging batch.
        List<Beacon> batch = new ArrayList<>();
        for (int minor = 1; minor <= rssiByMinor.length; minor++) {
            batch.add(new Beacon.Builder().setId1(UUID).setId2("1").setId3(String.valueOf(minor))
                    .setRssi(rssiByMinor[minor - 1]).setTxPower(-59).build());
        }
        Intent intent = new Intent("com.dorvofen.location.provider_managed.action.beacons_received");
        intent.putExtra("com.dorvofen.location.provider_managed.extra.beacons", new BeaconReceived(batch));
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
    }

    private void walk(Duration duration) {
        android.hardware.SensorManager manager = (android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            float swing = (ms / 100) % 2 == 0 ? 3f : -3f;
            SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[]{0.5f, swing, 9.8f})
                    .setTimestamp(ms * 1000000L).build();
            shadowOf(manager).sendSensorEventToListeners(event);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void waitUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            SystemClock.sleep(20);
        }
    }

    private static double meters(Location location, double latitude, double longitude) {
        float[] result = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, result);
        return result[0];
    }

    @Test
    public void beaconsAndSensorsGiveEnginePositionsWithFloorUntilRemoved() throws IOException {
        writeBundle("55", PRISM, true);
        PwManagedLocationProvider provider = createProvider("55");

        provider.requestLocationUpdates(listener);
        hear(-84, -60, -82);
        walk(Duration.ofMillis(1500));

        assertFalse(locations.isEmpty());
        Location first = locations.get(0);
        assertEquals(101L, first.getExtras().getLong(FLOOR_ID_EXTRA));
        // Nearest to the loudest beacon B2, snapped onto one of the floor's segments.
        assertTrue(meters(first, 36.10002, -115.09952) < meters(first, 36.10002, -115.09998));
        assertTrue(first.getLatitude() == 36.1000 || first.getLongitude() == -115.0995);
        // Once the floor's fingerprint is loaded, positions follow its best matching snapshot (2).
        Location last = locations.get(locations.size() - 1);
        assertTrue(meters(last, 36.1000, -115.0996) < 10);

        hear(-60, -86, -90);
        walk(Duration.ofMillis(1000));
        hear(-60, -86, -90);
        walk(Duration.ofMillis(1000));
        last = locations.get(locations.size() - 1);
        assertTrue(meters(last, 36.1000, -115.0999) < 10);

        provider.removeLocationUpdates(listener);
        int count = locations.size();
        hear(-84, -60, -82);
        walk(Duration.ofMillis(1500));
        assertEquals(count, locations.size());
    }

    @Test
    public void bundleWithoutFingerprintFilesDoesNotStart() throws IOException {
        writeBundle("56", PRISM, false);
        PwManagedLocationProvider provider = createProvider("56");

        provider.requestLocationUpdates(listener);
        hear(-84, -60, -82);
        walk(Duration.ofMillis(1500));

        assertTrue(locations.isEmpty());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == android.util.Log.ERROR
                && log.msg.equals(" Location provider initialization failure: No valid providers")));
    }

    @Test
    public void cmxServerPositionsReachListenerWithMappedFloor() throws IOException {
        CmxServer server = CmxServer.get();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-57");
        PwCoreSession.killSession();
        PwCoreSession.getInstance().registerKeys(app);
        waitUntil(() -> "android-id-57".equals(PwCoreSession.getInstance().getSessionData().getDeviceId()));
        server.see("android-id-57", "venue-55", 55, 3, 0, 36.10001, -115.09970);
        writeBundle("57", CMX, true);
        PwManagedLocationProvider provider = createProvider("57");

        provider.requestLocationUpdates(listener);
        waitUntil(() -> !locations.isEmpty());
        provider.removeLocationUpdates(listener);

        Location location = locations.get(0);
        assertEquals(101L, location.getExtras().getLong(FLOOR_ID_EXTRA));
        // The server's position, snapped onto the West-East segment.
        assertEquals(36.1000, location.getLatitude(), 1e-9);
        assertEquals(-115.09970, location.getLongitude(), 1e-6);
        assertFalse(server.registered().isEmpty());
    }
}
