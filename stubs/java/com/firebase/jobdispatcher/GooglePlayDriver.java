/*
 * Stand-in for the Firebase JobDispatcher library (not served by any registry here): only the
 * members the project calls. GooglePlayDriver runs the scheduled JobService itself on the main
 * thread Handler, after the trigger's window start, and again after the retry back-off when the
 * service asks to be rescheduled. Constraints are recorded but not checked.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class GooglePlayDriver {

    private static final String TAG = "GooglePlayDriver";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Tags scheduled or running; a job whose tag is still pending is not scheduled twice. */
    private final Set<String> pending = new HashSet<>();

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    public void schedule(Job job) {
        synchronized (pending) {
            if (!pending.add(job.tag)) {
                return;
            }
        }
        post(job, job.trigger.windowStart);
    }

    private void post(final Job job, int delaySeconds) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    job.service.newInstance().start(context, GooglePlayDriver.this, job);
                } catch (InstantiationException | IllegalAccessException e) {
                    Log.e(TAG, "Cannot create " + job.service, e);
                    finished(null, job, false);
                }
            }
        }, delaySeconds * 1000L);
    }

    void finished(final JobService service, final Job job, final boolean needsReschedule) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (service != null) {
                    service.onDestroy();
                }
                if (needsReschedule) {
                    post(job, job.retryStrategy.backoffSeconds(job.retries++));
                } else if (job.recurring) {
                    post(job, job.trigger.windowStart);
                } else {
                    synchronized (pending) {
                        pending.remove(job.tag);
                    }
                }
            }
        });
    }
}
