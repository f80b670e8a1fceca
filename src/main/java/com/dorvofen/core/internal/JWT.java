package com.dorvofen.core.internal;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A JSON Web Token as issued by the auth endpoint: header.payload.signature, the payload a
 * base64url JSON object with "exp" (seconds since the epoch) and "clientId". A token that cannot
 * be read counts as expired.
 */
public class JWT {

    private final JSONObject payload;

    public JWT(String token) {
        JSONObject parsed = null;
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length == 3) {
            try {
                byte[] bytes = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                parsed = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException | JSONException e) {
                parsed = null;
            }
        }
        payload = parsed;
    }

    public boolean isExpired() {
        if (payload == null || !payload.has("exp")) {
            return true;
        }
        return payload.optLong("exp") * 1000L <= System.currentTimeMillis();
    }

    public String getClientId() {
        return payload == null ? null : payload.optString("clientId", null);
    }
}
