/*
 * get builds a single instance on the shared VendorServer, and the constructor makes the building
 * before it registers the four handlers, so the bundle, its ETag and the SVGs exist before any
 * request is served. The bundle is zipped once, with a random key made for each instance as its
 * password, so it opens only with the key that /v3.0/keys returns and that bundleKey() also gives.
 * Every handler answers through reply, which logs "METHOD path status" for requests(). Device
 * locations are kept by deviceId, so a later put for the same device replaces the earlier one. The
 * keys and device-location handlers check the bearer token with VendorServer's private isIssued,
 * which they reach by reflection.
 */
package com.dorvofen.standin;

import com.sun.net.httpserver.HttpExchange;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the mapping SDK's servers (the map bundle store, the keys API, the floor plan SVGs
 * and the shared device locations), which cannot be had here. It adds contexts to the core
 * stand-in {@link VendorServer} (127.0.0.1, free port), reached through the same one setting
 * (system property "dorvofen.baseUrl"), and serves one small building made here by code:
 * <ul>
 * <li>GET /location-provider-bundles/live/{id}/building.bndl: building {@link #BUILDING_ID}'s bundle,
 * a zip encrypted with the bundle key (building.json, points.json, pois.json, segments.json,
 * poiTypes.json, manifest.json with their SHA-1s), with an ETag; If-None-Match with that ETag
 * gives 304; any other id 404.</li>
 * <li>GET /v3.0/keys with "Authorization: Bearer &lt;token VendorServer issued&gt;":
 * {"bundleSecretKey": key}; otherwise 401.</li>
 * <li>GET /maps/{file}.svg: the floor plans.</li>
 * <li>PUT /v3.0/device-locations (bearer): keeps the device's location; GET ?floorId&amp;buildingId
 * (bearer): {"data": [the locations kept on that floor]}.</li>
 * </ul>
 * The building (id 42, "Harbor Test Building"): level 1 (floor 101) and level 2 (floor 102),
 * joined by stairs (not accessible) and an elevator. Points, x metres east / y metres north of the
 * building's south-west corner:
 * <pre>
 * level 1: 1 Entrance (0,0) - 2 (0,30) - 3 (40,30) - 4 Elevator (40,50) ; 3 - 6 Cafe (70,30) ;
 *          2 - 5 Stairs (0,50)
 * level 2: 12 Stairs (0,50) - 13 (20,50) - 11 Elevator (40,50) ; 13 - 14 Gallery (20,80) ;
 *          15 Storage (80,80) is on no segment.
 * </pre>
 * POIs: Entrance, Cafe (level 1), Gallery, Storage (level 2), with POI types 1 Dining, 2 Art,
 * 3 Services.
 */
public final class MappingServer {

    public static final long BUILDING_ID = 42;
    public static final long FLOOR_1 = 101;
    public static final long FLOOR_2 = 102;

    private static final double LAT0 = 36.1000;
    private static final double LNG0 = -115.1700;
    private static final double METRES_PER_DEGREE_LAT = 111_320.0;

    private static MappingServer instance;

    private final VendorServer vendor;
    private final String bundleKey = UUID.randomUUID().toString().replace("-", "");
    private byte[] bundle;
    private String etag;
    private final Map<String, String> svgs = new LinkedHashMap<>();
    private final Map<String, JSONObject> deviceLocations = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public static synchronized MappingServer get() {
        if (instance == null) {
            try {
                instance = new MappingServer(VendorServer.get());
            } catch (IOException | JSONException | ZipException e) {
                throw new IllegalStateException("Cannot start the mapping stand-in", e);
            }
        }
        VendorServer.get();
        return instance;
    }

    private MappingServer(VendorServer vendor) throws IOException, JSONException, ZipException {
        this.vendor = vendor;
        makeBuilding();
        vendor.http().createContext("/location-provider-bundles/live/", this::bundle);
        vendor.http().createContext("/v3.0/keys", this::keys);
        vendor.http().createContext("/maps/", this::svg);
        vendor.http().createContext("/v3.0/device-locations", this::deviceLocations);
    }

    /** "METHOD path status" of each request served, oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void clearRequests() {
        requests.clear();
    }

    /** Locations the devices put, by device id. */
    public Map<String, JSONObject> deviceLocations() {
        synchronized (deviceLocations) {
            return new LinkedHashMap<>(deviceLocations);
        }
    }

    /** Keeps a location as another device would have put it. */
    public void putDeviceLocation(JSONObject location) throws JSONException {
        deviceLocations.put(location.getString("deviceId"), location);
    }

    public void clearDeviceLocations() {
        deviceLocations.clear();
    }

    public String bundleKey() {
        return bundleKey;
    }

    /** The geographic position of a point x metres east and y metres north of the corner. */
    public static double[] latLng(double x, double y) {
        return new double[]{LAT0 + y / METRES_PER_DEGREE_LAT,
                LNG0 + x / (METRES_PER_DEGREE_LAT * Math.cos(Math.toRadians(LAT0)))};
    }

    // ----- handlers

    private void bundle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String expected = "/location-provider-bundles/live/" + BUILDING_ID + "/building.bndl";
        if (!path.equals(expected)) {
            reply(exchange, 404, "application/json", "{\"error\":\"no such bundle\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            reply(exchange, 304, null, null);
            return;
        }
        exchange.getResponseHeaders().set("ETag", etag);
        reply(exchange, 200, "application/octet-stream", bundle);
    }

    private void keys(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            reply(exchange, 401, "application/json", "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(exchange, 200, "application/json",
                ("{\"bundleSecretKey\":\"" + bundleKey + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private void svg(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/maps/".length());
        String svg = svgs.get(name);
        if (svg == null) {
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 200, "image/svg+xml", svg.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void deviceLocations(HttpExchange exchange) throws IOException {
        String body = VendorServer.readBody(exchange);
        if (!authorized(exchange)) {
            reply(exchange, 401, "application/json", "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            if ("PUT".equals(exchange.getRequestMethod())) {
                putDeviceLocation(new JSONObject(body));
                reply(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(exchange.getRequestMethod())) {
                Map<String, String> query = query(exchange.getRequestURI());
                long buildingId = Long.parseLong(query.get("buildingId"));
                long floorId = Long.parseLong(query.get("floorId"));
                JSONArray data = new JSONArray();
                for (JSONObject location : deviceLocations().values()) {
                    if (location.getLong("buildingId") == buildingId && location.getLong("floorId") == floorId) {
                        data.put(location);
                    }
                }
                reply(exchange, 200, "application/json",
                        new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | RuntimeException e) {
            reply(exchange, 400, "application/json", "{\"error\":\"bad request\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A bearer token that the core stand-in issued. */
    private boolean authorized(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            return false;
        }
        try {
            Method isIssued = VendorServer.class.getDeclaredMethod("isIssued", String.class);
            isIssued.setAccessible(true);
            return (Boolean) isIssued.invoke(vendor, auth.substring(7));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> values = new LinkedHashMap<>();
        String raw = uri.getQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                values.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return values;
    }

    private void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + code);
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    // ----- the building

    private void makeBuilding() throws IOException, JSONException, ZipException {
        String base = vendor.baseUrl();
        for (long floor : new long[]{FLOOR_1, FLOOR_2}) {
            svgs.put("floor-" + floor + ".svg", "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"100\""
                    + " viewBox=\"0 0 100 100\"><rect x=\"0\" y=\"0\" width=\"100\" height=\"100\" fill=\"#eeeeee\""
                    + " stroke=\"#444444\"/><text x=\"10\" y=\"20\">Level " + (floor - 100) + "</text></svg>");
        }

        JSONArray floors = new JSONArray()
                .put(floor(FLOOR_1, "Level 1", 1, base))
                .put(floor(FLOOR_2, "Level 2", 2, base));
        double[] corner = latLng(0, 0);
        JSONObject building = new JSONObject()
                .put("id", BUILDING_ID).put("externalId", 4200).put("name", "Harbor Test Building")
                .put("venueGuid", "venue-guid-42").put("latitude", corner[0]).put("longitude", corner[1])
                .put("streetAddress", "1 Harbor Way").put("floors", floors);

        JSONArray points = new JSONArray()
                .put(point(1, FLOOR_1, 1, 0, 0, "Entrance", null, true))
                .put(point(2, FLOOR_1, 1, 0, 30, null, null, true))
                .put(point(3, FLOOR_1, 1, 40, 30, null, null, true))
                .put(point(4, FLOOR_1, 1, 40, 50, "Elevator", "elevator-a", true))
                .put(point(5, FLOOR_1, 1, 0, 50, "Stairs", "stairs-a", false))
                .put(point(6, FLOOR_1, 1, 70, 30, "Cafe", null, true))
                .put(point(11, FLOOR_2, 2, 40, 50, "Elevator", "elevator-a", true))
                .put(point(12, FLOOR_2, 2, 0, 50, "Stairs", "stairs-a", false))
                .put(point(13, FLOOR_2, 2, 20, 50, null, null, true))
                .put(point(14, FLOOR_2, 2, 20, 80, "Gallery", null, true))
                .put(point(15, FLOOR_2, 2, 80, 80, "Storage", null, true));
        JSONArray pois = new JSONArray()
                .put(poi(point(1, FLOOR_1, 1, 0, 0, "Entrance", null, true), 3, "Main doors on Harbor Way"))
                .put(poi(point(6, FLOOR_1, 1, 70, 30, "Cafe", null, true), 1, "Coffee and pastries"))
                .put(poi(point(14, FLOOR_2, 2, 20, 80, "Gallery", null, true), 2, ""))
                .put(poi(point(15, FLOOR_2, 2, 80, 80, "Storage", null, true), 3, "Staff only"));
        JSONArray segments = new JSONArray();
        long[][] pairs = {{1, 2}, {2, 3}, {3, 4}, {3, 6}, {2, 5}, {12, 13}, {13, 11}, {13, 14}};
        for (int i = 0; i < pairs.length; i++) {
            long floor = pairs[i][0] < 10 ? FLOOR_1 : FLOOR_2;
            segments.put(new JSONObject().put("id", 500 + i).put("startPointId", pairs[i][0])
                    .put("endPointId", pairs[i][1]).put("floorId", floor).put("isActive", true));
        }
        JSONArray poiTypes = new JSONArray()
                .put(new JSONObject().put("id", 1).put("description", "Dining"))
                .put(new JSONObject().put("id", 2).put("description", "Art"))
                .put(new JSONObject().put("id", 3).put("description", "Services"));

        Map<String, String> files = new LinkedHashMap<>();
        files.put("building.json", building.toString());
        files.put("points.json", new JSONObject().put("data", points).toString());
        files.put("pois.json", new JSONObject().put("data", pois).toString());
        files.put("segments.json", new JSONObject().put("data", segments).toString());
        files.put("poiTypes.json", new JSONObject().put("data", poiTypes).toString());
        JSONObject manifest = new JSONObject();
        for (Map.Entry<String, String> file : files.entrySet()) {
            manifest.put(file.getKey(), sha1(file.getValue().getBytes(StandardCharsets.UTF_8)));
        }
        files.put("manifest.json", manifest.toString());
        bundle = zip(files);
        etag = "\"" + sha1(bundle) + "\"";
    }

    private static JSONObject floor(long id, String name, long level, String base) throws JSONException {
        double[] sw = latLng(0, 0);
        double[] ne = latLng(100, 100);
        JSONObject reference = new JSONObject().put("rotation", 0)
                .put("topLeft", location(ne[0], sw[1])).put("topRight", location(ne[0], ne[1]))
                .put("bottomLeft", location(sw[0], sw[1])).put("bottomRight", location(sw[0], ne[1]));
        JSONArray resources = new JSONArray().put(new JSONObject().put("id", id * 10).put("floorId", id)
                .put("svgUrl", base + "/maps/floor-" + id + ".svg").put("zoomLevel", 17).put("externalId", id * 10));
        return new JSONObject().put("id", id).put("name", name).put("level", level).put("buildingId", BUILDING_ID)
                .put("isOutdoor", false).put("width", 100).put("height", 100).put("offsetX", 0).put("offsetY", 0)
                .put("maxZoomLevel", 21).put("referencePoints", reference).put("resources", resources)
                .put("externalId", id);
    }

    private static JSONObject point(long id, long floorId, long level, double x, double y, String name,
                                    String portalId, boolean accessible) throws JSONException {
        double[] latLng = latLng(x, y);
        JSONObject point = new JSONObject().put("id", id).put("floorId", floorId).put("level", level)
                .put("buildingId", BUILDING_ID).put("isActive", true).put("isAccessible", accessible)
                .put("location", location(latLng[0], latLng[1])).put("x", x).put("y", y);
        if (name != null) {
            point.put("name", name);
        }
        if (portalId != null) {
            point.put("portalId", portalId);
        }
        return point;
    }

    private static JSONObject poi(JSONObject point, long poiType, String description) throws JSONException {
        return point.put("poiType", poiType).put("description", description).put("category", "poi");
    }

    private static JSONObject location(double latitude, double longitude) throws JSONException {
        return new JSONObject().put("latitude", latitude).put("longitude", longitude);
    }

    private byte[] zip(Map<String, String> files) throws IOException, ZipException {
        File dir = Files.createTempDirectory("mapping-bundle").toFile();
        File zipPath = new File(dir, "building.bndl");
        ZipFile zip = new ZipFile(zipPath);
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        parameters.setPassword(bundleKey);
        for (Map.Entry<String, String> file : files.entrySet()) {
            File f = new File(dir, file.getKey());
            Files.write(f.toPath(), file.getValue().getBytes(StandardCharsets.UTF_8));
            zip.addFile(f, parameters);
        }
        byte[] bytes = Files.readAllBytes(zipPath.toPath());
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
        return bytes;
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
