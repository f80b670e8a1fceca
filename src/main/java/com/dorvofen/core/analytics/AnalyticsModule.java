package com.dorvofen.core.analytics;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.dorvofen.core.CoreModule;
import com.dorvofen.core.PwCoreSession;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.internal.AnalyticsCache;
import com.dorvofen.core.internal.CoreFactory;
import com.dorvofen.core.internal.LocationConnector;

import java.util.HashMap;
import java.util.Map;

/**
 * Static entry points for custom, plain and timed analytic events. Built events go to the
 * background cache service, and flushes are rate-limited.
 */
class AnalyticsModule extends CoreModule {
    private static final String TAG = AnalyticsModule.class.getSimpleName();
    // Minimum number of seconds between two flushes of the analytics cache
    private static final int MIN_FLUSH_INTERVAL = 60;

    /** Maps events in memory. The operation is to be used for timed events */
    private static Map<String, AnalyticEvent> mTimedEvents;
    protected static final String PACKAGE_NAME = "MaaSAnalytics";
    private static final String SDK_NAME = "PW_Analytics";

    /**
     * Time of the last flush in seconds since the epoch. It starts at 0, so the first flush always
     * passes the interval check.
     */
    private static long lastFlush;
    private static AsyncEventOperator asyncEventOperator;

    private static AnalyticsHelper helper = new AnalyticsHelper();

    AnalyticsModule() {
        super(PACKAGE_NAME, Config.SDK_VERSION, "3.1.0", PwCoreSession.getInstance().getEnvironment());

        // Always create an in memory map of in progress timed events.
        if (null == mTimedEvents) {
            mTimedEvents = new HashMap<String, AnalyticEvent>();
        }
    }

    /**
     * Adds an event to the Analytics Cache asynchronously if the event name is
     * valid
     *
     * @param context
     *            Context used to get location
     * @param eventName
     *            Name of the event
     * @param parameters
     *            Map of parameters (or null if no parameters)
     * @param namespace
     *            Namespace to be associated with event. This can be null or
     *            empty.
     */
    public static void addEventWithParameters(Context context,
            String eventName, Map<String, String> parameters, String namespace) {
        // A null name is rejected synchronously, before the asynchronous location lookup starts.
        if (null == eventName) {
            throw new IllegalArgumentException("Event name cannot be null");
        }

        PwLog.d(TAG, "Getting location data for analytic event: " + eventName);
        // The event is built only once a location result arrives, which may be null.
        getAsyncEventOperator().asyncAddEventWithParameters(context, eventName,
                parameters, namespace);
    }

    /**
     * Track an event that has a duration. Used with the endTimedEvent methods.
     * Adds an event to the Analytics Cache asynchronously after the event has
     * ended.
     *
     * @param context
     *            Context used to look up the session id
     * @param eventName
     *            Name of the event
     * @param parameters
     *            Map of parameters (or null if no parameters)
     * @param namespace
     *            Namespace to be associated with event. This can be null or
     *            empty.
     */
    public static void startTimedEventWithParameters(Context context,
            String eventName, Map<String, String> parameters, String namespace) {
        if (null == eventName) {
            throw new IllegalArgumentException("Event name cannot be null");
        }

        // The session id is captured when the timed event starts, not when it ends.
        AnalyticEvent event = new TimedAnalyticEvent(PwAnalyticsModule
                .getInstance().getCoreSession().getSessionId(context),
                namespace);
        event.eventName = eventName;
        event.setParameters(parameters);
        // Timed events are keyed by name. Starting one with a name already in progress replaces
        // the earlier unfinished event.
        saveEventTemporarily(event);
    }

    /**
     * Pauses a timed event with the intention of being resumed later.
     *
     * @param eventName
     *            The name of the Event to be paused.
     */
    public static void pauseTimedEvent(String eventName) {
        // Only TimedAnalyticEvent instances are stored in the map, so the cast holds. An unknown
        // name is a no-op.
        TimedAnalyticEvent event = (TimedAnalyticEvent) findEventByName(eventName);
        if (null != event) {
            event.pause();
        }
    }

