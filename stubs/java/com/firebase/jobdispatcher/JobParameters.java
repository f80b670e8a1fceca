/*
 * Stand-in for the Firebase JobDispatcher library (not served by any registry here): only the
 * members the project calls. GooglePlayDriver runs the scheduled JobService itself on the main
 * thread Handler, after the trigger's window start, and again after the retry back-off when the
 * service asks to be rescheduled. Constraints are recorded but not checked.
 */
package com.firebase.jobdispatcher;

/** What a {@link JobService} is started with. */
public interface JobParameters {
}
