/*
 * Drives `PwManagedLocationProvider` end to end from a bundle written under `files/bundles/<id>`.
 * Each bundle holds a building whose provider config fragment selects one source: beacons with
 * fingerprints (PRISM), the CMX server, platform GPS, or the beacon cloud (VBLE). The test feeds
 * BLE ranging batches, accelerometer swings, platform fixes and raw scan results. It checks that
 * delivered locations carry the expected floor id, land on the bundle's segments or the source's
 * position, and stop after `removeLocationUpdates`. Broken bundles must start nothing. `setUp`
 * enables the BLE feature and registers sensors before any provider is built.
 */
package com.dorvofen.location.provider_managed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.dorvofen.core.PwCoreSession;
import com.dorvofen.location.provider_managed.internal.service.SDKBeaconService;
import com.dorvofen.location_core.PwLocationListener;
import com.dorvofen.location_core.PwLocationUpdateResult;
import com.dorvofen.standin.CmxServer;
import com.dorvofen.standin.VbleRegistrationServer;
import com.dranotia.server.BeaconCloudServer;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    /**
     * The bundle's beacon UUID. It appears in the beacon family, the PRISM floor, every BEACONS
     * entry and every fingerprint row.
     */
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    /**
     * Used only by the beacon-cloud test's beacons and advertisements.
     */
    private static final String VBLE_UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    private static final String FLOOR_ID_EXTRA = "com.dorvofen.location.LocationExtras.FloorId";

    /**
     * The first %s is the beacon family UUID and the second is a provider config fragment. Floors
     * 101 (level 0) and 102 (level 1) share corners spanning latitude 36.0999–36.1005 and
     * longitude -115.1001 to -115.0994.
     */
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
           "bottomLeft": {"latitude": 36.0999, "longitude": -115.1001}, "bottomRight": {"latitude": 36.0999, "longitude": -115.0994}}},
           {"id": 102, "level": 1, "referencePoints": {
           "topLeft": {"latitude": 36.1005, "longitude": -115.1001}, "topRight": {"latitude": 36.1005, "longitude": -115.0994},
           "bottomLeft": {"latitude": 36.0999, "longitude": -115.1001}, "bottomRight": {"latitude": 36.0999, "longitude": -115.0994}}}],
         %s}
        """;
    /**
     * Floor 101 ranges the bundle UUID. The fragment is formatted once at class load.
     */
    private static final String PRISM = """
        "prismConfig": {"floors": [{"maasId": 101, "id": 101, "uuids": ["%s"]}], "confidenceFactor": 0.9,
           "acceptanceRadius": 10, "movingMaxWindow": 5, "stationaryMaxWindow": 20, "elmMovingMaxWindow": 5,
           "elmStationaryMaxWindow": 30}""".formatted(UUID);
    /**
     * Maps "Floor 1" to floor 101 and "Floor 2" to floor 102 over the same corners. The SDK key
     * matches the one registered with `VbleRegistrationServer` in the cloud test.
     */
    private static final String VBLE = """
        "vbleConfig": {"confidenceFactor": 0.7, "mobileSdkKey": "sdk-key-58", "type": 1, "floors": [{"id": "Floor 1",
           "maasId": 101, "upperLeft": {"latitude": 36.1005, "longitude": -115.1001},
           "lowerRight": {"latitude": 36.0999, "longitude": -115.0994}}, {"id": "Floor 2", "maasId": 102,
           "upperLeft": {"latitude": 36.1005, "longitude": -115.1001}, "lowerRight": {"latitude": 36.0999, "longitude": -115.0994}}]}""";
    /**
     * Venue `venue-55` with server floor key "3" mapped to floor 101, matching the CMX test's
     * `see` call.
     */
    private static final String CMX = """
        "cmxConfig": {"venueGuid": "venue-55", "floorIDMapping": {"3": 101}, "confidenceFactor": 0.8,
           "minimalStationaryTime": 3, "maximumLingeringTime": 10}""";
    /**
     * Fixes from platform GPS are assigned floor 101.
     */
    private static final String GPS = """
        "gpsConfig": {"confidenceFactor": 0.6, "acceptanceRadius": 50, "defaultFloorId": 101}""";
    /**
     * West (-115.1000) and East (-115.0995) share latitude 36.1000; North lies above East at
     * 36.1004.
     */
    private static final String POINTS = """
        {"data": [
          {"id": 1, "floorId": 101, "name": "West", "level": 0, "description": "", "metaData": {}, "location": {"latitude": 36.1000, "longitude": -115.1000}},
          {"id": 2, "floorId": 101, "name": "East", "level": 0, "description": "", "metaData": {}, "location": {"latitude": 36.1000, "longitude": -115.0995}},
          {"id": 3, "floorId": 101, "name": "North", "level": 0, "description": "", "metaData": {}, "location": {"latitude": 36.1004, "longitude": -115.0995}}]}
        """;
    /**
     * Two segments on floor 101: West to East along latitude 36.1000, and East to North along
     * longitude -115.0995.
     */
    private static final String SEGMENTS = """
        {"data": [{"id": 10, "startPointId": 1, "endPointId": 2, "floorId": 101},
                  {"id": 11, "startPointId": 2, "endPointId": 3, "floorId": 101}]}
        """;
    /**
     * B1 sits near West, B2 near East and B3 near North. `%1$s` puts the one UUID into all three
     * entries.
     */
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
        // Declares BLE support on the package manager before any provider checks it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowSensorManager sensors = shadowOf((android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Registers the sensors so default-sensor lookups find them; `walk` drives the
        // accelerometer.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE,
                Sensor.TYPE_PRESSURE, Sensor.TYPE_GAME_ROTATION_VECTOR}) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
    }

    /**
     * Writes each bundle file under `filesDir/bundles/<id>`. A null content skips that file, so
     * `withFingerprint` false leaves out `fingerprint_101.csv`. `hardware.json` sets
     * `beaconMinToEnterFloor` to 2, the building's own value.
     */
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
        // The factory is declared to return a general provider; the cast is needed for the managed
        // provider's type.
        return (PwManagedLocationProvider) factory.createLocationProvider();
    }

    /** Creates the beacon service the provider started and waits until it ranges the bundle's UUID. */
    private void startBeaconService() {
        // The provider must have started `SDKBeaconService`. `getNextStartedService` consumes that
        // record, so call this once per start.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SDKBeaconService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the service is created and started here by
        // hand.
        Robolectric.buildService(SDKBeaconService.class, started).create().startCommand(0, 1);
        // Waits until the beacon library ranges a region whose first id is the bundle's UUID, so
        // `hear` has a notifier and a region to use.
        waitUntil(() -> BeaconManager.getInstanceForApplication(app).getRangedRegions().stream()
                .anyMatch(region -> UUID.equals(String.valueOf(region.getId1()))));
    }

    /** A BLE ranging batch, as the beacon library hands it to the service's range notifier. */
    private void hear(int... rssiByMinor) {
        List<Beacon> batch = new ArrayList<>();
        // Minor i+1 gets `rssiByMinor[i]`, so `hear(-84, -60, -82)` gives B1 -84, B2 -60 and B3
        // -82, all with major 1 and tx power -59.
        for (int minor = 1; minor <= rssiByMinor.length; minor++) {
            batch.add(new Beacon.Builder().setId1(UUID).setId2("1").setId3(String.valueOf(minor))
                    .setRssi(rssiByMinor[minor - 1]).setTxPower(-59).build());
        }
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);
        for (RangeNotifier notifier : beaconManager.getRangingNotifiers()) {
            // Each registered notifier receives the batch with the first ranged region.
            notifier.didRangeBeaconsInRegion(batch, beaconManager.getRangedRegions().iterator().next());
        }
    }

    private void walk(Duration duration) {
        android.hardware.SensorManager manager = (android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // One accelerometer event per 100 ms of looper time, with y alternating between +3 and -3
        // around 9.8 on z. So 1500 ms gives 15 events with timestamps in nanoseconds. Idling 100
        // ms per event lets the provider's timed work run in step.
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            float swing = (ms / 100) % 2 == 0 ? 3f : -3f;
            SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[]{0.5f, swing, 9.8f})
                    .setTimestamp(ms * 1000000L).build();
            shadowOf(manager).sendSensorEventToListeners(event);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Gives up after 30 s of real time without failing, advancing the looper 100 ms per round; the
     * caller's assertions decide the outcome.
     */
    private static void waitUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            SystemClock.sleep(20);
        }
    }

    private static double meters(Location location, double latitude, double longitude) {
        float[] result = new float[1];
        // `distanceBetween` writes the distance in metres into `result[0]`.
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, result);
        return result[0];
    }

    @Test
    public void beaconsAndSensorsGiveEnginePositionsWithFloorUntilRemoved() throws IOException {
        writeBundle("55", PRISM, true);
        PwManagedLocationProvider provider = createProvider("55");

        provider.requestLocationUpdates(listener);
        startBeaconService();
        hear(-84, -60, -82);
        walk(Duration.ofMillis(1500));

        assertFalse(locations.isEmpty());
        Location first = locations.get(0);
        assertEquals(101L, first.getExtras().getLong(FLOOR_ID_EXTRA));
        // Nearest to the loudest beacon B2, snapped onto one of the floor's segments.
        assertTrue(meters(first, 36.10002, -115.09952) < meters(first, 36.10002, -115.09998));
        // Exact equality is intended: a point snapped onto West–East has latitude exactly 36.1000,
        // and one on East–North has longitude exactly -115.0995.
        assertTrue(first.getLatitude() == 36.1000 || first.getLongitude() == -115.0995);
        // Once the floor's fingerprint is loaded, positions follow its best matching snapshot (2).
        Location last = locations.get(locations.size() - 1);
        // Snapshot 2's readings of -84, -61 and -80 are nearest the heard -84, -60 and -82, so the
        // last fix lies within 10 m of its point at -115.0996.
        assertTrue(meters(last, 36.1000, -115.0996) < 10);

        // -60, -86 and -90 match snapshot 1's -60, -85 and -90. Heard twice, with walking in
        // between, the fix moves within 10 m of its point at -115.0999.
        hear(-60, -86, -90);
        walk(Duration.ofMillis(1000));
        hear(-60, -86, -90);
        walk(Duration.ofMillis(1000));
        last = locations.get(locations.size() - 1);
        assertTrue(meters(last, 36.1000, -115.0999) < 10);

        provider.removeLocationUpdates(listener);
        int count = locations.size();
        // More beacons and walking after removal must add no location.
        hear(-84, -60, -82);
        walk(Duration.ofMillis(1500));
        assertEquals(count, locations.size());
    }

    @Test
    public void bundleWithoutFingerprintFilesDoesNotStart() throws IOException {
        // No fingerprint file is written, so no beacon service is started here, and `hear` reaches
        // only notifiers already registered.
        writeBundle("56", PRISM, false);
        PwManagedLocationProvider provider = createProvider("56");

        provider.requestLocationUpdates(listener);
        hear(-84, -60, -82);
        walk(Duration.ofMillis(1500));

        assertTrue(locations.isEmpty());
        // The error message is matched exactly, including its leading space.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == android.util.Log.ERROR
                && log.msg.equals(" Location provider initialization failure: No valid providers")));
    }

    @Test
    public void bundleWithUnreadableBeaconFileDoesNotStart() throws IOException {
        writeBundle("60", PRISM, true);
        // Truncated JSON, so the beacon file cannot be parsed.
        Files.write(new File(app.getFilesDir(), "bundles/60/beaconFloorMap.json").toPath(),
                "{\"data\": [{\"id\": \"b1\"".getBytes(StandardCharsets.UTF_8));
        PwManagedLocationProvider provider = createProvider("60");

        provider.requestLocationUpdates(listener);
        walk(Duration.ofMillis(500));

        assertTrue(locations.isEmpty());
    }

    @Test
    public void beaconWithoutUuidIsLeftOutOfRanging() throws IOException {
        writeBundle("61", PRISM, true);
        // B3's entry loses its `uuid`. The provider must still start and give locations from the
        // other beacons.
        Files.write(new File(app.getFilesDir(), "bundles/61/beaconFloorMap.json").toPath(),
                BEACONS.replace("{\"id\": \"b3\", \"uuid\": \"" + UUID + "\",", "{\"id\": \"b3\",")
                        .getBytes(StandardCharsets.UTF_8));
        PwManagedLocationProvider provider = createProvider("61");

        provider.requestLocationUpdates(listener);
        startBeaconService();
        hear(-84, -60, -82);
        walk(Duration.ofMillis(1500));
        provider.removeLocationUpdates(listener);

        assertFalse(locations.isEmpty());
    }

    @Test
    public void cmxServerPositionsReachListenerWithMappedFloor() throws IOException {
        CmxServer server = CmxServer.get();
        // The Android id is set before the session restarts. The wait then confirms the session
        // reports it as the device id before the server is primed with it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-57");
        PwCoreSession.killSession();
        PwCoreSession.getInstance().registerKeys(app);
        waitUntil(() -> "android-id-57".equals(PwCoreSession.getInstance().getSessionData().getDeviceId()));
        // Venue and server floor key "3" match `cmxConfig`, which maps that key to floor 101.
        server.see("android-id-57", "venue-55", 55, 3, 0, 36.10001, -115.09970);
        writeBundle("57", CMX, true);
        PwManagedLocationProvider provider = createProvider("57");

        provider.requestLocationUpdates(listener);
        waitUntil(() -> !locations.isEmpty());
        provider.removeLocationUpdates(listener);
        CmxServer.release();

        Location location = locations.get(0);
        assertEquals(101L, location.getExtras().getLong(FLOOR_ID_EXTRA));
        // The server's position, snapped onto the West-East segment.
        assertEquals(36.1000, location.getLatitude(), 1e-9);
        // Latitude 36.10001 snaps to 36.1000 on West–East. Longitude -115.09970 lies between West
        // and East, so it is kept.
        assertEquals(-115.09970, location.getLongitude(), 1e-6);
        // The provider registered itself with the server before polling.
        assertFalse(server.registered().isEmpty());
    }

    @Test
    public void platformGpsLocationReachesListenerOnGpsDefaultFloor() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        writeBundle("59", GPS, true);
        PwManagedLocationProvider provider = createProvider("59");

        provider.requestLocationUpdates(listener);
        // Lets the provider register its platform listener before the fix arrives.
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // 36.1012, -115.1008 lies outside the floors' corners (north of 36.1005, west of
        // -115.1001).
        fix.setLatitude(36.1012);
        fix.setLongitude(-115.1008);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        waitUntil(() -> !locations.isEmpty());
        provider.removeLocationUpdates(listener);
        // Stopping the provider also stops the platform's GPS updates.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // Outdoors: the platform's position itself, not snapped to a segment, on the gpsConfig floor.
        Location location = locations.get(0);
        assertEquals(101L, location.getExtras().getLong(FLOOR_ID_EXTRA));
        assertEquals(36.1012, location.getLatitude(), 1e-9);
        assertEquals(-115.1008, location.getLongitude(), 1e-9);
    }

    @Test
    public void beaconCloudPositionsReachListenerAndTheBluedotGoesBack() throws Exception {
        // Adds BouncyCastle only when no `BC` provider is installed yet, so repeated runs in one
        // JVM don't add it twice.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        }
        // Enables the adapter so the scanner whose callbacks `hearOverBle` uses is available.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Maps "Floor 1" (deck A, floor 101) and "Floor 2" (deck B, floor 102, above it) are 50 x 40 m over the
        // floors' corners. Beacons 1 and 2, at x 10 and 40 m, lie on deck A's West-East segment; beacon 3 is on
        // deck B, whose path runs 5 m from the top.
        BeaconCloudServer cloud = new BeaconCloudServer().org("org-58", "venue-secret")
                .beacon(VBLE_UUID, 100, 1, "map-1", 10, 33.33)
                .beacon(VBLE_UUID, 100, 2, "map-1", 40, 33.33)
                .beacon(VBLE_UUID, 100, 3, "map-2", 25, 10)
                .rest("/sites", "[{\"id\":\"site-1\",\"name\":\"Venue\",\"org_id\":\"org-58\"}]")
                .rest("/sites/site-1/devices", "[{\"id\":\"b1\",\"type\":\"ibeacon\",\"uuid\":\"" + VBLE_UUID
                        + "\",\"major\":100,\"minors\":[1,2],\"map_id\":\"map-1\",\"x\":10,\"y\":33.33,\"beam_disabled\":false},"
                        + "{\"id\":\"b3\",\"type\":\"ibeacon\",\"uuid\":\"" + VBLE_UUID
                        + "\",\"major\":100,\"minors\":[3],\"map_id\":\"map-2\",\"x\":25,\"y\":10,\"beam_disabled\":false}]")
                .rest("/sites/site-1/maps", "[{\"id\":\"map-1\",\"name\":\"Floor 1\",\"type\":\"image\",\"url\":\"\","
                        + "\"site_id\":\"site-1\",\"width_m\":50,\"height_m\":40,\"ppm\":10,\"origin_x\":0,\"origin_y\":0},"
                        + "{\"id\":\"map-2\",\"name\":\"Floor 2\",\"type\":\"image\",\"url\":\"\",\"site_id\":\"site-1\","
                        + "\"width_m\":50,\"height_m\":40,\"ppm\":10,\"origin_x\":0,\"origin_y\":0,\"wayfinding_path\":{\"nodes\":["
                        + "{\"name\":\"w\",\"position\":{\"x\":0,\"y\":50},\"edges\":{\"e\":1}},"
                        + "{\"name\":\"e\",\"position\":{\"x\":500,\"y\":50},\"edges\":{\"w\":1}}]}}]");
        // The server is started first, because its `uri()` is what the system property points the
        // client's websocket at.
        cloud.start();
        System.setProperty("dranotia.websocket.uri", cloud.uri());
        // Registers the SDK key from `vbleConfig` with the org and secret the cloud server knows.
        VbleRegistrationServer.get().org("sdk-key-58", "org-58", "venue-secret", "Venue");
        writeBundle("58", VBLE, true);
        PwManagedLocationProvider provider = createProvider("58");
        try {
            provider.requestLocationUpdates(listener);
            // The louder beacon wins, on deck A's map.
            Location location = waitForLocation(36.1000, -115.09996, 1, -45, 2, -85);
            assertEquals(101L, location.getExtras().getLong(FLOOR_ID_EXTRA));
            assertEquals(36.1000, location.getLatitude(), 1e-9);
            assertEquals(-115.09996, location.getLongitude(), 2e-5);
            // Beacon 2 at x 40 m: -115.1001 + 0.0007 × 40/50 = -115.09954.
            location = waitForLocation(36.1000, -115.09954, 1, -85, 2, -45);
            assertEquals(101L, location.getExtras().getLong(FLOOR_ID_EXTRA));
            assertEquals(-115.09954, location.getLongitude(), 2e-5);
            // Deck B's beacon louder: deck B's map, the fix on its path.
            location = waitForLocation(36.100425, -115.09975, 1, -85, 3, -45);
            assertEquals(102L, location.getExtras().getLong(FLOOR_ID_EXTRA));
            assertEquals(36.100425, location.getLatitude(), 2e-6);
            assertEquals(-115.09975, location.getLongitude(), 2e-5);
            // Waits until the cloud server logs a telemetry line containing a latitude of 36.1….
            waitUntil(() -> cloud.log().stream().anyMatch(line -> line.startsWith("ep-telemetry") && line.contains("36.1")));
            assertTrue(cloud.log().stream().anyMatch(line -> line.startsWith("ep-telemetry") && line.contains("36.1")));
        } finally {
            // Always stops updates, clears the property and stops the server, so a failure doesn't
            // leave them for later tests.
            provider.removeLocationUpdates(listener);
            System.clearProperty("dranotia.websocket.uri");
            cloud.stop(1000);
        }
    }

    /** Hears the beacons (minor, RSSI pairs) until a location within 2 m of the given one arrives. */
    private Location waitForLocation(double latitude, double longitude, int... minorsAndRssis) {
        waitUntil(() -> {
            // Each round hears every (minor, RSSI) pair once before checking, so the cloud client
            // keeps getting fresh scans.
            for (int i = 0; i < minorsAndRssis.length; i += 2) {
                hearOverBle(minorsAndRssis[i], minorsAndRssis[i + 1]);
            }
            // Only the newest location counts, and it must lie within 2 m of the target.
            return !locations.isEmpty() && meters(locations.get(locations.size() - 1), latitude, longitude) < 2;
        });
        assertFalse(locations.isEmpty());
        return locations.get(locations.size() - 1);
    }

    /** An iBeacon advertisement as the BLE scanner reports it to the beacon-cloud client. */
    private static void hearOverBle(int minor, int rssi) {
        try {
            // 30 bytes hold the 9-byte prefix, the UUID's 16 bytes, a 2-byte major, a 2-byte minor
            // and one power byte.
            ByteBuffer advertisement = ByteBuffer.allocate(30);
            advertisement.put(new byte[]{2, 1, 6, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15});
            java.util.UUID uuid = java.util.UUID.fromString(VBLE_UUID);
            advertisement.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
            // Major 100 matches the cloud server's beacons; the minor picks which beacon is heard.
            advertisement.putShort((short) 100).putShort((short) minor).put((byte) -59);
            // `parseFromBytes` is called by reflection.
            ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class)
                    .invoke(null, (Object) advertisement.array());
            // Every result comes from the same device address and is stamped with
            // `System.nanoTime()`.
            ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                    record, rssi, System.nanoTime());
            // Each scan callback registered on the scanner gets the result with callback type 1.
            for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(1, result);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
