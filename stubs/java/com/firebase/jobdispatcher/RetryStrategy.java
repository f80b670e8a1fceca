/*
 * Stand-in for the Firebase JobDispatcher library (not served by any registry here): only the
 * members the project calls. GooglePlayDriver runs the scheduled JobService itself on the main
 * thread Handler, after the trigger's window start, and again after the retry back-off when the
 * service asks to be rescheduled. Constraints are recorded but not checked.
 */
package com.firebase.jobdispatcher;

/** How long to wait before a job that asked to be rescheduled runs again. */
public final class RetryStrategy {

    /** 30 s, doubled on each retry, at most an hour. */
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(30, 3600);

    private final int initialBackoff;
    private final int maximumBackoff;

    private RetryStrategy(int initialBackoff, int maximumBackoff) {
        this.initialBackoff = initialBackoff;
        this.maximumBackoff = maximumBackoff;
    }

    int backoffSeconds(int retry) {
        return (int) Math.min((long) initialBackoff << Math.min(retry, 20), maximumBackoff);
    }
}
