package com.dorvofen.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the beacon cloud's mobile device registration (POST
 * /api/v1/mobile/verify/&lt;mobile SDK key&gt;), which cannot be had here. Adds that context to
 * core's {@link VendorServer} (127.0.0.1, reached through the "dorvofen.baseUrl" setting). For a
 * key given with {@link #org} and a body {"device_id": ...} it answers the org's venue as the
 * managed provider's VbleManager reads it: {"name": host name, "secret": venue password,
 * "org_id": venue id}, and keeps the device id ({@link #devices()}); an unknown key gives 404, a
 * body without device_id 400.
 */
public final class VbleRegistrationServer {

    private static VbleRegistrationServer instance;

    private final Map<String, JSONObject> orgs = new ConcurrentHashMap<>();
    private final Map<String, String> devices = new ConcurrentHashMap<>();

    public static synchronized VbleRegistrationServer get() {
        VendorServer server = VendorServer.get();
        if (instance == null) {
            instance = new VbleRegistrationServer();
            server.http().createContext("/api/v1/mobile/verify/", instance::verify);
        }
        return instance;
    }

    /** The org whose venue a device registering with this mobile SDK key joins. */
    public VbleRegistrationServer org(String mobileSdkKey, String orgId, String venueSecret, String hostName) {
        try {
            orgs.put(mobileSdkKey, new JSONObject().put("name", hostName).put("secret", venueSecret).put("org_id", orgId));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** Registered device ids by mobile SDK key. */
    public Map<String, String> devices() {
        return devices;
    }

    private void verify(HttpExchange exchange) throws IOException {
        String body = VendorServer.readBody(exchange);
        String path = exchange.getRequestURI().getPath();
        String key = path.substring(path.lastIndexOf('/') + 1);
        JSONObject org = orgs.get(key);
        if (org == null) {
            VendorServer.respond(exchange, 404, "{\"error\":\"unknown key\"}");
            return;
        }
        try {
            String deviceId = new JSONObject(body).optString("device_id", "");
            if (deviceId.isEmpty()) {
                VendorServer.respond(exchange, 400, "{\"error\":\"device_id missing\"}");
                return;
            }
            devices.put(key, deviceId);
            VendorServer.respond(exchange, 200, org.toString());
        } catch (JSONException e) {
            VendorServer.respond(exchange, 400, "{\"error\":\"bad json\"}");
        }
    }
}
