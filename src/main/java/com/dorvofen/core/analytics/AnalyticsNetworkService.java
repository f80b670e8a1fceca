/*
 * Uploads cached analytics events to the analytics API as a background job. onStartJob checks for
 * a ready session, then sendAllEvents reads the cache, takes at most MAX_EVENT_SIZE events and
 * hands them to sendEvents. sendEvents wraps their stored bodies in one JSON document, and post
 * sends it through a single lazily built static OkHttp client. On success the sent ids are deleted
 * from the cache. The job is then finished, and the dispatcher is asked to reschedule it if events
 * were left over or if the send failed.
 */
package com.dorvofen.core.analytics;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dorvofen.core.PwCoreSession;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.cme.Callback;
import com.dorvofen.core.internal.AnalyticsCache;
import com.dorvofen.core.internal.CoreFactory;
import com.dorvofen.core.internal.Event;
import com.dorvofen.core.internal.JWTAuthInterceptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JobService for sending analytics events to the Core analytics API
 *
 */
public class AnalyticsNetworkService extends JobService {

    private static final String TAG = AnalyticsNetworkService.class.getSimpleName();
    public static final String TAG_TASK_ANALYTICS_SEND = "AnalyticsSend";

    /**
     * Batch cap. A queue of 250 sends events 0 to 99 and sets needsReschedule. Because the test is
     * >=, a queue of exactly 100 also sets it.
     */
    private static final int MAX_EVENT_SIZE = 100;
    private static final String KEY_SCHEMA_VERSION = "schemaVersion";
    private static final String KEY_AGGREGATE_EVENTS = "aggregateEvents";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Volatile so the double-checked locking in getClient publishes a fully built client to other
     * threads.
     */
    private static volatile OkHttpClient client = null;

    @Override
    public boolean onStartJob(final JobParameters job) {

        PwCoreSession session = PwCoreSession.getInstance();
        // Without a session and its data, no send is tried and the job ends at once.
        if (session != null && session.getSessionData() != null) {

            //Send all Analytic Events
            sendAllEvents(new Callback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    // result is true only when the batch was capped, so the dispatcher runs the
                    // job again for the remaining events.
                    jobFinished(job, result);
                }

                @Override
                public void onFailed(Throwable throwable) {
                    PwLog.e(TAG, "Sending Analytic Events Failed: " + throwable.getMessage());
                    // Passing true asks for a retry. The events were not deleted, so they are sent
                    // again later.
                    jobFinished(job, true);
                }
            });