    /**
     * Resumes a timed event that has been previously paused.
     *
     * @param eventName
     *            The name of the event to be resumed.
     */
    public static void resumeTimedEvent(String eventName) {
        TimedAnalyticEvent event = (TimedAnalyticEvent) findEventByName(eventName);
        if (null != event) {
            event.resume();
        }
    }

    /**
     * End a timed event Adds an event to the Analytics Cache asynchronously
     * after the event has ended.
     *
     * @param context
     *            Context used to get location
     * @param eventName
     *            Name of the event
     * @param namespace
     *            Namespace to be associated with event. This can be null or
     *            empty.
     */
    public static void endTimedEvent(Context context, String eventName,
            String namespace) {
        if (null == eventName) {
            throw new IllegalArgumentException("Event name cannot be null");
        }

        // An unknown or already ended name is ignored silently.
        TimedAnalyticEvent event = (TimedAnalyticEvent) findEventByName(eventName);
        if (null != event) {
            endTimedEvent(context, event, namespace);
        }
    }

    /**
     * Ends a timed event with the specified parameters
     *
     * @param context
     *            Context used to get location
     * @param eventName
     *            Name of the event
     * @param parameters
     *            Parameters to be associated with event
     * @param namespace
     *            Namespace to be associated with event. This can be null or
     *            empty.
     */
    public static void endTimedEventWithParameters(Context context,
            String eventName, Map<String, String> parameters, String namespace) {
        if (null == eventName) {
            throw new IllegalArgumentException("Event name cannot be null");
        }

        TimedAnalyticEvent event = (TimedAnalyticEvent) findEventByName(eventName);
        if (null != event) {
            // Replaces the parameters given at start. Null clears them.
            event.setParameters(parameters);
            endTimedEvent(context, event, namespace);
        }
    }

    private static void endTimedEvent(Context context, TimedAnalyticEvent event,
            String namespace) {
        if (null != event) {
            // The namespace given at end overrides the one given at start.
            event.setNamespace(namespace);
            event.end();

            PwLog.d(TAG, "Getting location data for analytic event: "
                    + event.eventName);

            // Events whose duration() is under 1 are never cached, but they are still removed from
            // the map below.
            if (event.duration() >= 1) {
                getAsyncEventOperator().endTimedEvent(context, event, namespace);
            }

            // Removal is synchronous while caching happens later in the location callback, which
            // keeps its own reference to the event.
            removeEventFromTemporarySave(event);
        }
    }

    /**
     * Finds a TimedAnalyticEvent that was saved in {@link #mTimedEvents} for
     * the {@code eventName}.
     *
     * @param eventName
     *            The name of the event to find.
     * @return The temporarily saved TimedAnalytic Event with the particular
     *         name.
     */
    static AnalyticEvent findEventByName(String eventName) {
        // Returns null when no timed event with this name is in progress.
        return mTimedEvents.get(eventName);
    }

    /**
     * In memory save of {@link AnalyticEvent} to be completed
     *
     * @param event
     *            event object to be saved
     */
    private static void saveEventTemporarily(AnalyticEvent event) {
        mTimedEvents.put(event.eventName, event);
    }

    /**
     * Removes an AnalyticEvent from {@link #mTimedEvents}
     */
    private static void removeEventFromTemporarySave(AnalyticEvent event) {
        mTimedEvents.remove(event.eventName);
    }

    /**
     * Flush the cached analytic events to MaaS server without waiting for the
     * cache count to reach limit
     *
     * @param context Context used to read the cache
     */
     static void flush(Context context) {
        // Flushes only when more than 60 seconds have passed and the cache is not empty. For
        // example, with lastFlush 1000, a call at 1060 is skipped and one at 1061 flushes.
        long now = System.currentTimeMillis() / 1000;
        if ((now - lastFlush) > MIN_FLUSH_INTERVAL && getCacheSize(context) > 0) {
            PwLog.d(TAG, "Flushing cached analytic events to the MaaS server");
            PwAnalyticsModule.getInstance().flushAnalyticsCache(context);
            // Updated only after an actual flush, so a skipped call does not restart the interval.
            lastFlush = now;
        }
    }

