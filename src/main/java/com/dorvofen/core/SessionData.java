/*
 * Builds the JSON parts of analytics events for one session. getAllDataPayload returns the base
 * event as a string. The add methods put modules, location or extra data into a JSONObject the
 * caller already holds. The application id and access key are fixed at construction, and device
 * details come from a Device built once with its own preferences file.
 */
package com.dorvofen.core;

import android.content.Context;
import android.location.Location;

import com.dorvofen.core.internal.Device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The data of one session that goes with every analytics event: the application's keys and what
 * {@link Device} gathers about the device.
 */
public class SessionData {

    private static final String PREFS_DEVICE = "com.dorvofen.core.device";

    private final String applicationId;
    private final String accessKey;
    private final Device device;

    SessionData(Context context, String applicationId, String accessKey) {
        this.applicationId = applicationId;
        this.accessKey = accessKey;
        // Device gets its own private preferences file, separate from the session and module
        // files.
        this.device = new Device(context, context.getSharedPreferences(PREFS_DEVICE, Context.MODE_PRIVATE), null);
    }

    /**
     * @return the base JSON of an event (type, action, session, time, application and device), or
     * null if it could not be built
     */
    public String getAllDataPayload(String type, String sessionId, String time, String action) {
        // JSONObject.put with a null value removes the key, so a device detail that comes back
        // null is simply left out of the object, not written as null.
        try {
            JSONObject deviceJson = new JSONObject()
                    .put("id", device.deviceId())
                    .put("idType", device.deviceIdType())
                    .put("os", device.osName())
                    .put("osVersion", device.osVersion())
                    .put("make", device.deviceMake())
                    .put("model", device.deviceModel())
                    .put("carrier", device.deviceCarrier())
                    .put("timezone", device.deviceTimezone())
                    .put("locale", device.deviceLocaleLanguage())
                    .put("connectionType", device.deviceConnectionType())
                    .put("ipAddress", device.deviceIpAddress())
                    .put("userAgent", device.userAgent());
            // Returns the text form of the object, while the add methods below work on a
            // JSONObject rather than on this string.
            return new JSONObject()
                    .put("type", type)
                    .put("action", action)
                    .put("sessionId", sessionId)
                    .put("timestamp", time)
                    .put("applicationId", applicationId)
                    .put("sdkVersion", device.sdkVersion())
                    .put("device", deviceJson)
                    .toString();
        } catch (JSONException e) {
            PwLog.e("SessionData", "Failed to build the session payload", e);
            // Null means the build failed, and callers must check for it before using the payload.
            return null;
        }
    }

    /**
     * Replaces any existing schemaVersion and modules keys. An empty module list gives an empty
     * array, not a missing key.
     */
    public void addModulesToData(String schemaVersion, JSONObject data, List<CoreModule> modules) throws JSONException {
        JSONArray array = new JSONArray();
        for (CoreModule module : modules) {
            // Each entry pairs the module's package name with its installed version code.
            array.put(new JSONObject().put("name", module.getPackageName()).put("version", module.getInstalledVersionCode()));
        }
        data.put("schemaVersion", schemaVersion);
        data.put("modules", array);
    }

    public void addLocationToData(JSONObject data, Location location) throws JSONException {
        // No location leaves out the location key entirely, not a location with empty fields.
        if (location == null) {
            return;
        }
        data.put("location", new JSONObject()
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("accuracy", location.getAccuracy()));
    }

    public void addExtraToData(JSONObject data, JSONObject extra) throws JSONException {
        // A null extra removes any extra key already present, as JSONObject.put does with null.
        data.put("extra", extra);
    }

    public String getDeviceId() {
        return device.deviceId();
    }

    public String getAppAccessKey() {
        return accessKey;
    }

    public String getDeviceMacAddress() {
        return device.deviceMacAddress();
    }

    public String getDeviceBSSId() {
        return device.deviceBSSID();
    }

    /**
     * Device gathers the Wi-Fi IPv4 address only, so both forms give it.
     */
    public String getDeviceIp(boolean useIPv4) {
        return device.deviceIpAddress();
    }

    public String getAndroidOS() {
        return device.osVersion();
    }
}
