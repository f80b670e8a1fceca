/*
 * Turns downloaded JSON for graph edges, graph nodes and beacons, each under a "data" array, into
 * new objects with the same "data" layout holding only the fields the rest of the code reads, and
 * builds platform algorithm settings from a building's Android defaults. Each generate method
 * parses its input string, copies chosen keys from each feature into a fresh object and wraps the
 * results in a new array under "data"; a missing required key raises JSONException. Beacon
 * identity is parsed out of free-text descriptions. generateCustomConfig round-trips the settings
 * through Moshi and org.json so hardware overrides can be applied key by key.
 */
package com.dorvofen.location.provider_managed;

import com.dorvofen.core.PwLog;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class converts the downloaded JSON structures into the older Azul JSON structure that is
 * expected throughout the rest of the code.
 */
public class JsonFileGenerator {
    private static final String TAG = JsonFileGenerator.class.getSimpleName();

    private static final String DATA = "data";

    private static final String IS_PORTAL_KEY = "isPortal";

    private static final String ID_KEY = "id";
    private static final String FLOOR_ID_KEY = "floorId";
    private static final String START_POINT_ID_KEY = "startPointId";
    private static final String END_POINT_ID_KEY = "endPointId";
    private static final String LOCATION_KEY = "location";
    private static final String NAME_KEY = "name";
    private static final String LEVEL_KEY = "level";
    private static final String DESCRIPTION_KEY = "description";
    private static final String METADATA_KEY = "metaData";
    private static final String PORTAL_ID_KEY = "portalId";

    private static final String UUID_KEY = "UUID";
    private static final String MINOR_KEY = "minor";
    private static final String MAJOR_KEY = "major";
    private static final String RSSI_KEY = "avgRSSIAtOneMeter";
    private static final String HEIGHT_KEY = "deploymentHeight";
    private static final String FLOOR_LEVEL_KEY = "floorLevel";

    private static final String HARDWARE_KEY = "hardware";
    private static final String ANDROID_KEY = "android";

    private static final String MAJOR_MINOR_HEX = "Major.Minor:";
    private static final String MAJOR_MINOR_DECIMAL = "Major.Minor.D:";

    /**
     * Fixed values written into every beacon for signal strength at one metre and for deployment
     * height, since the input carries neither.
     */
    private static final float RSSI_AT_ONE_M = -59.5f;
    private static final int DEPLOYMENT_HEIGHT = 1;

    private JsonFileGenerator() {
        //Unused ctor. There are all static methods in this class and this class should NOT be instantiated
    }

    /**
     * Copies id, startPointId, endPointId and floorId from each feature; get throws if any of them
     * is missing, which fails the whole call, and an empty data array gives {"data":[]}.
     */
    public static JSONObject generateEdgesJson(String edgesString) throws JSONException {
        JSONObject edges = new JSONObject(edgesString);
        JSONArray features = edges.getJSONArray(DATA);

        JSONArray edgesArray = new JSONArray();

        for (int f = 0; f < features.length(); f++) {

            JSONObject feature = features.getJSONObject(f);

            JSONObject edgeObject = new JSONObject();
            edgeObject.put(ID_KEY, feature.get(ID_KEY));
            edgeObject.put(START_POINT_ID_KEY, feature.get(START_POINT_ID_KEY));
            edgeObject.put(END_POINT_ID_KEY, feature.get(END_POINT_ID_KEY));
            edgeObject.put(FLOOR_ID_KEY, feature.get(FLOOR_ID_KEY));
            edgesArray.put(edgeObject);
        }

        JSONObject edgesObject = new JSONObject();
        edgesObject.put(DATA, edgesArray);

        return edgesObject;
    }