    /**
     * Cache this event in the background. The cache is flushed once it holds
     * 25 events.
     *
     * @param event The event to cache
     */
    void cacheEvent(Context context, AnalyticEvent event) {
        PwLog.d(TAG, "Adding event to cache");

        // The event travels as a parcelable extra and is stored by the background service, not on
        // the caller's thread.
        Intent intent = new Intent(context, AnalyticsCacheIntentService.class);
        intent.putExtra(AnalyticsCacheIntentService.ARG_EVENT, event);
        AnalyticsCacheIntentService.enqueueWork(context, intent);
    }

    /**
     * Get the number of events left in the cache
     *
     * @param context Context used to read the cache
     * @return long number of events in the cache
     */
    public static long getCacheSize(Context context) {
        AnalyticsCache cache = CoreFactory.getAnalyticsCache();
        return cache.getEventsSize(context);
    }

    @Override
    protected void onCoreInitialized(Context context, boolean isNewInstall, boolean isUpgrade) {
        final PwCoreSession s = PwCoreSession.getInstance();
        // Registers this SDK before core initialization completes, then flushes any events still
        // cached.
        s.registerSDK(context, SDK_NAME, "3.5.1");
        super.onCoreInitialized(context, isNewInstall, isUpgrade);
        flush(context);
    }

    static void setAsyncEventOperator(AsyncEventOperator asyncEventOperator) {
        AnalyticsModule.asyncEventOperator = asyncEventOperator;
    }

    static AsyncEventOperator getAsyncEventOperator() {
        return asyncEventOperator != null ? asyncEventOperator : Loader.INSTANCE;
    }

    public static void addCustomEvent(Context context, String eventName) {
        // Passes an empty map rather than null because the helper iterates the parameters.
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        addCustomEvent(context, eventName, parameters);
    }

    public static void addCustomEvent(Context context, String eventName,
            Map<String, Object> parameters) {
        helper.addCustomEvent(context, eventName, parameters,
                getAsyncEventOperator());
    }

    public static void enableAutomaticScreenViewEvents(boolean enabled) {
        helper.enableAutomaticScreenViewEvents(enabled);
    }

    public static void setCustomScreen(String screenName) {
        helper.setCustomScreen(screenName);
    }

    public static void setAppSection(String section) {
        helper.setAppSection(section);
    }

    public static void setGlobalParameters(Map<String, String> params) {
        helper.setGlobalParameters(params);
    }

