/*
 * Downloads a building's map bundle over HTTP as a zip into rootDir/bundles/downloads, then
 * fetches the bundle decryption key and gives the caller's DownloadCallback both the file path and
 * the key. The cache maps each building id to the ETag of its last stored bundle. A non-empty tag
 * marks the building as cached, selects the shorter fallback read timeout and is sent as
 * If-None-Match, so an unchanged bundle comes back as 304. Both requests are enqueued
 * asynchronously, so their results arrive on OkHttp worker threads.
 */
package com.dorvofen.mapping.manager;

import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dorvofen.core.PwCoreSession;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.internal.JWTAuthInterceptor;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

class BuildingDownloader {

    private static final String TAG = BuildingDownloader.class.getSimpleName();
    /**
     * Read timeout in seconds for a building with no stored ETag, that is, a first download.
     */
    private static final int INITIAL_LOAD_BUILDING_TIMEOUT = 60;
    /**
     * Read timeout in seconds for cached buildings until setCacheFallbackTimeout changes it, and
     * the value a negative setting falls back to.
     */
    private static final int DEFAULT_FALLBACK_TIMEOUT = 10;
    /**
     * JSON field in the key endpoint's response body that carries the bundle key.
     */
    public static final String BUNDLE_SECRET_KEY = "bundleSecretKey";

    /**
     * A value of 0 makes downloadBuilding skip the network entirely for cached buildings.
     */
    private int cacheFallbackTimeout = DEFAULT_FALLBACK_TIMEOUT;
    /**
     * Attached only to the key request, never to the bundle download.
     */
    private final JWTAuthInterceptor jwtAuthInterceptor;
    private final String rootDir;
    /**
     * Maps a building id string to the ETag saved after its last download whose key fetch
     * succeeded.
     */
    private final SharedPreferenceCache cache;
    /**
     * The %s placeholder is filled with an environment suffix by constructDecryptionKeyUrl.
     */
    private static final String BUNDLE_DECRYPT_URL_FORMAT = "https://map-api%s.maps-vendor.example/v3.0/keys";

    BuildingDownloader(String rootDir, JWTAuthInterceptor jwtAuthInterceptor, SharedPreferenceCache cache) {
        this.rootDir = rootDir;
        this.cache = cache;
        this.jwtAuthInterceptor = jwtAuthInterceptor;
    }

