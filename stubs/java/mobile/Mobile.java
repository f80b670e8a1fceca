/*
 * All state is static and every public method is synchronized on the class, so the calls share one
 * dead-reckoning session. storeSiteDevices must run before getMapId, which only matches beacons
 * already filed under their lower-cased uuid/major/minor key. storeMapInfo files maps by their
 * "id", and getLocationEstimate looks one up by the last fix's "MapName". Until storeEpResponse
 * has taken a fix with XFloat and YFloat, and again after initializeDR, getLocationEstimate gives
 * only empty estimates. Each new fix also moves the reckoned position back onto it, so steps add
 * up only from the latest fix. setUseLE makes the client estimate repeat the backend fix instead
 * of the reckoned position.
 */
package mobile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the gomobile-bound Go library "mobile" (the SDK's local cloud: map lookup and
 * dead reckoning), which cannot be had here. Only the members LocalCloud calls. It keeps what it
 * is given (site beacons, maps, the cloud's location fixes) and answers from that:
 * getMapId gives the map of the strongest known beacon (the mean of its readings);
 * getLocationEstimate dead-reckons from the last fix with the packet's compass heading and the
 * steps counted in its linear acceleration (STEP_LENGTH_M a step), and snaps the result onto the
 * map's wayfinding path when the map has one; detectMotion tells whether the acceleration varies
 * by more than MOTION_THRESHOLD.
 */
public class Mobile {

    static final double STEP_LENGTH_M = 0.7;
    static final double STEP_THRESHOLD = 1.2;
    static final double MOTION_THRESHOLD = 0.3;

    private static final Map<String, JSONObject> devices = new HashMap<>();
    private static final Map<String, JSONObject> maps = new HashMap<>();
    private static boolean useLE;
    private static JSONObject lastFix;
    private static double drX, drY, heading = -1;

    private static String key(String uuid, int major, int minor) {
        return String.valueOf(uuid).toLowerCase() + "/" + major + "/" + minor;
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static synchronized boolean storeSiteDevices(byte[] json) {
        try {
            JSONArray array = new JSONArray(text(json));
            for (int i = 0; i < array.length(); i++) {
                JSONObject device = array.getJSONObject(i);
                JSONArray minors = device.optJSONArray("minors");
                for (int k = 0; minors != null && k < minors.length(); k++) {
                    devices.put(key(device.optString("uuid"), device.optInt("major"), minors.getInt(k)), device);
                }
                if (device.has("minor")) {
                    devices.put(key(device.optString("uuid"), device.optInt("major"), device.optInt("minor")), device);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized boolean storeMapInfo(byte[] json) {
        try {
            JSONArray array = new JSONArray(text(json));
            for (int i = 0; i < array.length(); i++) {
                JSONObject map = array.getJSONObject(i);
                maps.put(map.optString("id"), map);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized void setUseLE(boolean flag) {
        useLE = flag;
    }

    public static synchronized void initializeDR() {
        lastFix = null;
        heading = -1;
    }

    public static synchronized void storeEpResponse(byte[] json, long latency) {
        try {
            JSONObject fix = new JSONObject(text(json));
            if (fix.has("XFloat") && fix.has("YFloat")) {
                lastFix = fix;
                drX = fix.getDouble("XFloat");
                drY = fix.getDouble("YFloat");
            }
        } catch (Exception ignored) {
        }
    }

    public static synchronized String getMapId(byte[] json) {
        try {
            JSONArray beacons = new JSONObject(text(json)).optJSONArray("Beacon");
            String mapId = "";
            double best = Double.NEGATIVE_INFINITY;
            for (int i = 0; beacons != null && i < beacons.length(); i++) {
                JSONObject beacon = beacons.getJSONObject(i);
                JSONObject device = devices.get(key(beacon.optString("UUID"), beacon.optInt("Major"), beacon.optInt("Minor")));
                JSONArray rssis = beacon.optJSONArray("RSSIs");
                double sum = 0;
                for (int k = 0; rssis != null && k < rssis.length(); k++) sum += rssis.getDouble(k);
                double rssi = rssis != null && rssis.length() > 0 ? sum / rssis.length() : Double.NEGATIVE_INFINITY;
                if (device != null && device.has("map_id") && rssi > best) {
                    best = rssi;
                    mapId = device.optString("map_id");
                }
            }
            return mapId;
        } catch (Exception e) {
            return "";
        }
    }

    public static synchronized boolean detectMotion(byte[] json) {
        try {
            JSONArray samples = new JSONObject(text(json)).getJSONArray("LinearAcc");
            double sum = 0, sumSquares = 0;
            for (int i = 0; i < samples.length(); i++) {
                double m = magnitude(samples.getJSONObject(i));
                sum += m;
                sumSquares += m * m;
            }
            double mean = sum / samples.length();
            return Math.sqrt(Math.max(0, sumSquares / samples.length() - mean * mean)) > MOTION_THRESHOLD;
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized byte[] getLocationEstimate(byte[] json) {
        try {
            JSONObject result = new JSONObject();
            if (lastFix == null) {
                // No fix yet: the estimates are there but empty (no dot).
                JSONObject empty = new JSONObject().put("Raw", new JSONObject()).put("Snapped", new JSONObject());
                result.put("LocationEstimates", new JSONObject().put("Client", empty).put("Backend", empty));
                return result.toString().getBytes(StandardCharsets.UTF_8);
            }
            JSONObject packet = new JSONObject(text(json));
            JSONArray compass = packet.optJSONArray("Compass");
            if (compass != null && compass.length() > 0) {
                heading = compass.getJSONObject(compass.length() - 1).optDouble("magnetic", heading);
            }
            int steps = 0;
            JSONArray acceleration = packet.optJSONArray("LinearAcc");
            boolean above = false;
            for (int i = 0; acceleration != null && i < acceleration.length(); i++) {
                boolean nowAbove = magnitude(acceleration.getJSONObject(i)) > STEP_THRESHOLD;
                if (nowAbove && !above) steps++;
                above = nowAbove;
            }
            if (heading >= 0 && steps > 0) {
                drX += Math.sin(Math.toRadians(heading)) * steps * STEP_LENGTH_M;
                drY += Math.cos(Math.toRadians(heading)) * steps * STEP_LENGTH_M;
            }
            double fixX = lastFix.getDouble("XFloat"), fixY = lastFix.getDouble("YFloat");
            JSONObject map = maps.get(lastFix.optString("MapName"));
            double clientX = useLE ? fixX : drX, clientY = useLE ? fixY : drY;

            JSONObject client = new JSONObject();
            client.put("Raw", point(clientX, clientY, heading));
            client.put("Snapped", snap(clientX, clientY, heading, map));
            JSONObject backend = new JSONObject();
            backend.put("Raw", point(fixX, fixY, heading));
            backend.put("Snapped", snap(fixX, fixY, heading, map));
            JSONObject estimates = new JSONObject();
            estimates.put("Client", client);
            estimates.put("Backend", backend);
            result.put("LocationEstimates", estimates);
            JSONObject params = new JSONObject();
            params.put("Steps", steps);
            params.put("StepLength", STEP_LENGTH_M);
            result.put("DrParams", params);
            result.put("DRVersion", "stand-in");
            return result.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static double magnitude(JSONObject sample) {
        double x = sample.optDouble("X", 0), y = sample.optDouble("Y", 0), z = sample.optDouble("Z", 0);
        return Math.sqrt(x * x + y * y + z * z);
    }

    private static JSONObject point(double x, double y, double heading) throws Exception {
        JSONObject point = new JSONObject();
        point.put("X", x);
        point.put("Y", y);
        point.put("Heading", heading);
        return point;
    }

    /**
     * Nearest point on the map's wayfinding path (node positions in pixels, converted with the
     * map's ppm); the point itself when the map has no path.
     */
    private static JSONObject snap(double x, double y, double heading, JSONObject map) throws Exception {
        JSONObject path = map != null ? map.optJSONObject("wayfinding_path") : null;
        JSONArray nodes = path != null ? path.optJSONArray("nodes") : null;
        if (nodes == null || nodes.length() == 0) {
            return point(x, y, heading);
        }
        double ppm = Math.max(map.optDouble("ppm", 1.0), 1.0);
        Map<String, double[]> positions = new HashMap<>();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            JSONObject position = node.getJSONObject("position");
            positions.put(node.getString("name"), new double[]{position.getDouble("x") / ppm, position.getDouble("y") / ppm});
        }
        List<double[][]> segments = new ArrayList<>();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            JSONObject edges = node.optJSONObject("edges");
            for (int k = 0; edges != null && k < edges.names().length(); k++) {
                double[] end = positions.get(edges.names().getString(k));
                if (end != null) segments.add(new double[][]{positions.get(node.getString("name")), end});
            }
        }
        double bestX = x, bestY = y, best = Double.MAX_VALUE;
        for (double[][] segment : segments) {
            double dx = segment[1][0] - segment[0][0], dy = segment[1][1] - segment[0][1];
            double lengthSquared = dx * dx + dy * dy;
            double t = lengthSquared == 0 ? 0 : ((x - segment[0][0]) * dx + (y - segment[0][1]) * dy) / lengthSquared;
            t = Math.max(0, Math.min(1, t));
            double px = segment[0][0] + t * dx, py = segment[0][1] + t * dy;
            double d = Math.hypot(x - px, y - py);
            if (d < best) {
                best = d;
                bestX = px;
                bestY = py;
            }
        }
        return point(bestX, bestY, heading);
    }
}