    public static JSONObject generateNodesJson(String nodesString) throws JSONException {
        JSONObject nodes = new JSONObject(nodesString);
        JSONArray features = nodes.getJSONArray(DATA);

        JSONArray nodesArray = new JSONArray();

        for (int f = 0; f < features.length(); f++) {

            JSONObject feature = features.getJSONObject(f);

            JSONObject nodeObject = new JSONObject();
            nodeObject.put(LOCATION_KEY, feature.get(LOCATION_KEY));
            nodeObject.put(ID_KEY, feature.get(ID_KEY));
            nodeObject.put(FLOOR_ID_KEY, feature.get(FLOOR_ID_KEY));
            // String.valueOf on a JSON null yields "null", so a null name, or the literal text
            // null, becomes an empty string.
            String name = String.valueOf(feature.get(NAME_KEY));
            if (name == null || name.equals("null")) {
                nodeObject.put(NAME_KEY, "");
            } else {
                nodeObject.put(NAME_KEY, feature.get(NAME_KEY));
            }

            nodeObject.put(LEVEL_KEY, feature.get(LEVEL_KEY));
            nodeObject.put(DESCRIPTION_KEY, feature.get(DESCRIPTION_KEY));

            //Try to get metaData
            if (feature.get(METADATA_KEY) != null && feature.get(METADATA_KEY).getClass() == JSONObject.class) {
                JSONObject metaDataJSON = (JSONObject) feature.get(METADATA_KEY);
                nodeObject.put(METADATA_KEY, metaDataJSON);
            } else {
                // Any metaData value that is not a JSON object, including JSON null, is replaced
                // by an empty object; a missing key still throws from get above.
                nodeObject.put(METADATA_KEY, new JSONObject());
            }

            nodeObject.put(PORTAL_ID_KEY, "");

            nodesArray.put(nodeObject);
        }

        JSONObject nodesObject = new JSONObject();
        nodesObject.put(DATA, nodesArray);

        return nodesObject;
    }

    /**
     * Parses the GEOJSON beacons object to be backwards compatible with azul's json structure
     */
    public static JSONObject generateBeaconsJson(String beaconsString) throws JSONException {
        JSONObject beacons = new JSONObject(beaconsString);
        JSONArray features = beacons.getJSONArray(DATA);

        JSONArray beaconsArray = new JSONArray();

        for (int f = 0; f < features.length(); f++) {

            JSONObject feature = features.getJSONObject(f);

            String featureDescription = feature.getString(DESCRIPTION_KEY);

            // Features whose description lacks "UUID" are skipped without a log, so only beacon
            // points reach the output.
            if (featureDescription.contains(UUID_KEY)) {
                boolean isPortal = featureDescription.contains(IS_PORTAL_KEY);
                // The flag is removed before parsing so it cannot end up in the UUID or the number
                // fields.
                featureDescription = featureDescription.replace(IS_PORTAL_KEY, "");

                String uuid;
                int minor;
                int major;

                // The hex marker is tested first; it does not occur inside the decimal marker
                // "Major.Minor.D:", so each form takes its own branch.
                if (featureDescription.contains(MAJOR_MINOR_HEX)) {
                    int majorMinorIndex = featureDescription.indexOf(MAJOR_MINOR_HEX);

                    // Everything before the marker, with spaces removed, is the UUID part; its
                    // "UUID:" prefix is stripped when the output is built.
                    uuid = featureDescription.substring(0, majorMinorIndex).replace(" ", "");

                    String majorMinorSubstring = featureDescription.substring(majorMinorIndex);
                    majorMinorSubstring = majorMinorSubstring.replace(" ", "")
                            .replace(MAJOR_MINOR_HEX, "");
                    String[] majorMinorArray = majorMinorSubstring.split("\\.");
                    // Anything other than exactly two dot-separated parts, such as "0A.1F.2" or
                    // "0A", is logged and the feature is skipped.
                    if (majorMinorArray.length != 2) {
                        PwLog.e(TAG, "Incorrect major minor format for point with description "
                                + featureDescription);
                        continue;
                    }
                    // In the hex form the first number is read as minor and the second as major:
                    // "UUID: 1234 Major.Minor: 0A.1F" gives UUID 1234, minor 10 and major 31.
                    String minorHex = majorMinorArray[0];
                    String majorHex = majorMinorArray[1];
                    // Non-hex text throws NumberFormatException, which is not caught here and ends
                    // the whole call.
                    minor = Integer.parseInt(minorHex, 16);
                    major = Integer.parseInt(majorHex, 16);
                } else {
                    if (!featureDescription.contains(MAJOR_MINOR_DECIMAL)) {
                        PwLog.e(TAG, "Incorrect major minor format for point with description "
                                + featureDescription);
                        continue;
                    }
                    int majorMinorDecimalIndex = featureDescription.indexOf(MAJOR_MINOR_DECIMAL);

                    uuid = featureDescription.substring(0, majorMinorDecimalIndex).replace(" ", "");

                    String majorMinorSubstring = featureDescription.substring(majorMinorDecimalIndex);
                    majorMinorSubstring = majorMinorSubstring.replace(" ", "")
                            .replace(MAJOR_MINOR_DECIMAL, "");
                    String[] majorMinorArray = majorMinorSubstring.split("\\.");
                    if (majorMinorArray.length != 2) {
                        PwLog.e(TAG, "Incorrect major minor format for point with description "
                                + featureDescription);
                        continue;
                    }
                    // The decimal form reads major first: "Major.Minor.D: 100.7" gives major 100
                    // and minor 7.
                    String majorDecimal = majorMinorArray[0];
                    String minorDecimal = majorMinorArray[1];
                    major = Integer.parseInt(majorDecimal);
                    minor = Integer.parseInt(minorDecimal);
                }

                JSONObject feat = new JSONObject();
                feat.put(LOCATION_KEY, feature.get(LOCATION_KEY));
                feat.put(ID_KEY, feature.get(ID_KEY));
                feat.put(FLOOR_ID_KEY, feature.get(FLOOR_ID_KEY));
                feat.put(NAME_KEY, feature.get(NAME_KEY));
                // The input's level value is written out under floorLevel.
                feat.put(FLOOR_LEVEL_KEY, feature.get(LEVEL_KEY));
                feat.put(IS_PORTAL_KEY, isPortal);
                feat.put(UUID_KEY, uuid.replace(UUID_KEY + ":", ""));
                feat.put(MINOR_KEY, minor);
                feat.put(MAJOR_KEY, major);
                feat.put(RSSI_KEY, RSSI_AT_ONE_M);
                feat.put(HEIGHT_KEY, DEPLOYMENT_HEIGHT);
                beaconsArray.put(feat);
            }
        }

        JSONObject beaconsObject = new JSONObject();
        beaconsObject.put(DATA, beaconsArray);

        return beaconsObject;
    }