    /**
     *
     * @param buildingId the id of the building
     * @param url the url to which the get request will be made
     * @param callback callback <String> on the file saved, <Exception> on error
     */
    public void downloadBuilding(final long buildingId, HttpUrl url, final DownloadCallback callback) {

        logThread("downloadBuilding");
        PwLog.d(TAG,"/// --> Starting to download building bundle");

        final String buildingIdString = String.valueOf(buildingId);
        boolean isCached = isBuildingCached(buildingId);
        // Example: with default settings a cached building gets a 10 second read timeout and an
        // uncached one gets 60.
        int timeout = calculateBuildingDownloadTimeout(isCached);
        PwLog.v(TAG, "Downloading building from : " + url.toString());
        PwLog.d(TAG, "Building download timeout is set to " + timeout + " seconds");
        PwLog.v(TAG, "buildingIdString = " + buildingIdString);

        // With a zero fallback timeout a cached building is reported as already downloaded without
        // any request, so its stored ETag is not refreshed.
        if (isCached && timeout == 0) {
            PwLog.d(TAG, "Timeout is 0 seconds -- loading cached building directly");
            callback.alreadyDownloaded(buildingId);
            return;
        }

        // An empty tag makes ETagInterceptor send no If-None-Match header, which forces a full 200
        // download.
        String eTag = cache.read(buildingIdString);
        // A new client is built per call so it carries this building's ETag and timeout; the
        // timeout limits reads, not connecting.
        OkHttpClient mHttpClient = new OkHttpClient.Builder()
                .readTimeout(timeout, TimeUnit.SECONDS)
                .addInterceptor(new ETagInterceptor(eTag))
                .build();

        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();

        Call call = mHttpClient.newCall(request);

        // Enqueued through the Firebase Performance wrapper so the request is traced; the methods
        // below run on an OkHttp worker thread.
        FirebasePerfOkHttpClient.enqueue(call, new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Any transport failure, a read timeout included, is reported as alreadyDownloaded
                // rather than onFailure, whether or not a bundle is stored.
                callback.alreadyDownloaded(buildingId);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                logThread("downloadBuilding onResponse");

                // The leading slash in the child path acts only as a separator, so the folder is
                // created under rootDir.
                File folder = new File(rootDir, "/bundles/downloads");
                if (!folder.mkdirs())
                    PwLog.e(TAG, "Failed to mkdirs for " + "download folder");

                if (response.code() == 200) {
                    PwLog.d(TAG, "Building bundle successfully downloaded");
                    // The zip is named by building id, so a new download overwrites the earlier
                    // bundle for the same building.
                    File file = new File(folder, buildingIdString + ".zip");

                    PwLog.v(TAG, "file saved to : " + file.getAbsolutePath());

                    // The finally block closes the sink even if writing throws; the IOException
                    // then propagates out of onResponse and no callback method is called.
                    BufferedSink sink = Okio.buffer(Okio.sink(file));
                    try {
                        sink.writeAll(response.body().source());
                    } finally {
                        sink.close();
                    }

                    // The ETag is stored only after the zip has been written and its key fetched.
                    // If either fails, the previous tag stays.
                    final String responseETag = response.header("ETag");

                    PwLog.d(TAG, "Retrieving decryption key to access the bundle");
                    // The key is fetched after every 200 response, and the caller's callback fires
                    // only once this second request completes.
                    getDecryptionKey(new Callback<String>() {
                        @Override
                        public void onSuccess(String bundleKey) {
                            PwLog.d(TAG, "Decryption key retrieved successfully");
                            // Saving the tag here makes the next call send it as If-None-Match.
                            cache.write(buildingIdString,responseETag);
                            callback.onSuccess(file.getAbsolutePath(),bundleKey);
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            PwLog.e(TAG, "Error retrieving decryption key -- " + t.getLocalizedMessage());
                            callback.onFailure(t);
                        }
                    });

                } else if (response.code() == 304) {
                    // A 304 means the server matched If-None-Match, so nothing is written and the
                    // earlier download stands.
                    PwLog.d(TAG, "ETag is unchanged -- Building ID = " + buildingIdString + " already cached");
                    // The body is never read on this path, so closing it releases the connection.
                    response.close();
                    callback.alreadyDownloaded(buildingId);
                } else {
                    response.close();
                    // response.code() is still readable after close; for example a 404 produces a
                    // message ending in "response code = 404".
                    callback.onFailure(new Exception("Could not load Building id = "
                            + buildingId + "; response code = " + response.code()));
                }
            }
        });
    }

    private boolean isBuildingCached(long buildingId) {
        if (cache == null)
            return false;

        // A building counts as cached when the ETag stored for its id is non-empty.
        return !cache.read(String.valueOf(buildingId)).isEmpty();
    }

    /**
     * Only a 200 whose body has a non-empty bundleSecretKey calls onSuccess. Any other outcome
     * calls onFailure.
     */
    private void getDecryptionKey(final Callback<String> callback) {
        // This client has the JWT interceptor and OkHttp's default timeouts, independent of the
        // bundle's read timeout.
        OkHttpClient mHttpClient = new OkHttpClient.Builder()
                .addInterceptor(jwtAuthInterceptor)
                .build();

        HttpUrl url = HttpUrl.parse(constructDecryptionKeyUrl());

        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();

        Call call = mHttpClient.newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                PwLog.d(TAG, "Decryption key request failed");
                callback.onFailure(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.code() == 200) {
                    PwLog.d(TAG, "Decryption key request successful");
                    // string() reads the whole body and closes it, so this branch needs no
                    // explicit close.
                    String responseBody = response.body().string();
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        // A missing field or a present but empty value falls through to the
                        // missing-key failure below.
                        if (json.has(BUNDLE_SECRET_KEY)) {
                            String bundleSecretKey = json.getString(BUNDLE_SECRET_KEY);
                            if (bundleSecretKey != null && !bundleSecretKey.isEmpty()) {
                                callback.onSuccess(bundleSecretKey);
                                return;
                            }
                        }
                        callback.onFailure(new Exception("Decryption key missing from response"));
                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                        callback.onFailure(ex);
                    }
                }
                else if (response.code() == 401) {
                    // 401 is reported with its own message so authorization failures can be told
                    // apart from other status codes.
                    PwLog.d(TAG, "Unauthorized request to decryption key endpoint");
                    response.close();
                    callback.onFailure(new Exception("Unauthorized request to retrieve decryption key"));
                }
                else {
                    PwLog.d(TAG, "failed to get decryption key, response code = "
                            + response.code());
                    response.close();
                    callback.onFailure(new Exception("Could not retrieve decryption key; response code = "
                            + response.code()));
                }
            }
        });
    }

    public int getCacheFallbackTimeout() {
        return cacheFallbackTimeout;
    }

    public void setCacheFallbackTimeout(int timeout) {
        // Example: -1 stores 10, and 0 stores 0, which stops cached buildings from being checked
        // again.
        if (timeout < 0) {
            cacheFallbackTimeout = DEFAULT_FALLBACK_TIMEOUT;
        }
        else {
            cacheFallbackTimeout = timeout;
        }
    }

    /**
     * Returns seconds: the fallback value for cached buildings and 60 for uncached ones.
     */
    int calculateBuildingDownloadTimeout(boolean isCached) {
        return isCached ? cacheFallbackTimeout : INITIAL_LOAD_BUILDING_TIMEOUT;
    }

    private String constructDecryptionKeyUrl() {
        String env;
        // The environment is read from the session at call time, so a change takes effect on the
        // next key request.
        switch (PwCoreSession.getInstance().getEnvironment()) {
            // STAGE yields "-stage", DEV yields "-dev", and any other environment an empty suffix.
            case STAGE:
                env = "-stage";
                break;
            case DEV:
                env = "-dev";
                break;
            default:
                env = "";
                break;
        }

        // Locale.US keeps String.format independent of the device locale.
        return String.format(Locale.US, BUNDLE_DECRYPT_URL_FORMAT, env);
    }

    /**
     * onSuccess receives the zip's absolute path with its key, onFailure the cause, and
     * alreadyDownloaded the id that was passed in.
     */
    interface DownloadCallback {
        void onSuccess(String filePath, String bundleKey);
        void onFailure(Throwable t);
        void alreadyDownloaded(long buildingId);
    }

    /**
     * Only logs which thread the caller is on; it has no effect on control flow.
     */
    private void logThread(String method) {
        if (Looper.myLooper() == Looper.getMainLooper())
            PwLog.v(TAG, method + " -- Running on Main Thread");
        else
            PwLog.v(TAG,method + " --  NOT Running on Main Thread; " +
                    "Thread name : " + Thread.currentThread().getName() + " id : " + Thread.currentThread().getId());
    }

    /**
     * Adds the stored tag as If-None-Match so the server can answer 304 when the bundle has not
     * changed.
     */
    private static final class ETagInterceptor implements Interceptor {

        private final String etag;

        public ETagInterceptor(String etag) {
            this.etag = etag;
        }

        @NonNull
        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            final Request.Builder builder = chain.request().newBuilder();
            // With an empty tag no header is added, so the server returns the full bundle.
            if (!etag.isEmpty()) {
                builder.addHeader("If-None-Match", etag);
            }
            return chain.proceed(builder.build());
        }

    }
}
