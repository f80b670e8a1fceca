package com.dorvofen.location.provider_managed;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.cme.Callback;
import com.dorvofen.location.provider_managed.fingerprinting.SharedPreferenceCache;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

/**
 * Downloads a File via {@link OkHttpClient}
 * <p></p>
 * Implementation uses HTTP header 'ETag' to add and check for if a file is already downloaded
 */
class FileDownloader {

    private static final String TAG = FileDownloader.class.getSimpleName();

    private final SharedPreferenceCache cache;

    FileDownloader(SharedPreferenceCache cache) {
        this.cache = cache;
    }

    /**
     * download a file from a url
     *
     * @param url          URL to download the File
     * @param uniqueId     String used to put ETag header in cache
     * @param destFolder   destination folder
     * @param fileName     The name of the file to save the output as
     * @param fileCallback called when a file is downloaded
     */
    void downloadFile(final HttpUrl url,
                      final String uniqueId,
                      final File destFolder,
                      final String fileName,
                      final Callback<File> fileCallback) {
        PwLog.v(TAG, "downloading file : " + url.toString());
        // A new client is built per download, carrying the ETag cached for uniqueId.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new ETagInterceptor(cache.read(uniqueId)))
                .build();
        final File outFile = new File(destFolder, fileName);

        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();

        Call call = okHttpClient.newCall(request);
        // The callbacks below run on the HTTP client's worker thread, not on the caller's thread.
        FirebasePerfOkHttpClient.enqueue(call, new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                fileCallback.onFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                // On 200 the body overwrites any existing file at destFolder/fileName.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    if (!destFolder.exists()) {
                        PwLog.i(TAG, "dest folder does not exist. Making dirs...");
                        // A failed mkdirs is only logged; the write is still attempted.
                        boolean didMkDirs = destFolder.mkdirs();
                        if (!didMkDirs) {
                            PwLog.e(TAG, "could not mkdirs for " + destFolder.getAbsolutePath());
                        }
                    }
                    BufferedSink sink = Okio.buffer(Okio.sink(outFile));
                    try {
                        sink.writeAll(response.body().source());
                    } finally {
                        // The ETag is cached only after the body is fully written, so a write that
                        // throws leaves the old tag in place.
                        sink.close();
                    }

                    // Cache this uniqueId and ETag hash key
                    String eTagHash = response.header("ETag");
                    cache.write(uniqueId, eTagHash);

                    fileCallback.onSuccess(outFile);
                } else if (response.code() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    PwLog.i(TAG, "file " + outFile.getName() + "; uniqueId = " + uniqueId + " already downloaded");
                    fileCallback.onSuccess(outFile);
                } else {
                    fileCallback.onFailed(new Exception("Could not download file " + outFile.getAbsolutePath() + " response code = " + response.code()));
                }
                } catch (IOException e) {
                    fileCallback.onFailed(e);
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Implementation of an OkHttp {@link Interceptor} added to {@link OkHttpClient.Builder} that
     * reads and applies the device 'ETag' header. Used in request header If-None-Match
     */
    private static final class ETagInterceptor implements Interceptor {
        private final String etag;

        public ETagInterceptor(String etag) {
            this.etag = etag;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Request.Builder requestBuilder = request.newBuilder();

            // etag must not be null; the header is sent only for a non-empty tag, so an unknown
            // uniqueId always downloads in full.
            if (!etag.isEmpty()) {
                requestBuilder.addHeader("If-None-Match", etag);
            }
            request = requestBuilder.build();
            return chain.proceed(request);
        }
    }
}
