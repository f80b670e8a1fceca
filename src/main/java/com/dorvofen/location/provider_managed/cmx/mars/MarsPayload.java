/*
 * Bundles an app, a device and a timestamp into a message, and toString renders it as JSON text.
 * The constructor always sets schemaVersion to 1.0. equals and hashCode compare all four fields,
 * and they treat two nulls as equal.
 */
package com.dorvofen.location.provider_managed.cmx.mars;

import com.dorvofen.location.provider_managed.CMXDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class MarsPayload {
    private static final String SCHEMA_VERSION_VALUE = "1.0";
    private static final String SCHEMA_VERSION = "schemaVersion";
    private static final String TIMESTAMP = "timestamp";
    private static final String DEVICE = "device";
    private static final String APP = "app";

    private MarsApp app;
    private CMXDevice device;
    private String schemaVersion;
    private String timestamp;

    public MarsPayload(MarsApp app, CMXDevice device, String timestamp) {
        this.app = app;
        this.device = device;
        this.timestamp = timestamp;
        // The schema version is not a constructor argument, so every payload built here carries
        // the same version.
        schemaVersion = SCHEMA_VERSION_VALUE;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MarsPayload payload = (MarsPayload) o;

        // Each field check counts null on both sides as a match and null on only one side as a
        // mismatch.
        if (app != null ? !app.equals(payload.app) : payload.app != null) {
            return false;
        }
        if (device != null ? !device.equals(payload.device) : payload.device != null) {
            return false;
        }
        if (schemaVersion != null
            ? !schemaVersion.equals(payload.schemaVersion)
            : payload.schemaVersion != null) {
            return false;
        }
        return timestamp != null ? timestamp.equals(payload.timestamp) : payload.timestamp == null;
    }

    @Override
    public int hashCode() {
        // Uses the same multiply-by-31 fold as MarsApp, and a null field adds 0, so four null
        // fields give a hash of 0.
        int result = app != null ? app.hashCode() : 0;
        result = 31 * result + (device != null ? device.hashCode() : 0);
        result = 31 * result + (schemaVersion != null ? schemaVersion.hashCode() : 0);
        result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Writes timestamp and schemaVersion, then app and device as nested objects. A
        // JSONException returns null instead of text, so callers must handle a null string.
        try {
            JSONObject object = new JSONObject();

            object.put(TIMESTAMP, timestamp);
            object.put(SCHEMA_VERSION, schemaVersion);
            object.put(APP, app.getObject());
            object.put(DEVICE, device.getObject());

            return object.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