    /**
     * Each path first asks for the last known location, then builds, serializes and caches the
     * event inside the callback.
     */
    static AsyncEventOperator asyncEventOperatorImp = new AsyncEventOperator() {
        @Override
        public void asyncAddEventWithParameters(final Context context,
                final String eventName, final Map<String, String> parameters,
                final String namespace) {
            LocationConnector.getLastKnownServicesLocation(context,
                    new LocationConnector.OnLocationReceivedListener() {
                @Override
                public void onLocationReceived(final Location location) {
                    fireEvent(context, eventName, parameters, namespace, location);
                }
            });
        }

        private void fireEvent(final Context context, final String eventName,
                final Map<String, String> parameters,
                final String analyticNamespace, final Location location) {

            PwLog.d(TAG, "Preparing analytic event '" + eventName
                    + (location == null ? "' with no location data." : " with location data."));

            PwAnalyticsModule pwa = PwAnalyticsModule.getInstance();
            // A missing module or core session drops the event with only an error log.
            if (pwa == null) {
                PwLog.e(TAG,
                        "PwAnalyticsModule is null - analytic events cannot be sent until this is initialized properly");
                return;
            }

            PwCoreSession core = pwa.getCoreSession();
            if (core == null) {
                PwLog.e(TAG,
                        "PwCoreSession is null - analytic events cannot be sent until this is initialized properly");
                return;
            }

            String sessionId = core.getSessionId(context);
            // An event cannot be built without a session id, so a null or empty id drops it.
            if (sessionId == null || sessionId.isEmpty()) {
                PwLog.e(TAG,
                        "SessionId is null or empty - analytic events cannot be sent without this property");
            } else {
                final AnalyticEvent event = new AnalyticEvent(PwAnalyticsModule
                        .getInstance().getCoreSession().getSessionId(context),
                        analyticNamespace, false);
                event.eventName = eventName;
                event.setParameters(parameters);
                // The body is serialized before caching, so the stored event carries its final
                // JSON.
                event.setBody(event.buildBody(context, location));
                PwAnalyticsModule.getInstance().cacheEvent(context, event);
            }
        }

        private void fireEventNewPipeline(final Context context,
                                 final String eventName, final Map<String, Object> parameters,
                                 final String analyticNamespace, final Location location) {

            PwLog.d(TAG, "Preparing analytic event '" + eventName
                    + (location == null ? "' with no location data." : " with location data."));

            PwAnalyticsModule pwa = PwAnalyticsModule.getInstance();
            if (pwa == null) {
                PwLog.e(TAG,
                        "PwAnalyticsModule is null - analytic events cannot be sent until this is initialized properly");
                return;
            }

            PwCoreSession core = pwa.getCoreSession();
            if (core == null) {
                PwLog.e(TAG,
                        "PwCoreSession is null - analytic events cannot be sent until this is initialized properly");
                return;
            }

            String sessionId = core.getSessionId(context);
            if (sessionId == null || sessionId.isEmpty()) {
                PwLog.e(TAG,
                        "SessionId is null or empty - analytic events cannot be sent without this property");
            } else {
                final AnalyticEvent event = new AnalyticEvent(PwAnalyticsModule
                        .getInstance().getCoreSession().getSessionId(context),
                        analyticNamespace, true);
                event.eventName = eventName;
                // Typed parameters keep Long values as numbers, and the true flag selects the
                // "USER_GENERATED_EM" action.
                event.setParametersNewPipeline(parameters);
                event.setBody(event.buildBody(context, location));
                PwAnalyticsModule.getInstance().cacheEvent(context, event);
            }
        }

        @Override
        public void endTimedEvent(final Context context,
                final TimedAnalyticEvent timedEvent, final String namespace) {

            LocationConnector.getLastKnownServicesLocation(context,
                    new LocationConnector.OnLocationReceivedListener() {
                @Override
                public void onLocationReceived(final Location location) {
                    PwLog.d(TAG, "Preparing analytic event '" + timedEvent.eventName
                            + (location == null ? "' with no location data."
                            : " with location data."));

                    // The body is built at callback time, using the parameters and namespace set
                    // when the event ended.
                    timedEvent.setBody(timedEvent.buildBody(context, location));

                    PwAnalyticsModule.getInstance().cacheEvent(context, timedEvent);
                }
            });
        }

        @Override
        public void addEventWithParametersNewPipeline(final Context context, final String eventName, final Map<String, Object> parameters) {
            LocationConnector.getLastKnownServicesLocation(context,
                    new LocationConnector.OnLocationReceivedListener() {
                        @Override
                        public void onLocationReceived(final Location location) {
                            // Custom events never carry a namespace, so it is sent as JSON null.
                            fireEventNewPipeline(context, eventName, parameters, null, location);
                        }
                    });
        }
    };

    /**
     * Asynchronous event operations. Every method returns before the event is cached.
     */
    interface AsyncEventOperator {
        /**
         * Add new event to shared analytics module asynchronously
         *
         * @param context
         * @param eventName
         * @param parameters
         */
        void asyncAddEventWithParameters(Context context, String eventName,
                Map<String, String> parameters, String namespace);

        /**
         * End an event with new event parameters and save event to shared
         * analytics module asynchronously
         *
         * @param timedEvent
         */
        void endTimedEvent(Context context, TimedAnalyticEvent timedEvent, String namespace);

        void addEventWithParametersNewPipeline(Context context, String eventName, Map<String, Object> parameters);
    }

    /**
     * Holder for the default operator instance returned by getAsyncEventOperator when none is set.
     */
    private static class Loader {
        static final AsyncEventOperator INSTANCE = asyncEventOperatorImp;
    }
}
