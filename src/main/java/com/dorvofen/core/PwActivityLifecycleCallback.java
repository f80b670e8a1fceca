/*
 * Reports how long each activity stays started as an analytics event, and forwards start and stop
 * to the core session. Creation triggers key registration while the session is uninitialized.
 * Start records the time, keyed by canonical class name, and notifies the session. Stop notifies
 * the session, then reads that recorded time to send a "PW_screenView" event, so it only reports
 * activities whose start was seen after initialization.
 */
package com.dorvofen.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dorvofen.core.analytics.PwAnalyticsModule;

import java.util.HashMap;
import java.util.Map;

/**
 * The class responsible for relaying Activity lifecycles to the SDK.
 *
 */
public class PwActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "PwActivityLifecycleCallback";

    /**
     * The mappings of activities to their start times.
     */
    private Map<String,Long> elapsedMap = new HashMap<>();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        PwLog.v(TAG, "onActivityCreated: " + activity.getLocalClassName());
        // An IllegalStateException from registration is swallowed so creation continues; start and
        // stop then do nothing until a later registration succeeds.
        if(!PwCoreSession.getInstance().isInitialized()) {
            try {
                PwCoreSession.getInstance().registerKeys(activity.getApplicationContext());
            } catch (IllegalStateException e) {
                // Registration failure is ignored here
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        PwLog.v(TAG, "onActivityStarted: " + activity.getLocalClassName());
        if(PwCoreSession.getInstance().isInitialized()) {
            // Two live instances of one activity class share a key, so the newer start time
            // overwrites the older.
            elapsedMap.put(getActivityName(activity), getEpochTime());
            PwCoreSession.getInstance().activityStartSession(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        PwLog.v(TAG, "onActivityResumed: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        PwLog.v(TAG, "onActivityPaused: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        PwLog.v(TAG, "onActivityStopped: " + activity.getLocalClassName());
        if(PwCoreSession.getInstance().isInitialized()) {
            PwCoreSession.getInstance().activityStopSession(activity);

            HashMap<String, Object> data = new HashMap<>();
            String name = getActivityName(activity);
            String className = activity.getClass().getSimpleName();
            data.put("screenClass", className);

            // No start time means the activity started before initialization; the event is
            // skipped, but activityStopSession above has already run.
            if(!elapsedMap.containsKey(name)) {
                PwLog.v(TAG, "No activity found for " + name);
                return;
            }
            // The entry is not removed here; it stays until the next start of that class replaces
            // it.
            long sTime = elapsedMap.get(name);
            data.put("startTime", sTime);
            long eTime = getEpochTime();
            data.put("endTime", eTime);

            // For example, start 1000 and end 3500 give 2.5 seconds; this figure is only logged,
            // while the event carries the raw millisecond times.
            float seconds = ((float)(eTime - sTime)) / 1000f;
            PwLog.v(TAG, "Spent " + seconds + " seconds on " + className);
            PwAnalyticsModule.addCustomEvent(activity, "PW_screenView", data);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        PwLog.v(TAG, "onActivitySaveInstanceState: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        PwLog.v(TAG, "onActivityDestroyed: " + activity.getLocalClassName());
    }

    /**
     * Gets epoch time since midnight January 1st 1970 UTC.
     *
     * @return The epoch time in milliseconds since midnight January 1st 1970 UTC.
     */
    private long getEpochTime() {
        return System.currentTimeMillis();
    }

    /**
     * Gets the canonical name of the target activity
     *
     * @param activity The activity.
     * @return The canonical name of the target activity
     */
    private String getActivityName(Activity activity) {
        // Returns null for anonymous or local classes, so all such activities share the null key.
        return activity.getClass().getCanonicalName();
    }
}
