/*
 * Runs one background thread that, on each run, makes sure a hashed MAC is known through MARS
 * registration and then asks the coordinates service for the device's position. start and stop are
 * synchronized, and calling either one twice in a row does nothing more. After stop, a later start
 * builds a new thread. Replies are parsed with Moshi and their floor is looked up in the mapping.
 * A 404 clears the MAC, so the next run registers again.
 */
package com.dorvofen.location.provider_managed;

import com.dorvofen.core.PwCoreSession;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.internal.BaseUrl;
import com.dorvofen.core.internal.XAuthInterceptor;
import com.dorvofen.location.provider_managed.cmx.bluedot.BlueDotJsonAdapter;
import com.dorvofen.location.provider_managed.cmx.bluedot.PwBlueDot;
import com.dorvofen.location.provider_managed.cmx.mars.MarsRegistrationHelper;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * CMX positions for the managed provider: registers the device with MARS for its hashed MAC
 * address, then polls the blue-dot service for the venue every 3 s on its own thread and hands each
 * position to the listener, its CMX floor translated through the building's floor mapping.
 */
public class CMXManager {
    private static final String TAG = CMXManager.class.getSimpleName();

    /**
     * With scheduleWithFixedDelay this is the gap between the end of one poll and the start of the
     * next. A slow request pushes later polls back instead of overlapping them.
     */
    private static final long LOCATION_UPDATES_INTERVAL = 3000; // in milliseconds

    /**
     * onCMXLocationUpdate receives the building's floor id, already translated from the CMX floor.
     * onCMXError receives registration failures, unmapped floors, non-200 codes and request
     * failures.
     */
    public interface CMXManagerListener {
        void onCMXLocationUpdate(double lat, double lon, long floorId);

        void onCMXError(String message);
    }

    private final String venueGuid;
    private final CMXManagerListener listener;
    /**
     * Keys are CMX floor numbers in string form and values are the building's floor ids. A CMX
     * floor missing from the map gives an error, not a position.
     */
    private final Map<String, Long> floorPlanMappings;
    /**
     * Registration and coordinate requests both go through this client, so both pass through
     * XAuthInterceptor.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new XAuthInterceptor()).build();
    private ScheduledExecutorService executor;
    /**
     * Written by the registration callback and by the polling thread on a 404, and read by the
     * polling thread; volatile makes each write visible to the next poll. Null means there is no
     * registration yet.
     */
    private volatile String hashedMacAddress;

    public CMXManager(String venueGuid, CMXManagerListener listener, Map<String, Long> floorPlanMappings) {
        this.venueGuid = venueGuid;
        this.listener = listener;
        this.floorPlanMappings = floorPlanMappings;
    }

    public synchronized void start() {
        // A second start while polling runs does nothing, so each manager has at most one polling
        // thread.
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor();
            // An initial delay of 0 makes the first poll run at once.
            executor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    poll();
                }
            }, 0, LOCATION_UPDATES_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void stop() {
        if (executor != null) {
            // shutdownNow stops further polls and interrupts a poll in progress. Clearing the
            // field lets a later start build a new executor.
            executor.shutdownNow();
            executor = null;
        }
    }

    private void poll() {
        if (hashedMacAddress == null) {
            // Runs at the start of each poll while no MAC is known. Each attempt makes a new
            // helper that shares this manager's client.
            new MarsRegistrationHelper(client).sendMarsRegistration(venueGuid, new MarsRegistrationHelper.MarsRegistrationCallback() {
                @Override
                public void onMarsRegistrationSuccess(String macAddress) {
                    hashedMacAddress = macAddress;
                }

                @Override
                public void onMarsRegistrationFailed(String message) {
                    listener.onCMXError(message);
                }
            });
            // Checked again after the call. If the callback has already set the MAC, this run goes
            // on to fetch coordinates; otherwise it ends, and the next run tries registration
            // again.
            if (hashedMacAddress == null) {
                return;
            }
        }

        try {
            // PROD and any other value keep the plain host. DEV and STAGE add a suffix, so STAGE
            // gives the location-api-stage host.
            String env = "";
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
            String body = "{\"macAddress\":\"" + hashedMacAddress + "\",\"venueGuid\":\"" + venueGuid + "\"}";
            // The JSON is URL-encoded into the query after the '?' of a GET request, not sent as a
            // request body. BaseUrl.of keeps that path and query and may swap in the configured
            // base.
            String url = BaseUrl.of(String.format(Locale.US, "https://location-api%s.vendor.example/v1.1/coordinates?", env)
                    + URLEncoder.encode(body, "UTF-8"));
            // execute is synchronous, so the polling thread waits here until the reply arrives or
            // an IOException is thrown.
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            try {
                if (response.code() == 200) {
                    // A new Moshi instance and adapter are built for each reply. Malformed JSON
                    // throws JsonEncodingException, an IOException, which is caught below and
                    // reported as a fetch failure.
                    PwBlueDot blueDot = new Moshi.Builder().add(new BlueDotJsonAdapter()).build()
                            .adapter(PwBlueDot.class).fromJson(response.body().string());
                    // The CMX floor number is looked up in its string form, so floor 2 uses key
                    // "2" and passes on the building floor id stored there.
                    Long floorId = floorPlanMappings.get(String.valueOf(blueDot.getFloorId()));
                    if (floorId != null) {
                        listener.onCMXLocationUpdate(blueDot.getLocation().latitude, blueDot.getLocation().longitude, floorId);
                    } else {
                        listener.onCMXError("No floor mapping for CMX floor " + blueDot.getFloorId());
                    }
                } else {
                    // 404: the blue dot has no association for this MAC address; register again.
                    if (response.code() == 404) {
                        // Clearing the MAC makes the next poll start with registration.
                        hashedMacAddress = null;
                    }
                    // Every non-200 code is reported to the listener, the 404 included.
                    listener.onCMXError("Blue dot response code: " + response.code() + " Message: " + response.message());
                }
            } finally {
                // Closing in finally releases the connection whether parsing succeeded or threw.
                response.close();
            }
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so encode does not take this path in
            // practice.
            PwLog.w(TAG, "Cannot encode URL with keys/values");
        } catch (IOException e) {
            // Network failures and malformed replies end up here. The MAC is kept, so the next
            // poll retries the coordinates without registering again.
            listener.onCMXError("Cannot fetch CMX coordinates: " + e.getMessage());
        }
    }
}
