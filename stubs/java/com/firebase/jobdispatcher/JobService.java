/*
 * Stand-in for the Firebase JobDispatcher library (not served by any registry here): only the
 * members the project calls. GooglePlayDriver runs the scheduled JobService itself on the main
 * thread Handler, after the trigger's window start, and again after the retry back-off when the
 * service asks to be rescheduled. Constraints are recorded but not checked.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that does a job's work. The driver creates it, attaches the application context and
 * calls onStartJob; the service calls jobFinished when background work it started is done.
 */
public abstract class JobService extends Service {

    private GooglePlayDriver driver;

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        driver.finished(this, (Job) job, needsReschedule);
    }

    final void start(Context context, GooglePlayDriver driver, Job job) {
        this.driver = driver;
        attachBaseContext(context);
        onCreate();
        if (!onStartJob(job)) {
            driver.finished(this, job, false);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