    /**
     * Starts from the building's Android settings, serializes them with Moshi to an org.json
     * object, applies the generic "android" overrides and then the ones keyed by this device's
     * name, and parses the result back. Device-name overrides run last, so they win over the
     * generic ones for the same key. A missing "hardware" object, or any other JSON or IO failure,
     * is logged and the unmodified building settings are returned.
     */
    public static PlatformConfiguration generateCustomConfig(String hardwareJSONString,
                                                             Building building) {

        Moshi moshi = new Moshi.Builder().add(new KotlinJsonAdapterFactory()).build();

        PlatformConfiguration algorithmSettings = building.getAndroid();

        try {
            //Convert building default algorithm settings to JSON so we can populate
            // it with device overrides if make/model exist within the custom hardware config
            JSONObject algorithmSettingsJSON = new JSONObject(moshi.adapter(PlatformConfiguration.class).toJson(algorithmSettings));

            JSONObject hardwareJSON = new JSONObject(hardwareJSONString);
            hardwareJSON = hardwareJSON.getJSONObject(HARDWARE_KEY);

            if (hardwareJSON.has(ANDROID_KEY)) {
                JSONObject androidSettings = hardwareJSON.getJSONObject(ANDROID_KEY);
                overrideSettings(algorithmSettingsJSON, androidSettings);
            }

            String deviceModel = DeviceUtils.getDeviceName(); //Get android make/model
            // The key must match DeviceUtils.getDeviceName() exactly, because has compares whole
            // strings.
            if (hardwareJSON.has(deviceModel)) {
                JSONObject deviceSettings = hardwareJSON.getJSONObject(deviceModel);
                overrideSettings(algorithmSettingsJSON, deviceSettings);
            }


            JsonAdapter<PlatformConfiguration> jsonAdapter = moshi.adapter(PlatformConfiguration.class);
            return jsonAdapter.fromJson(algorithmSettingsJSON.toString());

        } catch (JSONException | IOException e) {
            PwLog.e(TAG, "Error parsing hardware JSON." + e.getLocalizedMessage());
        }

        return algorithmSettings;
    }

    /**
     * Overrides the values of the master GEOJSON algorithm settings
     * with settings specific to the OS platform or to the device make/model.
     */
    private static void overrideSettings(JSONObject defaultSettings,
                                         JSONObject overridingSettings) throws JSONException {
        // Only keys already present in the defaults are replaced, so unknown override keys are
        // ignored: defaults {a:1, b:2} with overrides {b:5, c:9} become {a:1, b:5}. The value is
        // put as it is, so a JSON null or a value of another type replaces the default too.
        Iterator<?> keys = defaultSettings.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (overridingSettings.has(key)) {
                Object obj = overridingSettings.get(key);
                defaultSettings.put(key, obj);
            }
        }
    }
}
