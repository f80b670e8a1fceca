/*
 * Adds a bearer token to each request that passes through this OkHttp interceptor, keeping the
 * token in private shared preferences named "jwt" under the key "token". On each call it reads the
 * stored token and, when JWT reports it expired, posts the session's access key as JSON to the
 * authApp endpoint, stores the returned token and uses it. Otherwise the cached token is sent
 * unchanged. A failed token request ends the intercepted call with an IOException instead of
 * sending the request.
 */
package com.dorvofen.core.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dorvofen.core.PwCoreSession;
import com.dorvofen.core.PwLog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class JWTAuthInterceptor implements Interceptor {

    private static final String TAG = JWTAuthInterceptor.class.getSimpleName();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String ACCESS_KEY = "access_key";
    private static final String HEADER_AUTH = "Authorization";
    protected static final String PREF_NAME = "jwt";
    protected static final String TOKEN_KEY = "token";

    private final SharedPreferences preferences;

    public JWTAuthInterceptor(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();

        // A missing token reads as an empty string; whether that counts as expired is decided by
        // JWT.isExpired.
        String preferenceString = preferences.getString(TOKEN_KEY, "");
        JWT jwt = new JWT(preferenceString);
        if (jwt.isExpired()) {
            PwLog.v(TAG, "getting new JWT token...");
            JSONObject obj = new JSONObject();
            String jwtJson = "";
            try {
                obj.put(ACCESS_KEY, PwCoreSession.getInstance().getAccessKey());
                jwtJson = obj.toString();
            } catch (JSONException e) {
            }
            // The token request goes to the session's base URL plus /authApp with a body such as
            // {"access_key":"<key>"}.
            Request authRequest = new Request.Builder().url(PwCoreSession.getInstance().getLaasBaseUrl() + "/authApp")
                    .post(RequestBody.create(JSON, jwtJson))
                    .build();

            // A separate client without this interceptor makes the token call, so the auth request
            // does not re-enter intercept.
            OkHttpClient client = new OkHttpClient.Builder().build();
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(authRequest));
            if (!response.isSuccessful()) {
                PwLog.e(TAG, "Failure to get JWT token!");
                response.close();
                // The response is closed before throwing so its connection is released; code() is
                // still readable after close.
                throw new IOException("Failure to get JWT token: HTTP " + response.code());
            }
            if (response.isSuccessful()) {
                String stringBody = response.body().string();

                try {
                    JSONObject jwtObj = new JSONObject(stringBody);
                    preferenceString = jwtObj.getString(TOKEN_KEY);
                    // apply() saves in the background, while preferenceString already holds the
                    // new token for this request; on a parse error preferenceString keeps the
                    // value read from preferences.
                    preferences.edit().putString(TOKEN_KEY, preferenceString).apply();
                } catch (JSONException e) {
                    PwLog.e(TAG, "Error parsing JWT token : " + e.getMessage());
                }
            }
        } else {
            PwLog.v(TAG, "Using cached JWT token");
        }
        // Request customization: add request headers
        Request.Builder requestBuilder = original.newBuilder()
                                                 .header(HEADER_AUTH, "Bearer " + preferenceString);

        // header() replaces any Authorization header already on the request rather than adding a
        // second one.
        Request request = requestBuilder.build();
        return chain.proceed(request);
    }
}
