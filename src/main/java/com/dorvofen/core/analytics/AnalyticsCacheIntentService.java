package com.dorvofen.core.analytics;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.SafeJobIntentService;

import com.dorvofen.core.PwLog;
import com.dorvofen.core.internal.AnalyticsCache;
import com.dorvofen.core.internal.CoreFactory;
import com.dorvofen.core.internal.Event;

/**
 * Stores the analytic events in the analytics cache.
 * The IntentService makes it so the events are persisted in the
 * background.
 * 
 *
 */
public class AnalyticsCacheIntentService extends SafeJobIntentService {
	
	//Jobs that are enqueued with the same job ID will be executed on the same service
	static final int JOB_ID = 1001;

	private static final String TAG = AnalyticsCacheIntentService.class
			.getSimpleName();
	public static final String ARG_EVENT = "event";
	/**
	 * Cache size at which a flush is requested after an insert.
	 */
	private static final int MAX_CACHE_SIZE = 25;

	/**
	 * Enqueue analytic event to be persisted into the cache asynchronously
	 * 
	 * @param context
	 *            the context of the calling object
	 * @param work
	 *            the work to enqueue
	 */
	public static void enqueueWork(Context context, Intent work) {
		SafeJobIntentService.enqueueWork(context, AnalyticsCacheIntentService.class, JOB_ID,
				work);
	}

	/**
	 * Note: Executes on the background thread
	 * @param intent sent to enqueueWork that contains extra information about the event
	 */
	@Override
	protected void onHandleWork(Intent intent) {
		// An intent without the event extra, or with a null event, is ignored.
		if (intent == null) {
			return;
		}

		if (intent.hasExtra(ARG_EVENT)) {
			Event event = (Event) intent
					.getParcelableExtra(ARG_EVENT);

			if (event != null) {
				AnalyticsCache cache = CoreFactory.getAnalyticsCache();
				// With no cache available the event is dropped.
				if (cache == null) {
					return;
				}

				cache.insertEvent(getApplicationContext(), event);
				long size = cache.getEventsSize(getApplicationContext());
				PwLog.d(TAG, "Cache now contains " + size + " events");
				
				// The size is read after the insert, so the 25th stored event triggers the flush.
				// The flush itself may still be skipped by its own rate limit, leaving more than
				// 25 cached.
				if (size >= MAX_CACHE_SIZE) {
					PwLog.d(TAG, "Cache limit of " + MAX_CACHE_SIZE
							+ " reached. Flushing cache now");
					PwAnalyticsModule.getInstance().flush(getApplicationContext());
				}
			}
		}
	}
}
