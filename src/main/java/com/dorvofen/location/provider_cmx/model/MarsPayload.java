/*
 * Combines an App, a Device and a timestamp into the body sent to MARS, with the schema version
 * fixed at "1.0". toString renders the JSON text by nesting the app and device objects from their
 * getObject methods, so the MAC address never appears in it. SendMarsDataRunnable builds one from
 * session data with an empty timestamp. equals and hashCode cover all four fields.
 */
package com.dorvofen.location.provider_cmx.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MarsPayload {

    private static final String APP = "app";
    private static final String DEVICE = "device";
    private static final String SCHEMA_VERSION = "schemaVersion";
    private static final String TIMESTAMP = "timestamp";

    private static final String SCHEMA_VERSION_VALUE = "1.0";

    private App app;
    private Device device;
    private String schemaVersion;
    private String timestamp;

    public MarsPayload(App app, Device device, String timestamp) {
        this.app = app;
        this.device = device;
        this.timestamp = timestamp;
        // Not a constructor argument, so every payload built here carries the same schema version.
        this.schemaVersion = SCHEMA_VERSION_VALUE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MarsPayload that = (MarsPayload) o;

        if (app != null ? !app.equals(that.app) : that.app != null) return false;

        if (device != null ? !device.equals(that.device) : that.device != null) return false;
        if (schemaVersion != null ? !schemaVersion.equals(that.schemaVersion) : that.schemaVersion != null)
            return false;
        return timestamp != null ? timestamp.equals(that.timestamp) : that.timestamp == null;
    }

    @Override
    public int hashCode() {
        // Same 31-based chaining as Device, so equal payloads with equal nested App and Device
        // hash alike.
        int result = app != null ? app.hashCode() : 0;
        result = 31 * result + (device != null ? device.hashCode() : 0);
        result = 31 * result + (schemaVersion != null ? schemaVersion.hashCode() : 0);
        result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // app and device must be non-null here; getObject is called on each, and only
        // JSONException is caught. A null timestamp simply drops that key.
        try {
            return new JSONObject()
                    .put(TIMESTAMP, timestamp)
                    .put(SCHEMA_VERSION, schemaVersion)
                    .put(APP, app.getObject())
                    .put(DEVICE, device.getObject())
                    .toString();
        } catch (JSONException ex) {
            // Callers receive null instead of JSON text when building the object fails.
            return null;
        }
    }
}
