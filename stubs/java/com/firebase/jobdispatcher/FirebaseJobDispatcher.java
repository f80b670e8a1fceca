/*
 * Stand-in for the Firebase JobDispatcher library (not served by any registry here): only the
 * members the project calls. GooglePlayDriver runs the scheduled JobService itself on the main
 * thread Handler, after the trigger's window start, and again after the retry back-off when the
 * service asks to be rescheduled. Constraints are recorded but not checked.
 */
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        driver.schedule(job);
    }
}
