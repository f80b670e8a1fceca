package com.dranotia.server;

import com.dranotia.android.OCRA;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.CustomSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.Inflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the beacon cloud's websocket terminator (the vendor's server cannot be had here).
 * It listens with TLS on 127.0.0.1 (certificate of CN=client-terminator.sdk-host.example, O=Acme
 * Networks, signed by the stand-in CA that src/main/res/raw/client_production_ca_cert.bks holds)
 * and speaks the client's binary frames: [1][2][subject length][subject][handle][payload].
 * It answers "ping" with "pong", the "ep-auth" hello with a challenge and its OCRA response (RFC
 * 6287, keyed by the org's secret) and the client's auth reply with authed true/false,
 * "get-time" with the time, "ep-rest" with the site data it was given, and each "ep-req"
 * location request in which known beacons were heard with a location computed from the packet:
 * on the map of the loudest of them, the RSSI-weighted centre of that map's beacons heard, with
 * motion from the packet's accelerations and the heading from its compass. Every frame is written
 * to its log.
 *
 * Java-WebSocket 1.3.9's selector can lose a write: a reply queued by a worker thread while the
 * selector thread finishes an empty write (it then sets the key back to OP_READ over the worker's
 * OP_WRITE) stays queued until the connection's next frame. The client waits for each handshake
 * reply before it sends anything more, so such a reply would stall the session; a flusher asks
 * again, every 20 ms, for the write of any connection that still has frames queued.
 */
public class BeaconCloudServer extends WebSocketServer {

    static final String CIPHER = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
    static final int CIPHER_ID = 0xc02f;
    private static final File KEY_STORE = new File("stubs/server/com/dranotia/server/terminator.p12");
    private static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();
    static final double MOTION_THRESHOLD = 0.3;

    private final Map<String, String> orgSecrets = new HashMap<>();
    private final Map<String, String> restAnswers = new HashMap<>();
    private final Map<String, double[]> beaconPositions = new HashMap<>();
    private final Map<String, String> beaconMaps = new HashMap<>();
    private final Map<WebSocket, JSONObject> sessions = Collections.synchronizedMap(new HashMap<WebSocket, JSONObject>());
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final CountDownLatch started = new CountDownLatch(1);
    private final ScheduledExecutorService flusher = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "BeaconCloudServer-flusher");
        thread.setDaemon(true);
        return thread;
    });
    private final X509Certificate certificate;

    public BeaconCloudServer() throws Exception {
        super(new InetSocketAddress("127.0.0.1", 0));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        certificate = (X509Certificate) keyStore.getCertificate("server");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(keyManagers.getKeyManagers(), null, null);
        setWebSocketFactory(new CustomSSLWebSocketServerFactory(context, new String[]{"TLSv1.2"}, new String[]{CIPHER}));
        setReuseAddr(true);
    }

    /** The secret an org (venue) authenticates with. */
    public BeaconCloudServer org(String orgId, String secret) {
        orgSecrets.put(orgId, secret);
        return this;
    }

    /** The JSON answered to an "ep-rest" query for this path, such as "/sites". */
    public BeaconCloudServer rest(String path, String json) {
        restAnswers.put(path, json);
        return this;
    }

    /** A beacon of the site and where it is on the map (metres). */
    public BeaconCloudServer beacon(String uuid, int major, int minor, String mapId, double x, double y) {
        beaconPositions.put(uuid.toLowerCase() + "/" + major + "/" + minor, new double[]{x, y});
        beaconMaps.put(uuid.toLowerCase() + "/" + major + "/" + minor, mapId);
        return this;
    }

    /**
     * Under the host name its certificate names, as the client checks it; the tests' JVM maps that
     * name to 127.0.0.1 (jdk.net.hosts.file, pom.xml).
     */
    public String uri() throws InterruptedException {
        started.await(10, TimeUnit.SECONDS);
        return "wss://client-terminator.sdk-host.example:" + getPort() + "/ws";
    }

    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    @Override
    public void onStart() {
        flusher.scheduleWithFixedDelay(this::flushQueuedFrames, 20, 20, TimeUnit.MILLISECONDS);
        started.countDown();
    }

    @Override
    public void stop(int timeout) throws InterruptedException {
        flusher.shutdownNow();
        super.stop(timeout);
    }

    private void flushQueuedFrames() {
        List<WebSocket> connections;
        synchronized (sessions) {
            connections = new ArrayList<>(sessions.keySet());
        }
        for (WebSocket conn : connections) {
            if (!((WebSocketImpl) conn).outQueue.isEmpty()) {
                onWriteDemand(conn);
            }
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        sessions.put(conn, new JSONObject());
        log.add("open " + handshake.getResourceDescriptor());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        sessions.remove(conn);
        log.add("close " + code);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        log.add("text " + message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        log.add("error " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer frame) {
        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);
        int subjectLength = bytes[2] & 0xff;
        String subject = new String(bytes, 3, subjectLength, StandardCharsets.UTF_8);
        int handle = bytes[3 + subjectLength] & 0xff;
        byte[] payload = java.util.Arrays.copyOfRange(bytes, 4 + subjectLength, bytes.length);
        try {
            JSONObject session = sessions.get(conn);
            switch (subject) {
                case "ping":
                    log.add("ping " + text(payload));
                    send(conn, "pong", 0, "pong: " + text(payload));
                    break;
                case "get-time":
                    log.add("get-time");
                    send(conn, "get-time", handle, Long.toString(System.currentTimeMillis()));
                    break;
                case "ep-auth":
                    auth(conn, session, new JSONObject(text(payload)));
                    break;
                case "ep-rest":
                    String path = text(payload);
                    log.add("ep-rest " + path);
                    String answer = restAnswers.get(path);
                    send(conn, "ep-rest", handle, answer != null ? answer : "[]");
                    break;
                case "ep-req":
                    JSONObject packet = new JSONObject(json(payload));
                    log.add("ep-req " + handle + " " + packet);
                    JSONObject location = locate(packet, session);
                    if (location != null) {
                        log.add("location " + location);
                        send(conn, "ep-req", handle, location.toString());
                    }
                    break;
                case "ep-telemetry":
                    log.add("ep-telemetry " + json(payload));
                    break;
                default:
                    log.add(subject + " " + text(payload));
            }
        } catch (Exception e) {
            log.add("error " + subject + " " + e);
        }
    }

    private void auth(WebSocket conn, JSONObject session, JSONObject message) throws Exception {
        if (message.has("QC")) {
            log.add("hello " + message);
            String id = message.getString("id");
            String secret = orgSecrets.get(id.substring(0, id.indexOf('.')));
            String qs = challenge();
            long dateTime = System.currentTimeMillis() * 1000000L;
            session.put("hello", message).put("QS", qs).put("datetime", dateTime).put("secret", secret);
            String rs = secret == null ? "" : OCRA.generateOCRA("", key(secret), message.getLong("counter"),
                    message.getString("QC"), qs, "", sha256(sVersion2(message, "SERVER")), dateTime);
            JSONObject reply = new JSONObject().put("version", message.getInt("version")).put("suite", message.getInt("suite"))
                    .put("RS", rs).put("QS", qs).put("datetime_ns", dateTime);
            send(conn, "ep-auth", 0, reply.toString());
        } else {
            JSONObject hello = session.getJSONObject("hello");
            String expected = OCRA.generateOCRA("", key(session.getString("secret")), hello.getLong("counter"),
                    session.getString("QS"), hello.getString("QC"), "", sha256(sVersion2(hello, "CLIENT")),
                    session.getLong("datetime"));
            boolean authed = expected.equals(message.optString("RC"));
            session.put("authed", authed);
            log.add("auth " + (authed ? "passed" : "failed"));
            send(conn, "ep-auth", 0, new JSONObject().put("authed", authed).put("nextcounter", hello.getLong("counter") + 1).toString());
        }
    }

    /**
     * Each known beacon heard weighs its readings' mean RSSI as linear power. The map is the
     * loudest beacon's; the location is the weighted centre of that map's beacons heard, Radius
     * their weighted spread around it (at least 1 m), Probability the share of the heard power
     * that comes from that map. Motion: the linear acceleration's magnitude varies by more than
     * MOTION_THRESHOLD; the angle is the packet's last compass heading, when it holds one.
     */
    private JSONObject locate(JSONObject packet, JSONObject session) throws Exception {
        if (!session.optBoolean("authed")) {
            return null;
        }
        Map<String, Double> weights = new HashMap<>();
        String mapName = null;
        double loudest = Double.NEGATIVE_INFINITY, allWeight = 0;
        JSONArray beacons = packet.optJSONArray("Beacon");
        for (int i = 0; beacons != null && i < beacons.length(); i++) {
            JSONObject beacon = beacons.getJSONObject(i);
            String key = beacon.optString("UUID").toLowerCase() + "/" + beacon.optString("Major") + "/" + beacon.optString("Minor");
            JSONArray rssis = beacon.optJSONArray("RSSIs");
            if (beaconPositions.containsKey(key) && rssis != null && rssis.length() > 0) {
                double sum = 0;
                for (int k = 0; k < rssis.length(); k++) sum += rssis.getDouble(k);
                double rssi = sum / rssis.length(), weight = Math.pow(10, rssi / 10.0);
                weights.put(key, weight);
                allWeight += weight;
                if (rssi > loudest) {
                    loudest = rssi;
                    mapName = beaconMaps.get(key);
                }
            }
        }
        if (mapName == null) {
            return null;
        }
        double sumX = 0, sumY = 0, sumSquares = 0, sumWeight = 0;
        for (Map.Entry<String, Double> entry : weights.entrySet()) {
            if (mapName.equals(beaconMaps.get(entry.getKey()))) {
                double[] position = beaconPositions.get(entry.getKey());
                double weight = entry.getValue();
                sumX += weight * position[0];
                sumY += weight * position[1];
                sumSquares += weight * (position[0] * position[0] + position[1] * position[1]);
                sumWeight += weight;
            }
        }
        double x = sumX / sumWeight, y = sumY / sumWeight;
        double spread = Math.sqrt(Math.max(0, sumSquares / sumWeight - x * x - y * y));
        JSONArray acceleration = packet.optJSONArray("LinearAcc");
        double sum = 0, sumSquared = 0;
        int samples = acceleration != null ? acceleration.length() : 0;
        for (int i = 0; i < samples; i++) {
            JSONObject sample = acceleration.getJSONObject(i);
            double m = Math.sqrt(Math.pow(sample.optDouble("X", 0), 2) + Math.pow(sample.optDouble("Y", 0), 2)
                    + Math.pow(sample.optDouble("Z", 0), 2));
            sum += m;
            sumSquared += m * m;
        }
        boolean motion = samples > 0
                && Math.sqrt(Math.max(0, sumSquared / samples - (sum / samples) * (sum / samples))) > MOTION_THRESHOLD;
        JSONObject location = new JSONObject().put("ReplyPath", "ep-req").put("UniqueID", packet.optString("MistID"))
                .put("Timestamp", Long.toString(System.currentTimeMillis())).put("XFloat", x).put("YFloat", y)
                .put("MapName", mapName).put("Motion", motion).put("Radius", Math.max(1, (int) Math.round(spread)))
                .put("Probability", (int) Math.round(100 * sumWeight / allWeight));
        JSONArray compass = packet.optJSONArray("Compass");
        if (compass != null && compass.length() > 0) {
            location.put("AngleSet", true).put("Angle", compass.getJSONObject(compass.length() - 1).getDouble("magnetic"));
        }
        return location;
    }

    private String sVersion2(JSONObject hello, String entity) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : certificate.getEncoded()) hex.append(String.format("%02x", b));
        return "START, Version " + hello.getInt("version") + ", ID " + hello.getString("id") + ", Model "
                + hello.getString("model") + ", Firmware " + hello.getString("firmware") + ", Suite "
                + hello.getInt("suite") + ", Cert " + hex + ", CipherSuite " + CIPHER_ID + ", Entity " + entity + ", END";
    }

    private static String key(String secret) throws Exception {
        return (secret.length() / 2) >= 32 ? secret : sha256(secret);
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String challenge() {
        String symbols = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder challenge = new StringBuilder();
        for (int i = 0; i < 43; i++) challenge.append(symbols.charAt(random.nextInt(symbols.length())));
        return challenge.append('=').toString();
    }

    private static String text(byte[] payload) {
        return new String(payload, StandardCharsets.UTF_8);
    }

    /** A payload starting with version byte 1 is raw deflate (gzip less its header); else JSON text. */
    private static String json(byte[] payload) throws Exception {
        if (payload.length > 0 && payload[0] == 1) {
            Inflater inflater = new Inflater(true);
            inflater.setInput(payload, 1, payload.length - 1);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                out.write(buffer, 0, n);
            }
            inflater.end();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        return text(payload);
    }

    private static void send(WebSocket conn, String subject, int handle, String message) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(2);
        byte[] subjectBytes = subject.getBytes(StandardCharsets.UTF_8);
        out.write(subjectBytes.length);
        out.write(subjectBytes, 0, subjectBytes.length);
        out.write(handle);
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        out.write(body, 0, body.length);
        conn.send(out.toByteArray());
    }
}
