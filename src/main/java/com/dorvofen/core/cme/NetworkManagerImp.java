/*
 * Sends HTTP requests for the NetworkManager contract over one shared OkHttp client, with a
 * blocking and a queued form for each of GET, POST, PUT and DELETE. getClient builds that client
 * on first use with the JWT interceptor followed by a logging and timing interceptor. Each method
 * builds a Request, with data as a JSON body for all but GET, and sends it through Firebase
 * Performance's OkHttp wrapper. Blocking forms return the Response or null after an IOException;
 * queued forms pass IOException to onFailed and any received response to onSuccess.
 */
package com.dorvofen.core.cme;

import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.internal.JWTAuthInterceptor;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * the NetworkManagerImp class
 */
class NetworkManagerImp implements NetworkManager {

    private static final String TAG = NetworkManagerImp.class.getSimpleName();

    /**
     * Static, so every instance shares one client and its connection pool once built.
     */
    private static OkHttpClient client;

    private final JWTAuthInterceptor jwtAuthInterceptor;

    /**
     * Instantiates a new NetworkManagerImp.
     * @param context the context
     */
    public NetworkManagerImp(Context context) {
        jwtAuthInterceptor = new JWTAuthInterceptor(context);
    }

    /**
     * Builds the client on the first call only; it keeps the JWT interceptor of the instance that
     * made that call, and later instances reuse the same client unchanged.
     */
    private OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .addInterceptor(jwtAuthInterceptor)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            long startTime = System.nanoTime();
                            PwLog.v(TAG, String.format("Sending request %s on %s%n%s",
                                    request.url(), chain.connection(), request.headers().names()));
                            Response response = chain.proceed(request);
                            // Nanoseconds divided by 1e6 give milliseconds, printed to one
                            // decimal: 12,345,678 ns logs as 12.3ms.
                            long endTime = System.nanoTime();
                            PwLog.v(TAG, String.format(Locale.US, "Received response for %s in %.1fms%n%s",
                                    response.request().url(), (endTime - startTime) / 1e6d, response.headers()));
                            return response;
                        }
                    }).build();
        }
        return client;
    }

    @Override
    public Response get(String url) {
        OkHttpClient client = getClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        try {
            // Routes the blocking call through the Firebase Performance OkHttp wrapper so it is
            // recorded as a network trace. An HTTP error status still returns a Response; only an
            // IOException, such as a connection failure, leads to the null below, so callers must
            // check for null.
            return FirebasePerfOkHttpClient.execute(client.newCall(request));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void get(String url, final Callback<Response> callback) {
        OkHttpClient client = getClient();
        Request request = new Request.Builder().url(url).build();
        // enqueue returns at once; OkHttp runs the call and these callbacks on its own dispatcher
        // thread, not the caller's.
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Every HTTP status, including 4xx and 5xx, arrives here; the open Response goes
                // to the callback, which must read and close its body.
                callback.onSuccess(response);
            }
        });
    }

    @Override
    public Response post(String url, String data) {
        OkHttpClient client = getClient();
        // The string is sent unchanged as a UTF-8 JSON body.
        RequestBody body = RequestBody.create(JSON, data);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        try {
            return FirebasePerfOkHttpClient.execute(client.newCall(request));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void post(String url, String data, final Callback<Response> callback) {
        OkHttpClient client = getClient();
        RequestBody body = RequestBody.create(JSON, data);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callback.onSuccess(response);
            }
        });
    }

    @Override
    public Response put(String url, String data) {
        OkHttpClient client = getClient();
        RequestBody body = RequestBody.create(JSON, data);
        Request request = new Request.Builder()
                .url(url)
                .put(body)
                .build();
        try {
            return FirebasePerfOkHttpClient.execute(client.newCall(request));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void put(String url, String data, final Callback<Response> callback) {
        OkHttpClient client = getClient();
        RequestBody body = RequestBody.create(JSON, data);
        final Request request = new Request.Builder()
                .url(url)
                .put(body)
                .build();
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callback.onSuccess(response);
            }
        });
    }

    @Override
    public Response delete(String url, String data) {
        OkHttpClient client = getClient();
        // Unlike a bare DELETE, this request carries the JSON body built from data.
        RequestBody body = RequestBody.create(JSON, data);

        Request request = new Request.Builder()
                .url(url)
                .delete(body)
                .build();
        // Same null-on-IOException result as the blocking get.
        try {
            return FirebasePerfOkHttpClient.execute(client.newCall(request));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void delete(String url, String data, final Callback<Response> callback) {
        OkHttpClient client = getClient();
        RequestBody body = RequestBody.create(JSON, data);

        Request request = new Request.Builder()
                .url(url)
                .delete(body)
                .build();
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callback.onSuccess(response);
            }
        });
    }

    /**
     * Being static final, it is set when the class loads, before any method above can use it,
     * despite its place at the end.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
}
