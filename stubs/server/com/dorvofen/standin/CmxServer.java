package com.dorvofen.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the CMX location servers (MARS device registration and the blue-dot coordinates
 * service), which cannot be had here. Adds two contexts to core's {@link VendorServer}
 * (127.0.0.1; the SDK reaches it through the "dorvofen.baseUrl" setting):
 * <ul>
 * <li>POST /v1.1/client, the MARS payload {app: {clientId, venueGuid}, device: {deviceId, ...}}:
 * registers the device and answers {"data": {"hashedMACAddress", "deviceId"}}, the hash being the
 * SHA-256 of "deviceId|venueGuid"; without deviceId or venueGuid it answers 400 with
 * {"error": {"message"}}.</li>
 * <li>GET /v1.1/coordinates?{"macAddress", "venueGuid"} (the URL-encoded JSON as query): where the
 * venue's infrastructure sees the device with that hashed MAC, as a blue dot {buildingId, floorId
 * (the CMX map index), level, location {latitude, longitude}, x, y, macAddress, updatedAt}; a
 * device it has not seen in that venue gives 404.</li>
 * </ul>
 * Both need the X-Auth header the SDK signs requests with (401 without). What the access points
 * would measure is given with {@link #see}.
 */
public final class CmxServer {

    private static CmxServer instance;

    private final Map<String, JSONObject> seen = new ConcurrentHashMap<>();
    private final Map<String, String> registered = new ConcurrentHashMap<>();

    /** Serves the two paths on the shared server, in place of any other handler of them. */
    public static synchronized CmxServer get() {
        VendorServer server = VendorServer.get();
        if (instance == null) {
            instance = new CmxServer();
        }
        release();
        server.http().createContext("/v1.1/client", instance::register);
        server.http().createContext("/v1.1/coordinates", instance::coordinates);
        return instance;
    }

    /** Takes the two paths off the shared server again (other tests serve them too). */
    public static synchronized void release() {
        for (String path : new String[]{"/v1.1/client", "/v1.1/coordinates"}) {
            try {
                while (true) {
                    VendorServer.get().http().removeContext(path);
                }
            } catch (IllegalArgumentException none) {
                // no (more) handler of this path
            }
        }
    }

    /** The hashed MAC address MARS gives the device in the venue. */
    public static String hashOf(String deviceId, String venueGuid) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((deviceId + "|" + venueGuid).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The venue's access points see the device at this position of the CMX map mapIndex. */
    public void see(String deviceId, String venueGuid, long buildingId, long mapIndex, int level, double latitude, double longitude) {
        try {
            seen.put(hashOf(deviceId, venueGuid), new JSONObject()
                    .put("buildingId", buildingId)
                    .put("floorId", mapIndex)
                    .put("level", level)
                    .put("location", new JSONObject().put("latitude", latitude).put("longitude", longitude).put("accuracy", 0))
                    .put("macAddress", hashOf(deviceId, venueGuid))
                    .put("updatedAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date())));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device ids registered with MARS so far, by hashed MAC address. */
    public Map<String, String> registered() {
        return registered;
    }

    private static boolean signed(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("X-Auth");
        if (auth == null || auth.split(":").length != 3) {
            VendorServer.respond(exchange, 401, "{\"error\":{\"message\":\"X-Auth missing\"}}");
            return false;
        }
        return true;
    }

    private void register(HttpExchange exchange) throws IOException {
        String body = VendorServer.readBody(exchange);
        if (!signed(exchange)) {
            return;
        }
        try {
            JSONObject payload = new JSONObject(body);
            String venueGuid = payload.getJSONObject("app").optString("venueGuid", "");
            String deviceId = payload.getJSONObject("device").optString("deviceId", "");
            if (venueGuid.isEmpty() || deviceId.isEmpty()) {
                VendorServer.respond(exchange, 400, "{\"error\":{\"message\":\"deviceId and venueGuid are required\"}}");
                return;
            }
            String hash = hashOf(deviceId, venueGuid);
            registered.put(hash, deviceId);
            VendorServer.respond(exchange, 200, new JSONObject().put("data",
                    new JSONObject().put("hashedMACAddress", hash).put("deviceId", deviceId)).toString());
        } catch (JSONException e) {
            VendorServer.respond(exchange, 400, "{\"error\":{\"message\":\"bad json\"}}");
        }
    }

    private void coordinates(HttpExchange exchange) throws IOException {
        if (!signed(exchange)) {
            return;
        }
        try {
            String query = exchange.getRequestURI().getRawQuery();
            JSONObject request = new JSONObject(URLDecoder.decode(query == null ? "" : query, "UTF-8"));
            JSONObject dot = seen.get(request.optString("macAddress"));
            if (dot == null) {
                VendorServer.respond(exchange, 404, "{\"error\":{\"message\":\"no blue dot for this device\"}}");
                return;
            }
            VendorServer.respond(exchange, 200, dot.toString());
        } catch (JSONException e) {
            VendorServer.respond(exchange, 400, "{\"error\":{\"message\":\"bad query\"}}");
        }
    }
}
