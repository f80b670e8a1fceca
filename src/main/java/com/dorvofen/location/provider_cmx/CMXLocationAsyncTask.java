/*
 * Fetches an indoor blue dot position for one venue off the main thread and delivers it as an
 * Android Location. doInBackground reads the hashed MAC address from shared preferences and sends
 * it with the venue guid as URL-encoded JSON in the query of a GET to the environment-specific
 * coordinates endpoint, signed by XAuthInterceptor. A 200 reply is parsed with Moshi into
 * PwBlueDot. Failures go to the provider's location listener as a PwLocationUpdateResult, and a
 * 404 triggers MAC address processing for the venue. onPostExecute turns a result into a Location
 * with floor and provider extras and passes it on through the provider's interceptor.
 */
package com.dorvofen.location.provider_cmx;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dorvofen.core.PwCoreSession;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.exceptions.EncryptionException;
import com.dorvofen.core.exceptions.NoInternetException;
import com.dorvofen.core.internal.BaseUrl;
import com.dorvofen.core.internal.XAuthInterceptor;
import com.dorvofen.location.provider_cmx.bluedot.BlueDotJsonAdapter;
import com.dorvofen.location.provider_cmx.bluedot.PwBlueDot;
import com.dorvofen.location_core.PwLocationListener;
import com.dorvofen.location_core.PwLocationUpdateResult;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class CMXLocationAsyncTask extends AsyncTask<Void, Void, PwBlueDot> {
    private static final String TAG = CMXLocationAsyncTask.class.getSimpleName();

    /**
     * Built lazily by getClient and reused for any later request from this task.
     */
    private OkHttpClient client = null;

    private PwCMXLocationProvider pwCMXLocationProvider;

    private String venueGuid;

    CMXLocationAsyncTask(PwCMXLocationProvider pwCMXLocationProvider, Context ctx, String venueGuid) {
        this.pwCMXLocationProvider = pwCMXLocationProvider;
        this.venueGuid = venueGuid;
    }

    /**
     * Returns the parsed blue dot on HTTP 200 and null on any other status; when no response
     * arrives at all it throws IOException.
     */
    protected PwBlueDot getBlueDotDataFromNetwork(Context ctx, String hashedMacAddress, String venue)
        throws EncryptionException, NoInternetException, IOException {
        // The body is built by concatenation, e.g. venue "v1" gives
        // {"macAddress":"<hash>","venueGuid":"v1"}.
        String str = "{\"macAddress\":\"" + hashedMacAddress + "\"," +
                            "\"venueGuid\":\"" + venue + "\"}";
        PwLog.p(TAG, "Requesting a blue dot location. Body is " + str);

        String env = "";
        // Only DEV and STAGE add a host suffix; every other environment uses the plain host.
        switch (PwCoreSession.getInstance().getEnvironment()) {
            case DEV:
                env = "-dev";
                break;
            case STAGE:
                env = "-stage";
                break;
            default:
                break;
        }
        String BLUE_DOT_BASE_URL = String.format(Locale.US, "https://location-api%s.vendor.example/v1.1", env);
        String BLUE_DOT_PATH = "/coordinates?";
        // The encoded JSON forms the whole query string after "?", and XAuthInterceptor signs that
        // query because the request is a GET.
        String url = BaseUrl.of(BLUE_DOT_BASE_URL + BLUE_DOT_PATH + encodeString(str));

        // A transport failure inside get() gives null here, which is reported as an IOException.
        Response res = get(url,str);
        if (res == null) {
            throw new IOException("Blue dot request failed");
        }

        // A new Moshi instance with BlueDotJsonAdapter is built per call to map the body onto
        // PwBlueDot.
        Moshi moshi = new Moshi.Builder().add(new BlueDotJsonAdapter()).build();
        JsonAdapter<PwBlueDot> jsonAdapter = moshi.adapter(PwBlueDot.class);

        if (res != null) {
            if (res.code() == 200) {
                // fromJson can return null, which doInBackground passes on and onPostExecute then
                // ignores.
                PwBlueDot blueDot = jsonAdapter.fromJson(res.body().string());
                return blueDot;
            } else {

                PwLog.e(TAG, "Blue dot response from network code: " + res.code() + "Message: " + res.message());
                // The body is closed before the status check below; code() stays readable
                // afterwards.
                res.close();

                if (res.code() == 404) { //missing blue dot association
                    LocationUtil locationUtil = new LocationUtil();
                    // After this processing the method still returns null, so no location is
                    // delivered for this request.
                    locationUtil.processMacAddressForLocationBasedServices(ctx, venue);
                }

            }
        }
        return null;
    }

    /**
     * Runs on a worker thread and reports failures only when a listener is set; with no listener
     * it returns null without making a request.
     */
    @Override
    protected PwBlueDot doInBackground(Void... voids) {
        String hashedMacAddress = null;
        LocationUtil locationUtil = new LocationUtil();

        hashedMacAddress = locationUtil.getHashedMacAddressFromSharedPreferences(pwCMXLocationProvider.getContext());
        PwLocationListener pwLocationListener = pwCMXLocationProvider.getLocationInterceptor().getPwLocationListener();
        if (pwLocationListener != null) {
            // An empty or absent hash skips the network call and reports result 8 at once.
            if (!TextUtils.isEmpty(hashedMacAddress)) {
                try {
                    PwBlueDot blueDot = getBlueDotDataFromNetwork(pwCMXLocationProvider.getContext(), hashedMacAddress, venueGuid);
                    return blueDot;
                } catch (IOException e) {
                    // NoInternetException maps to result 7; IOException and EncryptionException
                    // both map to result 8.
                    pwLocationListener.onLocationUpdateFailed(
                            new PwLocationUpdateResult(8));
                    PwLog.e(TAG, "Cannot fetch BlueDotService coordinates. IOException Error msg: " + e);
                } catch (NoInternetException e) {
                    pwLocationListener.onLocationUpdateFailed(
                            new PwLocationUpdateResult(7));
                    PwLog.e(TAG, "Cannot fetch BlueDotService coordinates. NoInternetException Error msg: " + e);
                } catch (EncryptionException e) {
                    pwLocationListener.onLocationUpdateFailed(
                            new PwLocationUpdateResult(8));
                    PwLog.e(TAG, "Cannot fetch BlueDotService coordinates. EncryptionException Error msg: " + e);
                }
            } else {
                pwLocationListener.onLocationUpdateFailed(
                        new PwLocationUpdateResult(8));
            }
        }
        return null;
    }

    /**
     * Runs on the main thread after doInBackground; a null result or one without a location is
     * dropped without any callback.
     */
    @Override
    protected void onPostExecute(PwBlueDot blueDot) {
        if (blueDot != null && blueDot.getLocation() != null) {
            PwLog.p(TAG, "Result:" + blueDot.toString());
            PwLocationListener pwLocationListener = pwCMXLocationProvider.getLocationInterceptor().getPwLocationListener();
            if (pwLocationListener != null) {
                // The provider name is null; the source is recorded instead in the extras under
                // the Provider key as "MSE".
                Location location = new Location((String) null);
                location.setLatitude(blueDot.getLocation().latitude);
                location.setLongitude(blueDot.getLocation().longitude);
                // The same fixed accuracy is set on every blue dot instead of a value from the
                // response.
                location.setAccuracy(8.5052f);
                Bundle bundle = new Bundle();
                // The floor id is stored as a string under "mapIndex", e.g. floor 3 becomes "3".
                bundle.putString("mapIndex", String.valueOf(blueDot.getFloorId()));
                bundle.putString("com.dorvofen.location.LocationExtras.Provider", "MSE");
                location.setExtras(bundle);
                // Deliver through the interceptor when there is one, else straight to the listener
                if (pwCMXLocationProvider.getLocationInterceptor() != null) {
                    // The listener read above is set on the interceptor first, so the interceptor
                    // forwards the location to that listener.
                    pwCMXLocationProvider.getLocationInterceptor().setPwLocationListener(pwLocationListener);
                    pwCMXLocationProvider.getLocationInterceptor().onLocationChanged(location);
                } else {
                    pwLocationListener.onLocationChanged(location);
                }
            }
        }
    }

    /**
     * Returns null for null or empty input or when encoding fails; URLEncoder turns spaces into
     * "+" and escapes quotes, braces and colons.
     */
    private String encodeString(String str) {
        // encodes a string to comply with the url format
        String encodedString = null;
        if (str != null && str.length() > 0) {
            try {
                encodedString = URLEncoder.encode(str, "UTF-8");

            } catch (UnsupportedEncodingException e) {
                PwLog.w(TAG, "Cannot encode URL with keys/values");
            }
        }
        return encodedString;
    }

    /**
     * Sends a plain GET and returns null instead of throwing when the call fails in transport.
     */
    private Response get(String url, String body) {
        Response response;
        OkHttpClient client = getClient();

        //Creates the request
        Request request = new Request.Builder()
                .url(url).build();

        try {
            response = FirebasePerfOkHttpClient.execute(client.newCall(request));
        } catch (IOException e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    private OkHttpClient getClient() {
        if (client == null) {
            // Interceptors run in the order added, so the logging interceptor sees the request
            // after the X-Auth and Accept-Encoding headers are set.
            client = new OkHttpClient.Builder()
                    .addInterceptor(new XAuthInterceptor())
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();

                            long t1 = System.nanoTime();
                            PwLog.v(TAG, String.format("Sending request %s on %s%n%s",
                                    request.url(), chain.connection(), request.headers()));

                            Response response = chain.proceed(request);

                            long t2 = System.nanoTime();
                            // Elapsed time is converted from nanoseconds to milliseconds, e.g.
                            // 2,500,000 ns is logged as 2.5ms.
                            PwLog.v(TAG, String.format(Locale.US, "Received response for %s in %.1fms%n%s",
                                    response.request().url(), (t2 - t1) / 1e6d, response.headers()));

                            return response;
                        }
                    })
                    .build();
        }
        return client;
    }

}
