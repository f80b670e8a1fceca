/*
 * Public analytics entry point that forwards to the AnalyticsModule statics. Each deprecated
 * overload passes null for any omitted params or area and funnels into the four-argument form.
 * flushAnalyticsCache does not upload directly; it schedules AnalyticsNetworkService to run within
 * a window of one to five minutes. The singleton is created through a holder class.
 */
package com.dorvofen.core.analytics;

import android.content.Context;

import com.dorvofen.core.PwCoreModule;
import com.dorvofen.core.PwLog;

import java.util.Map;

public final class PwAnalyticsModule extends AnalyticsModule {

    public static final int MAX_EVENT_NAME_CHAR_LENGTH = 40;
    public static final int MAX_PARAMETER_KEY_LENGTH = 40;
    public static final int MAX_PARAMETER_VALUE_LENGTH = 256;

    @Deprecated
    public static final int MAX_PARAMETER_COUNT = 5;
    @Deprecated
    public static final int MAX_PARAMETER_CHAR_LIMIT = 256;

    protected static final int MAX_EVENT_THRESHOLD = 250;
    protected static final int MIN_EVENT_THRESHOLD = 25;

    private static PwAnalyticsModule instance;

    private static final String TAG = PwAnalyticsModule.class.getSimpleName();
    /**
     * Seconds, used as the execution window bounds when scheduling a flush.
     */
    private static final int FIVE_MINUTES = 300;
    private static final int ONE_MINUTE = 60;

    private PwAnalyticsModule() {

    }

    /**
     * The holder class is initialized on the first call, so the instance is created lazily and the
     * JVM makes that creation thread-safe.
     */
    public static PwAnalyticsModule getInstance() {

        // SINGLETON INIT
        return PwAnalyticsModule.Loader.INSTANCE;
    }

    @Deprecated
    public static void addEvent(Context context, String eventName) {
        // Null params and null area. All addEvent variants end in the four-argument
        // addEventWithParameters.
        addEventWithParameters(context, eventName, null, null);
    }
    @Deprecated
    public static void addEvent(Context context, String eventName, String section) {
        addEventWithParameters(context, eventName, null, section);
    }

    @Deprecated
    public static void addEventWithParameters(Context context,
                                              String eventName,
                                              Map<String, String> params) {
        addEventWithParameters(context, eventName, params, null);
    }

    @Deprecated
    public static void addEventWithParameters(Context context,
                                              String eventName,
                                              Map<String, String> params,
                                              String area) {
        // Every deprecated add overload in this class reaches the base class through this call.
        AnalyticsModule.addEventWithParameters(context, eventName, params, area);
    }

    @Deprecated
    public static void startTimedEvent(Context context, String eventName) {
        startTimedEventWithParameters(context, eventName, null, null);
    }

    @Deprecated
    public static void startTimedEvent(Context context, String eventName, String area) {
        startTimedEventWithParameters(context, eventName, null, area);
    }

    @Deprecated
    public static void startTimedEventWithParameters(Context context, String eventName,
            Map<String, String> params) {
        startTimedEventWithParameters(context, eventName, params, null);
    }

    @Deprecated
    public static void startTimedEventWithParameters(Context context,
                                                     String eventName,
                                                     Map<String, String> params,
                                                     String area) {
        // Every deprecated start overload in this class ends here.
        AnalyticsModule.startTimedEventWithParameters(context, eventName, params, area);
    }

    @Deprecated
    public static void pauseTimedEvent(String eventName) {
        AnalyticsModule.pauseTimedEvent(eventName);
    }

    @Deprecated
    public static void resumeTimedEvent(String eventName) {
        AnalyticsModule.resumeTimedEvent(eventName);
    }

    @Deprecated
    public static void endTimedEvent(Context context, String eventName) {
        // The two-argument form passes a null area.
        endTimedEvent(context, eventName, null);
    }

    @Deprecated
    public static void endTimedEvent(Context context, String eventName, String area) {
        AnalyticsModule.endTimedEvent(context, eventName, area);
    }

    @Deprecated
    public static void endTimedEventWithParameters(Context context,
                                                   String eventName,
                                                   Map<String, String> params) {
        endTimedEventWithParameters(context, eventName, params, null);
    }

    @Deprecated
    public static void endTimedEventWithParameters(Context context,
                                                   String eventName,
                                                   Map<String, String> params,
                                                   String screenName) {
        // The value passed as screenName goes to the base method's fourth argument.
        AnalyticsModule.endTimedEventWithParameters(context, eventName, params, screenName);
    }

    /**
     * Always schedules under the same tag. If the core module returns no scheduler, the flush is
     * silently skipped.
     */
    public void flushAnalyticsCache(Context context) {
        PwLog.d(TAG, "Flushing events from cache");
        PwCoreModule coreModule = PwCoreModule.getInstance();
        AnalyticsNetworkTaskScheduler scheduler = coreModule.getScheduler(context);
        if (scheduler != null) {
            scheduler.scheduleTask(AnalyticsNetworkService.TAG_TASK_ANALYTICS_SEND, AnalyticsNetworkService.class, ONE_MINUTE, FIVE_MINUTES);
        }
    }

    public static void addCustomEvent(Context context, String eventName) {
        AnalyticsModule.addCustomEvent(context, eventName);
    }

    public static void addCustomEvent(Context context, String eventName, Map<String, Object> params) {
        AnalyticsModule.addCustomEvent(context, eventName, params);
    }

    public static void enableAutomaticScreenViewEvents(boolean enable) {
        AnalyticsModule.enableAutomaticScreenViewEvents(enable);
    }

    public static void setCustomScreen(String screenName) {
        AnalyticsModule.setCustomScreen(screenName);
    }

    public static void setAppSection(String sectionName) {
        AnalyticsModule.setAppSection(sectionName);
    }

    public static void setGlobalParameters(Map<String, String> params) {
        AnalyticsModule.setGlobalParameters(params);
    }

    /*
     * Singleton
     */
    private static class Loader {
        /**
         * Built when Loader is first referenced, which happens only from getInstance.
         */
        static final PwAnalyticsModule INSTANCE = new PwAnalyticsModule();
    }
}
