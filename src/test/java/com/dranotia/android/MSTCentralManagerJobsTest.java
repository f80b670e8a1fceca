/*
 * Runs MSTCentralManager against a local BeaconCloudServer. The server holds one org, two beacons
 * that differ only in minor (1 at 10,20 and 2 at 30,20 on MAP), and REST answers for sites,
 * devices and maps. setUp starts the server and publishes its URI through a system property before
 * the manager is built. The Recorder serves as both the manager's listener and its detailed-dot
 * listener. Each test starts the manager, then feeds fake BLE scan results or sensor events inside
 * awaitTrue. That loop advances the main looper until the Recorder's lists or the server's log
 * show the expected result. tearDown stops the manager, clears the property and stops the server.
 */
package com.dranotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dranotia.android.listeners.DetailedDotListener;
import com.dranotia.server.BeaconCloudServer;
import com.google.android.gms.maps.model.LatLng;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The jobs of the beacon-cloud client, driven as the managed provider's VbleManager drives
 * MSTCentralManager, against the stand-in terminator on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MSTCentralManagerJobsTest {

    /**
     * Values shared by the server setup and the manager. The manager authenticates with ORG and
     * SECRET, and one test swaps in a different secret to make the handshake fail.
     */
    static final String ORG = "org-1";
    static final String SECRET = "venue-secret";
    static final String SITE = "site-1";
    static final String MAP = "map-1";
    static final String BEACON_UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    private BeaconCloudServer server;
    private MSTCentralManager manager;
    /**
     * Callbacks arrive on the manager's threads while the test thread polls the Recorder, so its
     * lists are copy-on-write.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        // The security provider list belongs to the whole JVM and setUp runs before every test, so
        // the provider is added only when it is missing.
        if (Security.getProvider("BC") == null) {
            // Android's platform has the BouncyCastle provider (BKS key stores).
            Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        }
        // The shadow adapter reports Bluetooth as on before the manager is started.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Both beacons use one UUID and major 100. The device record lists minors 1 and 2 at x 10,
        // y 20, and the map is 50 by 40 m at 10 pixels per metre.
        server = new BeaconCloudServer().org(ORG, SECRET)
                .beacon(BEACON_UUID, 100, 1, MAP, 10, 20)
                .beacon(BEACON_UUID, 100, 2, MAP, 30, 20)
                .rest("/sites", "[{\"id\":\"" + SITE + "\",\"name\":\"Venue\",\"org_id\":\"" + ORG + "\"}]")
                .rest("/sites/" + SITE + "/devices", "[{\"id\":\"b1\",\"type\":\"ibeacon\",\"uuid\":\"" + BEACON_UUID
                        + "\",\"major\":100,\"minors\":[1,2],\"map_id\":\"" + MAP + "\",\"x\":10,\"y\":20,\"beam_disabled\":false}]")
                .rest("/sites/" + SITE + "/maps", "[{\"id\":\"" + MAP + "\",\"name\":\"Floor 1\",\"type\":\"image\",\"url\":\"\","
                        + "\"site_id\":\"" + SITE + "\",\"width_m\":50,\"height_m\":40,\"ppm\":10,\"origin_x\":0,\"origin_y\":0}]");
        server.start();
        // The property is set after start so that uri() reflects the running server, and before
        // the manager is created and started.
        System.setProperty("dranotia.websocket.uri", server.uri());

        Application application = RuntimeEnvironment.getApplication();
        manager = new MSTCentralManager(application, ORG, SECRET, recorder);
        manager.setEnvironment("Production");
        manager.setHostname("Venue");
        manager.setDetailedDotListener(recorder);
        manager.setSendPressure(true);
        manager.useLE(false);
        // Snapped dead-reckoning output is switched on because one test waits for snapped dots.
        manager.snappedDR(true);
    }

    @After
    public void tearDown() throws Exception {
        // The manager is null when a test has already stopped it itself, so it is not stopped
        // twice.
        if (manager != null) manager.stop();
        System.clearProperty("dranotia.websocket.uri");
        server.stop(1000);
    }

    @Test
    public void startConnectsSendsEachSecondAndLocationsComeBack() {
        manager.start();
        // The beacon is heard again on every poll, so the manager keeps getting fresh scans until
        // two location updates have come back.
        awaitTrue(() -> {
            hearBeacon(1, -50);
            return recorder.locations.size() >= 2;
        }, "two location updates");
        List<String> log = server.log();
        assertTrue(log.contains("auth passed"));
        // At least two ep-req packets must reach the server, which matches two send cycles.
        assertTrue(count(log, "ep-req ") >= 2);
        MSTPoint point = recorder.relative.get(recorder.relative.size() - 1);
        // Only minor 1 was heard, and the server places it at (10, 20), so the last relative point
        // lands there.
        assertEquals(10, point.getX(), 0.01);
        assertEquals(20, point.getY(), 0.01);
    }

    @Test
    public void locationsOnAGoogleMapAreAroundItsOrigin() {
        // Before start, the maps answer is replaced by a google-type map whose top-left corner is
        // at latitude 60, longitude 10, so the client computes latitude and longitude from x/y.
        server.rest("/sites/" + SITE + "/maps", "[{\"id\":\"" + MAP + "\",\"name\":\"Floor 1\",\"type\":\"google\",\"url\":\"\","
                + "\"site_id\":\"" + SITE + "\",\"width_m\":50,\"height_m\":40,\"ppm\":10,\"latlng_tl\":{\"lat\":60,\"lng\":10}}]");
        manager.start();
        awaitTrue(() -> {
            hearBeacon(1, -50);
            return recorder.locations.stream().anyMatch(location -> location.latitude != 0);
        }, "a location on the map");
        // The (0, 0) entries are skipped because the Recorder stores them for null locations.
        LatLng location = recorder.locations.stream().filter(l -> l.latitude != 0).findFirst().get();
        // x = 10 m east, y = 20 m south of the origin; a degree of longitude at 60° is half as long.
        assertEquals(60 - 20 / 6378137d * 180 / Math.PI, location.latitude, 0.00001);
        assertEquals(10 + 10 / 6378137d * 180 / Math.PI / 0.5, location.longitude, 0.00001);
    }

    @Test
    public void stopEndsTheSession() {
        manager.start();
        awaitTrue(() -> server.log().contains("auth passed"), "authentication");
        manager.stop();
        // Setting the field to null keeps tearDown from stopping this manager a second time.
        manager = null;
        awaitTrue(() -> server.log().stream().anyMatch(line -> line.startsWith("close")), "the socket to close");
    }

    @Test
    public void aWrongVenuePasswordFailsTheHandshake() {
        // Uses the same org as the server but a different secret, and attaches only the Recorder,
        // with none of the setUp options.
        manager = new MSTCentralManager(RuntimeEnvironment.getApplication(), ORG, "not-the-secret", recorder);
        manager.start();
        awaitTrue(() -> recorder.codes.contains(MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDisconnected),
                "the disconnect");
        // The server logged the opening hello but no successful authentication. The client
        // reported no Connected status and produced no locations.
        assertTrue(server.log().stream().anyMatch(line -> line.startsWith("hello")));
        assertTrue(!server.log().contains("auth passed"));
        assertTrue(!recorder.codes.contains(MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeConnected));
        assertTrue(recorder.locations.isEmpty());
    }

    @Test
    public void scanRecordsReachOnBeaconDetected() {
        manager.start();
        awaitTrue(() -> {
            // Minor 2 is used here, so a reported minor of 2 shows that the values come from the
            // scan record itself.
            hearBeacon(2, -50);
            return !recorder.beacons.isEmpty();
        }, "a detected beacon");
        MSTBeacon beacon = recorder.beacons.get(0);
        assertEquals(UUID.fromString(BEACON_UUID), beacon.getUUID());
        assertEquals(100, beacon.getMajor());
        assertEquals(2, beacon.getMinor());
    }

    @Test
    public void sensorReadingsGoOutInThePackets() {
        android.hardware.SensorManager sensors = (android.hardware.SensorManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        // The accelerometer is registered on the shadow SensorManager before start.
        android.hardware.Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        manager.start();
        awaitTrue(() -> {
            // A new event is sent on each poll. The check looks for a packet with a RawAcc array
            // holding at least one object, which is what "[{" shows.
            android.hardware.SensorEvent event = org.robolectric.shadows.SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{0.5f, 9.8f, 0.25f}).setTimestamp(System.nanoTime()).build();
            shadowOf(sensors).sendSensorEventToListeners(event);
            return server.log().stream().anyMatch(line -> line.startsWith("ep-req") && line.contains("\"RawAcc\":[{"));
        }, "accelerometer readings in a packet");
    }

    @Test
    public void snappedDeadReckoningDotsReachTheDetailedDotListener() {
        manager.start();
        awaitTrue(() -> {
            hearBeacon(1, -50);
            return !recorder.snappedDots.isEmpty();
        }, "a snapped DR dot");
        // The last snapped dot must name MAP and sit at beacon minor 1's position.
        assertEquals(MAP, recorder.snappedMaps.get(recorder.snappedMaps.size() - 1).mapId);
        MSTPoint dot = recorder.snappedDots.get(recorder.snappedDots.size() - 1);
        assertEquals(10, dot.getX(), 0.01);
        assertEquals(20, dot.getY(), 0.01);
    }

    @Test
    public void sendAppModifiedLocationReachesTheServer() {
        manager.start();
        awaitTrue(() -> {
            hearBeacon(1, -50);
            // Waits for an update with a non-null map, because the Recorder stores null when the
            // update carried no maps. The app's own position is then sent and must reach the
            // server as an ep-telemetry line that contains 36.1.
            return !recorder.maps.isEmpty() && recorder.maps.get(recorder.maps.size() - 1) != null;
        }, "the map");
        manager.sendAppModifiedLocation(new LatLng(36.1, -115.2));
        awaitTrue(() -> server.log().stream().anyMatch(line -> line.startsWith("ep-telemetry") && line.contains("36.1")),
                "the app's position at the server");
    }

    /**
     * Builds a 30-byte advertisement: 9 fixed header bytes, 16 UUID bytes, 2 bytes of major, 2
     * bytes of minor and 1 signed byte. ByteBuffer writes these big-endian. The advertisement is
     * wrapped in a ScanResult from a fixed device address with the given RSSI and passed to every
     * scan callback registered on the shadow scanner.
     */
    private void hearBeacon(int minor, int rssi) {
        try {
            ByteBuffer advertisement = ByteBuffer.allocate(30);
            advertisement.put(new byte[]{2, 1, 6, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15});
            UUID uuid = UUID.fromString(BEACON_UUID);
            advertisement.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
            advertisement.putShort((short) 100).putShort((short) minor).put((byte) -59);
            // ScanRecord.parseFromBytes is not in the public SDK, so it is reached by reflection,
            // and any reflective failure becomes an assertion error.
            ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class)
                    .invoke(null, (Object) advertisement.array());
            ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                    record, rssi, System.nanoTime());
            // Nothing is delivered while the manager has not registered a scan callback, so
            // callers simply retry on the next poll.
            for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(1, result);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Counts the log lines that start with prefix, so a prefix ending in a space matches only
     * lines with exactly that token.
     */
    private static int count(List<String> log, String prefix) {
        int n = 0;
        for (String line : log) if (line.startsWith(prefix)) n++;
        return n;
    }

    /**
     * Polls for up to 30 s of real time. Each round advances the main looper by 200 ms of
     * simulated time and then sleeps 100 ms of real time for the server and socket threads. On
     * timeout the message includes the full server log.
     */
    private void awaitTrue(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return;
            // The app's clock moves only when the test moves it; the handler threads run by it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("Timed out waiting for " + what + "; server log: " + server.log());
    }

    /**
     * Records only the callbacks the tests check and leaves the rest empty.
     */
    static class Recorder implements MSTCentralManagerListener, DetailedDotListener {
        final List<LatLng> locations = new java.util.concurrent.CopyOnWriteArrayList<>();
        final List<MSTMap> maps = new java.util.concurrent.CopyOnWriteArrayList<>();
        final List<MSTPoint> relative = new java.util.concurrent.CopyOnWriteArrayList<>();
        final List<MSTBeacon> beacons = new java.util.concurrent.CopyOnWriteArrayList<>();
        final List<MSTPoint> snappedDots = new java.util.concurrent.CopyOnWriteArrayList<>();
        final List<MSTMap> snappedMaps = new java.util.concurrent.CopyOnWriteArrayList<>();
        final List<MSTCentralManagerStatusCode> codes = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Override public void onLocationUpdated(LatLng location, MSTMap[] maps, SourceType sourceType, Date date) {
            // Each call adds one entry to both lists, using (0, 0) and null as placeholders, so
            // locations and maps stay index-aligned. Only the first map of the array is kept.
            locations.add(location != null ? location : new LatLng(0, 0));
            this.maps.add(maps != null ? maps[0] : null);
        }
        @Override public void onRelativeLocationUpdated(MSTPoint point, MSTMap[] maps, Date date) {
            if (point != null) relative.add(point);
        }
        @Override public void onBeaconDetected(MSTBeacon[] beaconList, String mistId, Date date) {
            beacons.addAll(java.util.Arrays.asList(beaconList));
        }
        @Override public void onDRSnappedDotUpdated(MSTPoint dot, MSTMap map, Date date) {
            // Dots missing either a point or a map are dropped, so snappedDots and snappedMaps
            // always grow together.
            if (dot != null && map != null) {
                snappedDots.add(dot);
                snappedMaps.add(map);
            }
        }
        @Override public void onDRRawDotUpdated(MSTPoint dot, MSTMap map, Date date) { }
        @Override public void onLERawDotUpdated(MSTPoint dot, MSTMap map, Date date) { }
        @Override public void onLESnappedDotUpdated(MSTPoint dot, MSTMap map, Date date) { }
        @Override public void onZoneStatsUpdated(MSTZone[] zones, Date date) { }
        @Override public void onMapUpdated(MSTMap map, Date date) { }
        @Override public void receivedVerboseLogMessage(String message) { }
        /**
         * Every status code the manager logs is kept, so tests can look for Connected or
         * Disconnected.
         */
        @Override public void receivedLogMessageForCode(String message, MSTCentralManagerStatusCode code) {
            codes.add(code);
        }
        @Override public void onMistErrorReceived(String message, Date date) { }
        @Override public void onReceivedSecret(String a, String b, String c, String d) { }
        @Override public void onNotificationReceived(Date date, String message) { }
        @Override public void onClientUpdated(MSTClient[] clients, MSTZone[] zones, Date date) { }
        @Override public void onAssetUpdated(MSTAsset[] assets, MSTZone[] zones, Date date) { }
        @Override public void onClientInformationUpdated(String clientInfo) { }
        @Override public void onBeaconDetected(JSONArray beacons, Date date) { }
        @Override public void onVirtualBeaconListUpdated(MSTVirtualBeacon[] beacons, Date date) { }
        @Override public void onBeaconListUpdated(HashMap<String, HashMap<Integer, Integer[]>> list, Date date) { }
        @Override public void onMistRecommendedAction(String command) { }
        @Override public void onPressureUpdated(double pressure, Date date) { }
    }
}
