/*
 * Schedules one-shot jobs through FirebaseJobDispatcher with the Google Play driver. It reports
 * whether a tag is scheduled by checking a private preferences file for a "task_"-prefixed key,
 * and scheduleTask here does not write that key.
 */
package com.dorvofen.core.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

public class AnalyticsNetworkTaskScheduler implements NetworkTaskScheduler {

    private static final String PREFS_FILE_NAME = "AnalyticsPreferences";
    public static final String TASK_PREFIX = "task_";

    private final FirebaseJobDispatcher dispatcher;
    private final SharedPreferences mPreferences;

    public AnalyticsNetworkTaskScheduler(Context context) {
        dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        mPreferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean isEventScheduled(String tag) {
        // Only the key's presence counts; its stored value is ignored.
        return mPreferences.contains(TASK_PREFIX + tag);
    }

    @Override
    public void scheduleTask(String tag, Class<?> service, long startTime, long endTime) {
        // startTime and endTime are seconds cast to int, for example 60 and 300 for a run between
        // one and five minutes. The service cast is unchecked, so callers must pass a JobService
        // subclass.
        Job job = dispatcher.newJobBuilder()
                .setTag(tag)
                .setService((Class<? extends JobService>) service)
                .setTrigger(Trigger.executionWindow((int) startTime, (int) endTime))
                .setConstraints(1)
                .setRecurring(false)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .build();
        // Unlike schedule, mustSchedule throws when the dispatcher cannot schedule the job.
        dispatcher.mustSchedule(job);
    }

}