            // Returning true keeps the job open until jobFinished is called from the asynchronous
            // callbacks.
            return true;
        } else {
            PwLog.d(TAG, "Session is not READY!!!");
            return false;
        }

    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // A job stopped by the system is not asked to be rescheduled.
        return false;
    }

    private void sendAllEvents(final Callback<Boolean> callback) {

        final AnalyticsCache cache = CoreFactory.getAnalyticsCache();

        //max number of events to be processed
        boolean needsReschedule = false;
        final ArrayList<Event> events = cache.getAllEvents(AnalyticsNetworkService.this);
        List<Event> eventsSublist = events;
        int eventQueueSize = events.size();
        if (eventQueueSize >= MAX_EVENT_SIZE) {
            // subList is a view over the first 100 elements of the fetched list.
            eventsSublist = events.subList(0, MAX_EVENT_SIZE);
            needsReschedule = true;
        }

        try {
            final boolean requeueEvents = needsReschedule;
            sendEvents(eventsSublist, new Callback<Long[]>() {
                @Override
                public void onSuccess(Long[] eventIds) {
                    PwLog.v(TAG, "Sent " + eventIds.length + " analytic events!");
                    // Only the ids in this batch are deleted, so events beyond the cap or added
                    // during the request stay cached.
                    cache.deleteEventByIds(AnalyticsNetworkService.this.getApplicationContext(), eventIds);
                    callback.onSuccess(requeueEvents);
                }

                @Override
                public void onFailed(Throwable throwable) {
                    //Log the Error but reschedule task for future attempt
                    Log.e(TAG, "onFailed", throwable);
                    callback.onFailed(throwable);
                }
            });

        } catch (JSONException e) {
            // Thrown while building the body, for example when a stored event body is not a JSON
            // object. It is handled like a network failure, so the job is retried.
            callback.onFailed(e);
        }

    }

    private void sendEvents(final List<Event> events, final Callback<Long[]> callback) throws JSONException {

        // Filled in the same order as the events, so the ids match the batch that was sent.
        final Long eventIds[] = new Long[events.size()];
        JSONObject body = new JSONObject();
        JSONArray eventsArray = new JSONArray();

        body.put(KEY_SCHEMA_VERSION, "3.0");
        int index = 0;
        for (Event event : events) {
            eventIds[index++] = event.getId();
            // Each cached body is parsed back into an object, so it is embedded as JSON rather
            // than as an escaped string.
            JSONObject eventBody = new JSONObject(event.getBody());
            eventsArray.put(
                    eventBody
            );
        }

        PwLog.v(TAG, "Event count: " + events.size());

        body.put(KEY_AGGREGATE_EVENTS, eventsArray);

        PwLog.v(TAG, "sending events body: " + body.toString());

        // The URL is read from the session on each send. onStartJob has already checked that a
        // session exists.
        String endpoint = PwCoreSession.getInstance().getCoreBaseAnalyticsUrl() + "/events";
        post(endpoint, body.toString(), new Callback<Response>() {
            @Override
            public void onSuccess(Response response) {

                //Response is a success
                if (response != null && response.isSuccessful()) {
                    callback.onSuccess(eventIds);
                }
                //Response is not a success
                else if (response != null) {
                    // Non-2xx responses become failures that carry the HTTP message and status
                    // code.
                    callback.onFailed(new Exception(response.message() + " ; response code = " + response.code()));
                }
                //Response is null
                else {
                    callback.onFailed(new Exception("Send events failed with null response"));
                }

                //Close the connection
                if (response != null && response.body() != null) {
                    // The body is closed after the callback has run, releasing the connection
                    // whichever branch was taken.
                    response.body().close();
                }
            }

            @Override
            public void onFailed(Throwable throwable) {
                callback.onFailed(throwable);
            }
        });
    }

    private void post(final String endpoint, final String json, final Callback<Response> callback) {

        final OkHttpClient client = getClient();
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(endpoint)
                .post(body)
                .build();

        // Enqueued asynchronously through Firebase Performance's wrapper, so callbacks run on an
        // OkHttp thread rather than the caller's.
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response is passed on unread. The onSuccess in sendEvents is responsible for
                // closing its body.
                callback.onSuccess(response);
            }
        });
    }

    private OkHttpClient getClient() {
        if (client == null) {
            synchronized (AnalyticsNetworkService.class) {
                // The second check inside the lock stops two threads from each building a client.
                // The client keeps the application context of the first service instance that
                // builds it.
                if (client == null) {
                    client = new OkHttpClient.Builder()
                            .addInterceptor(new JWTAuthInterceptor(this.getApplicationContext()))
                            .addInterceptor(new Interceptor() {
                                @Override
                                public Response intercept(Chain chain) throws IOException {
                                    Request request = chain.request();

                                    long t1 = System.nanoTime();
                                    PwLog.v(TAG, String.format("Sending request %s on %s%n%s",
                                            request.url(), chain.connection(), request.headers()));

                                    Response response = chain.proceed(request);

                                    long t2 = System.nanoTime();
                                    // Nanoseconds are divided by 1e6 to give milliseconds, so
                                    // 12,345,678 ns prints as 12.3ms. Locale.US keeps the decimal
                                    // point a dot.
                                    PwLog.v(TAG, String.format(Locale.US, "Received response for %s in %.1fms%n%s",
                                            response.request().url(), (t2 - t1) / 1e6d, response.headers()));

                                    return response;
                                }
                            }).build();
                }
            }
        }

        return client;
    }
}
