/*
 * Publishes this device's position to a device-locations endpoint and polls the same endpoint for
 * other devices' positions on a building and floor. updateMyLocation sends a SharedLocation as a
 * JSON PUT. updateMyFriends sends a GET with floor and building query parameters and turns the
 * JSON reply into SharedLocation objects for a SharedLocationCallback. Both requests go through
 * one lazily built OkHttpClient and are asynchronous, so results arrive on OkHttp's background
 * threads.
 */
package com.dorvofen.mapping.bluedot;

import android.net.Uri;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dorvofen.core.PwCoreSession;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.internal.BaseUrl;
import com.dorvofen.mapping.model.InternalSharedLocation;
import com.dorvofen.mapping.model.InternalSharedLocationArray;
import com.dorvofen.mapping.model.SharedLocation;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Update other users on where we at currently, also update our view by receiving other users locations
 */
class SharedLocationUpdater {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * The %s receives an environment suffix such as "-dev", placing it right after "map-api" in
     * the host; production leaves it empty.
     */
    private static final String URL_FORMAT = "https://map-api%s.example/v3.0/device-locations";
    private static final String TAG = SharedLocationUpdater.class.getSimpleName();

    /**
     * These are used as query parameter names in getFriendList, not as JSON keys.
     */
    private static final String JSON_BUILDING_ID = "buildingId";
    private static final String JSON_FLOOR_ID = "floorId";

    /**
     * getClient builds this on first use; volatile so a thread that skips the lock still sees a
     * fully published client.
     */
    private volatile OkHttpClient client;
    /**
     * This is the caller-supplied interceptor, added ahead of the logging interceptor so it runs
     * first on every request.
     */
    private final Interceptor interceptor;

    public SharedLocationUpdater(Interceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * Sends current user location to other users.
     *
     * @param buildingId id of building
     */
    void updateMyLocation(long buildingId, long floorId, String deviceName, String deviceType, double latitude, double longitude) {
        // The device id comes from the shared core session, so that session must be set up before
        // any location is sent.
        String deviceId = PwCoreSession.getInstance().getSessionData().getDeviceId();
        SharedLocation myLocation = new SharedLocation(deviceName, deviceType, deviceId, latitude, longitude, buildingId, floorId);
        JSONObject myLocationJson = myLocation.toJsonObject();

        // Failures are only logged and not retried.
        sendLocation(getDeviceLocationsUrl(), myLocationJson.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PwLog.e(TAG, "device-locations error!", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                PwLog.d(TAG, "device-locations success!");
                // Closing releases the connection, because this branch never reads the body.
                response.close();
            }
        });
    }

    /**
     * Get other shares locations on map.
     *
     * @param buildingId {@link com.dorvofen.mapping.model.Building#getId()}
     * @param floorId {@link com.dorvofen.mapping.model.Floor#getId()}
     * @param callback {@link SharedLocationCallback}
     */
    void updateMyFriends(long buildingId, String floorId, final SharedLocationCallback callback) {
        // The callback runs on OkHttp's background thread: onFailure for network errors or non-2xx
        // status codes, onSuccess with the parsed list otherwise.
        getFriendList(buildingId, floorId, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PwLog.e(TAG, "device-locations error!", e);
                callback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.isSuccessful()) {

                    PwLog.d(TAG, "Successfully retrieved locations");


                    // string() reads the whole body into memory and closes it, so this path needs
                    // no separate close.
                    String responseString = response.body().string();

                    Moshi moshi = new Moshi.Builder().build();
                    JsonAdapter<InternalSharedLocationArray> jsonAdapter =
                            moshi.adapter(InternalSharedLocationArray.class);

                    InternalSharedLocationArray locationData = jsonAdapter.fromJson(responseString);
                    List<SharedLocation> resultLocations = new ArrayList<SharedLocation>();

                    // Each raw entry is converted one to one, so the result keeps the server's
                    // order and size; for example, three entries in data give three
                    // SharedLocations.
                    for (InternalSharedLocation rawLocation : locationData.data) {
                        SharedLocation sharedLocation = new SharedLocation(rawLocation);
                        resultLocations.add(sharedLocation);
                    }

                    callback.onSuccess(resultLocations);
                } else {
                    PwLog.w(TAG, "Location retrieval response not successful");
                    // The unread body is closed because this branch never consumes it.
                    response.close();
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Sends current user location to other users.
     *
     * @param url url to send location
     * @param payload JSON of the current user location
     * @param callback this callback will be notified of when send location is success or failure.
     */
    private void sendLocation(String url, String payload, Callback callback) {
        OkHttpClient client = getClient();
        RequestBody body = RequestBody.create(JSON, payload);
        Request request = new Request.Builder()
                .url(url)
                .put(body)
                .build();

        FirebasePerfOkHttpClient.enqueue(client.newCall(request), callback);
    }

    /**
     * Grab friends around me.
     *
     * @param buildingIdParam id of building
     * @param floorIdParam id of floor
     * @param callback this callback will be notified of when friend list is retrieved or if it failed.
     */
    private void getFriendList(long buildingIdParam, String floorIdParam, Callback callback) {
        OkHttpClient client = getClient();

        // Uri.Builder percent-encodes the parameters; building 42 and floor "7" give the suffix
        // ?floorId=7&buildingId=42.
        String getLocationUrl = Uri.parse(getDeviceLocationsUrl()).buildUpon()
                .appendQueryParameter(JSON_FLOOR_ID, floorIdParam)
                .appendQueryParameter(JSON_BUILDING_ID, Long.toString(buildingIdParam))
                .build().toString();

        Request request = new Request.Builder()
                .url(getLocationUrl)
                .get()
                .build();

        FirebasePerfOkHttpClient.enqueue(client.newCall(request), callback);
    }

    /**
     * The unlocked null test keeps the common path lock-free, and the second test inside the lock
     * stops two threads from both building a client.
     */
    private OkHttpClient getClient() {
        if (client == null) {
            synchronized (SharedLocationUpdater.class) {
                if (client != null) {
                    return client;
                }
                String appId = PwCoreSession.getInstance().getApplicationId();

                PwLog.v(TAG, "appId = " + appId);

                Interceptor loggingInterceptor = new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();

                        // The nanoTime difference divided by 1e6 gives milliseconds; for example,
                        // 12,500,000 ns logs as 12.5ms.
                        long t1 = System.nanoTime();
                        PwLog.v(TAG, String.format("Sending request %s on %s%n%s",
                                request.url(), chain.connection(), request.headers())
                        );

                        Response response = chain.proceed(request);

                        long t2 = System.nanoTime();
                        PwLog.v(TAG, String.format(Locale.US, "Received response for %s in %.1fms%n%s",
                                response.request().url(), (t2 - t1) / 1e6d, response.headers())
                        );

                        return response;
                    }
                };

                // Order matters here: the injected interceptor runs first, so the logged URL and
                // headers include anything it adds.
                client = new OkHttpClient.Builder()
                        .addInterceptor(interceptor)
                        .addInterceptor(loggingInterceptor)
                        .build();
            }
        }

        return client;
    }

    /**
     * The environment is read on every call, and any value other than DEV or STAGE maps to the
     * production host.
     */
    private String getDeviceLocationsUrl() {
        String devExt;
        switch (PwCoreSession.getInstance().getEnvironment()) {
            case DEV:
                devExt = "-dev";
                break;

            case STAGE:
                devExt = "-stage";
                break;

            default:
                devExt = "";
                break;
        }

        return BaseUrl.of(String.format(Locale.US, URL_FORMAT, devExt));
    }
}
