/*
 * AnalyticsHelper checks custom event names and parameters against length limits, then hands each
 * event to an AsyncEventOperator on the new pipeline with global parameters merged in. Its state
 * is a flag that gates automatic screen views, the global parameter map, the app section name and
 * a one-shot custom screen name. Events named PW_screenView are dropped when the flag is off;
 * otherwise they are sent as screenView and may carry the custom screen name.
 */
package com.dorvofen.core.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.dorvofen.core.PwLog;

import java.util.HashMap;
import java.util.Map;

final class AnalyticsHelper {

	private static final String TAG = AnalyticsHelper.class.getSimpleName();
	
	static final String PW_SCREEN_VIEW = "PW_screenView";
	static final String SCREEN_VIEW = "screenView";
	static final String SCREEN_NAME = "screenName";
	static final String APP_SECTION = "appSection";
		
	/**
	 * Only PW_screenView events are gated by this flag; other events are always forwarded.
	 */
	private boolean automaticScreenViews = true;
	
	/**
	 * Parameters added to every custom event.
	 */
	private HashMap<String, String> globalParams = new HashMap<String,String>();
		
	private String appSectionName = "";
	/**
	 * Used by at most one screen view: addCustomEvent clears it back to "" after applying it.
	 */
	private String customScreenName = "";
	
	AnalyticsHelper() {
	};
	
	/**
	 * Neither eventName nor parameters may be null, because both are dereferenced. Limit breaches
	 * only log a warning, and the event is still sent.
	 */
	void addCustomEvent(Context context, String eventName,
			Map<String, Object> parameters, AnalyticsModule.AsyncEventOperator asyncEventOperator) {
		
		if (eventName.length() > PwAnalyticsModule.MAX_EVENT_NAME_CHAR_LENGTH) {
			PwLog.w(TAG, "event name: " + eventName + " > MAX_EVENT_NAME_CHAR_LENGTH");
		}
		
		for (Map.Entry<String, Object> entry : parameters.entrySet()){
			String key = entry.getKey();
			if (key.length() > PwAnalyticsModule.MAX_PARAMETER_KEY_LENGTH) {
				PwLog.w(TAG, "parameter key: " + key + " > MAX_PARAMETER_KEY_LENGTH");
			}
			
			Object param = entry.getValue();
			if (param instanceof String && ((String) param).length() > PwAnalyticsModule.MAX_PARAMETER_VALUE_LENGTH) {
				// only strings are constrained to the 256 value length currently.
				PwLog.w(TAG,
						"parameter value: " + param
								+ " > MAX_PARAMETER_VALUE_LENGTH");
			}
		}
		
		if (eventName.equals(PW_SCREEN_VIEW)) {
			
			if (!automaticScreenViews) {
				PwLog.v(TAG,
						"throwing away automatic screen view at users request");
				return;
			} else {
				PwLog.v(TAG, "sending automatic screenView event");
			}
			
			// The screen name is written into a copy, so the caller's map is left unchanged.
			HashMap<String, Object> copy = new HashMap<String, Object>(
					parameters);
			
			if (!TextUtils.isEmpty(customScreenName)) {
				PwLog.v(TAG, "screenView analytic using custom screen name "
						+ customScreenName);
				copy.put(SCREEN_NAME, customScreenName);
				customScreenName = "";
			}
			
			asyncEventOperator.addEventWithParametersNewPipeline(context,
					SCREEN_VIEW,
					mergeGlobalParams(copy));
		} else {
			PwLog.v(TAG, "sending analytic event : " + eventName);
			asyncEventOperator.addEventWithParametersNewPipeline(context,
					eventName,
					mergeGlobalParams(parameters));
		}
	}
	
	void setCustomScreen(String screenName) {
		this.customScreenName = null != screenName ? screenName : "";
	}
	
	String getCustomScreen() {
		return customScreenName;
	}
	
	void setAppSection(String section) {
		// The section is kept apart from globalParams so that setGlobalParameters can put it back
		// after replacing the map.
		this.appSectionName = null != section ? section : "";
		if (section == null) {
			globalParams.remove(APP_SECTION);
		} else {
			globalParams.put(APP_SECTION, section);
		}
	}
	
	String getAppSectionName() {
		return appSectionName;
	}
	
	void setGlobalParameters(Map<String, String> parameters) {
		if (parameters==null) {
			globalParams = new HashMap<String, String>();
		} else {
			globalParams = new HashMap<String, String>(parameters);
		}
				
		// The map was just replaced, so the current app section is added again to keep it in every
		// event.
		if (!TextUtils.isEmpty(appSectionName)) {
			globalParams.put(APP_SECTION, appSectionName);
		}
	}
	
	/**
	 * Globals are added last and win on key clashes. For example, event {appSection=a} with global
	 * {appSection=b} gives b. The result is null only when parameters is null and there are no
	 * globals.
	 */
	HashMap<String,Object> mergeGlobalParams(Map<String, Object> parameters) {
		if (parameters == null && globalParams.isEmpty()) {
			return null;
		}
		
		HashMap<String, Object> r = new HashMap<String, Object>();
		
		if (parameters != null) {
			r.putAll(parameters);
		}
		
		if (!globalParams.isEmpty()) {
			PwLog.v(TAG, "Adding " + globalParams.entrySet().size()
					+ " global params to event");
			
			r.putAll(globalParams);
		}
		
		return r;
	}
	
	HashMap<String,String> getGlobalParams() {
		// This returns the live map rather than a copy, so changes made by a caller affect later
		// merges.
		return globalParams;
	}
	

	/**
	 * Enables or disables automatic screen view analytics
	 * @param enabled set to true to enable automatic screen view event logging, false for disabled.
	 */
	void enableAutomaticScreenViewEvents(boolean enabled) {
		automaticScreenViews = enabled;
	}
	
	/**
	 * 
	 * @return true if automatic screen view events are enabled, false otherwise.
	 */
	boolean areAutomaticScreenViewEventsEnabled() {
		return automaticScreenViews;
	}
}
