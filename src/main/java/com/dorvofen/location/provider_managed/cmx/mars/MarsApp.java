/*
 * Identifies an app by its client id and venue GUID. Equality and hashing use both strings, and
 * getObject gives a JSON form that MarsPayload nests under its app key.
 */
package com.dorvofen.location.provider_managed.cmx.mars;

import com.dorvofen.core.PwLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MarsApp {
    private static final String TAG = "MarsApp";
    private final String clientId;
    private final String venueGuid;

    public MarsApp(String clientId, String venueGuid) {
        this.clientId = clientId;
        this.venueGuid = venueGuid;
    }

    @Override
    public boolean equals(Object o) {
        // An exact class match is required, so an instance of a subclass never equals a MarsApp.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MarsApp app = (MarsApp) o;

        return clientId.equals(app.clientId) && venueGuid.equals(app.venueGuid);
    }

    @Override
    public int hashCode() {
        int result = clientId.hashCode();
        result = 31 * result + venueGuid.hashCode();
        return result;
    }

    /**
     * Builds a new object with the keys clientId and venueGuid. If a put fails, the error is
     * logged and the partly filled object is still returned.
     */
    public JSONObject getObject() {
        JSONObject object = new JSONObject();

        try {
            object.put("clientId", clientId);
            object.put("venueGuid", venueGuid);
        } catch (JSONException e) {
            PwLog.e(TAG, e.getLocalizedMessage());
        }

        return object;
    }

    @Override
    public String toString() {
        return "{"
            + "clientId='" + clientId + '\''
            + ", venueGuid='" + venueGuid + '\''
            + '}';
    }
}
