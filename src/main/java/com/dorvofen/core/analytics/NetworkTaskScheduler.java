/*
 * Contract for checking whether a tagged task is scheduled and for scheduling a service within a
 * start-to-end time window.
 */
package com.dorvofen.core.analytics;

public interface NetworkTaskScheduler {
   boolean isEventScheduled(String tag);
   void scheduleTask(String tag, Class<?> service, long startTime, long endTime);
}
