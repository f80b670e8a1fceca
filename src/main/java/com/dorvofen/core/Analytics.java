package com.dorvofen.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.dorvofen.core.analytics.AnalyticsCacheIntentService;
import com.dorvofen.core.internal.Event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains methods and constants for generating and transmitting
 * analytics events.
 */
/* package */ final class Analytics {

    /**
     * Static helpers that build analytics Event objects and queue them for the cache service; the
     * private constructor prevents instances.
     */
    private static final String TAG = "Analytics";
    private static final String CORE_ANALYTICS_TYPE = "MAAS_CORE";
    private static final String PREFS_CORE_ANALYTICS = "com.dorvofen.core.analytics";

    private static final String ACTION_INSTALLED_MODULE_REGISTRATION = "INSTALLED_MODULE_REGISTRATION";
    /**
     * This flag key is written by storeAnalyticsSentInstalledModules, read by
     * isAnalyticsSentInstalledModules, and removed by clearStoredSentInstalledModulesAnalyics.
     */
    private static final String PREFS_CORE_ANALYTICS_SENT_INSTALLED_MODULE = "com.dorvofen.core.analytics.sent";

    private static final String ACTION_SESSION_EXTRA = "SESSION_EXTRA";
    private static final String ACTION_SESSION_PAUSE = "SESSION_PAUSE";
    private static final String ACTION_SESSION_RESUME = "SESSION_RESUME";
    private static final String ACTION_SESSION_START = "SESSION_START";

    private static final String JSON_NAME = "name";
    private static final String JSON_VERSION = "version";
    private static final String JSON_SDK = "sdk";

    private static final String ACTION_SDK_VERSIONS = "SDK_VERSION_REGISTRATION";

    private Analytics() {
    }

    /**
     * Build an analytics event for installed modules. This event contains
     * information regarding which modules are currently installed.
     *
     * @param context the application context
     * @param location the device's current location
     * @return An Event instance of the generated analytics event
     * @throws JSONException if generating the JSON payload fails
     */
    /* package */ static Event buildAnalyticsInstalledModules(Context context, Location location) throws JSONException {
    	PwLog.p(TAG, "buildAnalyticsInstalledModules");

        // The session id is read once so that the payload and the returned Event carry the same
        // id.
        String sessionId = PwCoreModule.getInstance().getCoreSession().getSessionId(context);

        // Create the analytics session data for this.
        String dataPayload = PwCoreModule.getInstance().getCoreSession().getSessionData().getAllDataPayload(CORE_ANALYTICS_TYPE, sessionId,
                PwCoreSession.getInstance().getCurrentTimeFormatted(), ACTION_INSTALLED_MODULE_REGISTRATION);

        // Without session data an empty payload is sent.
        if (null != dataPayload) {
            // Parse errors here propagate as JSONException, unlike the session builders below,
            // which catch and log them.
            JSONObject event = new JSONObject(dataPayload);
            // Modules and location are added to the same object before it is serialized once,
            // below.
            PwCoreSession.getInstance().getSessionData().addModulesToData("3.0", event,
                    PwCoreModule.getInstance().getCoreModuleManager().getInstallModules());
            PwCoreSession.getInstance().getSessionData().addLocationToData(event, location);
            dataPayload = event.toString();
        } else {
            // An empty string rather than null keeps this method from ever returning null, so the
            // caller always gets an Event to send.
            dataPayload = "";
        }

        return new Event(PwCoreSession.getInstance().getCoreBaseAnalyticsUrl(), dataPayload, sessionId);
    }

    /**
     * Build an analytics events for SDK version check in
     * @param context the application context
     * @return An Event instance of the generated analytics event
     * @throws JSONException if generating the JSON payload fails
     */
    // package
    static Event buildAnalyticsSdkVersion(Context context, String sdkName, String sdkVersion) throws JSONException {
    	PwLog.p(TAG, "buildAnalyticsSdkVersion");

    	String sessionId = PwCoreModule.getInstance().getCoreSession().getSessionId(context);

    	// Create the analytics session data for this.
        String dataPayload = PwCoreModule.getInstance().getCoreSession().getSessionData().getAllDataPayload(CORE_ANALYTICS_TYPE, sessionId,
        		PwCoreSession.getInstance().getCurrentTimeFormatted(), ACTION_SDK_VERSIONS);

        // Create SDK version payload
        if (null != dataPayload) {
        	// The result adds {"sdk":{"name":sdkName,"version":sdkVersion}} to the session
        	// payload. An existing "sdk" key is replaced.
        	JSONObject event = new JSONObject(dataPayload);
        	JSONObject sdk = new JSONObject();
        	// With org.json, putting a null value removes the key, so a null sdkName or sdkVersion
        	// leaves that field out.
        	sdk.put(JSON_NAME, sdkName);
        	sdk.put(JSON_VERSION, sdkVersion);
        	event.put(JSON_SDK, sdk);
        	dataPayload = event.toString();
        } else {
            // As with installed modules, a missing session payload yields an Event with an empty
            // payload, never null.
            dataPayload = "";
        }

        return new Event(PwCoreSession.getInstance().getCoreBaseAnalyticsUrl(), dataPayload, sessionId);
    }

    /**
     * Sends the installed module analytic event
     *
     * @param context the application context
     * @param event the Event containing the properly formatted analytics data
     */
    /* package */ static void sendAnalyticsInstalledModules(Context context, Event event) {
		PwLog.p(TAG, "sendAnalyticsInstalledModules: " + event);
    	// A null event returns before the flag is stored, so the event stays eligible to be sent
    	// again.
    	if (event == null) {
    		return;
    	}
    	// Add to queue
    	sendAnalyticEvent(context, event);

    	// Store so we don't send this again unless necessary
    	storeAnalyticsSentInstalledModules(context);
    }

    /**
     * Checks whether the installed modules analytics event has already been sent
     * @param context
     * @return boolean
     */
    /* package */ static boolean isAnalyticsSentInstalledModules(Context context) {
    	// Returns false when the flag was never stored or was cleared.
    	SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(
    			PREFS_CORE_ANALYTICS, Context.MODE_PRIVATE);
    	// Return if analytics has been previously sent
    	return preferences.getBoolean(PREFS_CORE_ANALYTICS_SENT_INSTALLED_MODULE, false);
    }

    /**
     * Build a session pause analytics event
     */
    /* package */ static Event buildAnalyticSessionPause(Context context, String sessionId, Location location, String currentTimeFormatted) {
        return buildAnalyticSessionEvent(context, sessionId, ACTION_SESSION_PAUSE, location, currentTimeFormatted);
    }

    /**
     * Build a session resume analytics event
     */
    /* package */ static Event buildAnalyticSessionResume(Context context, String sessionId, Location location, String currentTimeFormatted) {
        return buildAnalyticSessionEvent(context, sessionId, ACTION_SESSION_RESUME, location, currentTimeFormatted);
    }

    /**
     * Build a session start analytics event
     */
    /* package */ static Event buildAnalyticSessionStart(Context context, String sessionId, Location location, String currentTimeFormatted) {
        return buildAnalyticSessionEvent(context, sessionId, ACTION_SESSION_START, location, currentTimeFormatted);
    }

    /**
     * Build an analytics session event.
     *
     * @param context the application context
     * @return An Event instance of the generated analytics event, or null if it could not be built
     */
    /* package */ static Event buildAnalyticSessionEvent(Context context, String sessionId, String action, Location location, String currentTimeFormatted) {

        PwLog.p(TAG, "buildAnalyticSessionEvent");

    	// This method throws on null arguments, while the send* wrappers check context and
    	// sessionId first and only log. Location and time may be null and are passed through.
    	if (sessionId == null || context == null || action == null) {
    		throw new IllegalArgumentException("Arguments cannot be null");
    	}
    	
    	// Create the analytics session data for this.
        String dataPayload = PwCoreModule.getInstance().getCoreSession().getSessionData().getAllDataPayload(CORE_ANALYTICS_TYPE, sessionId,
                currentTimeFormatted, action);
        
        if (null != dataPayload) {
            // On a JSON failure the error is only logged and null is returned. sendAnalyticEvent
            // ignores null, so the event is dropped.
            try {
	            JSONObject event = new JSONObject(dataPayload);
	            PwCoreSession.getInstance().getSessionData().addLocationToData(event, location);
	            
				return new Event(PwCoreSession.getInstance().getCoreBaseAnalyticsUrl(), event.toString(), sessionId);
			} catch (JSONException e) {
				PwLog.e(TAG, "failed to parse json for analytic session event", e);
			}
        }
        // Null is also returned when there is no session payload.
        return null;
    }

    /**
     * Build an analytics session event extra.
     *
     * @return An Event instance of the generated analytics event, or null if it could not be built
     */
    private static Event buildAnalyticSessionEventExtra(String sessionId, JSONObject extra, String currentTimeFormatted) {
    	
    	PwLog.p(TAG, "buildAnalyticSessionEventExtra");

    	// Only sessionId is checked. A null extra is handed to addExtraToData as is.
    	if (sessionId == null) {
    		throw new IllegalArgumentException("Arguments cannot be null");
    	}
    	
    	// Create the analytics session data for this.
        String dataPayload = PwCoreModule.getInstance().getCoreSession().getSessionData().getAllDataPayload(CORE_ANALYTICS_TYPE, sessionId,
                currentTimeFormatted, ACTION_SESSION_EXTRA);
        
        if (null != dataPayload) {
            try {
	            JSONObject event = new JSONObject(dataPayload);
	            PwCoreSession.getInstance().getSessionData().addExtraToData(event, extra);
	            
	    		return new Event(PwCoreSession.getInstance().getCoreBaseAnalyticsUrl(), event.toString(), sessionId);
			} catch (JSONException e) {
				PwLog.e(TAG, "failed to parse json for analytic session event extra", e);
			}
        }
        return null;
    }

    /**
     * Sends an analytic event
     *
     * @param context the application context
     * @param event the Event containing the properly formatted analytics data
     */
    /* package */ static void sendAnalyticEvent(Context context, final Event event) {
        PwLog.p(TAG, "sendAnalyticEvent: " + event);
        // Null events are skipped here, so a builder's null result can be passed straight in.
        if (event != null) {
            PwLog.d(TAG, "Adding event to cache");
            Intent intent = new Intent(context, AnalyticsCacheIntentService.class);
            // The Event travels as an intent extra under the key "event".
            intent.putExtra("event", event);
            AnalyticsCacheIntentService.enqueueWork(context, intent);
        }
    }

    /**
     * Sends the analytic event generated by buildAnalyticSessionStart()
     * 
     * @param context the application context
     * @param sessionId the current core sessionId
     * @param location the device's current location
     * @param currentTimeFormatted formatted current time
     */
    /* package */ static void sendAnalyticEventStart(Context context, String sessionId, Location location, String currentTimeFormatted) {
        // These guards run before the builder, which would otherwise throw
        // IllegalArgumentException on a null context or sessionId.
        if (context == null) {
            PwLog.e(TAG, "Error while sending Session Start: Null context.");
            return;
        }

        if (sessionId == null) {
            PwLog.e(TAG, "Error while sending Session Start: Null Session ID.");
            return;
        }

        sendAnalyticEvent(context, buildAnalyticSessionStart(context, sessionId, location, currentTimeFormatted));
    }
    
    /**
     * Sends the analytic event generated by buildAnalyticSessionEventExtra()
     * 
     * @param context the application context
     * @param sessionId the current core sessionId
     */
    /* package */ static void sendAnalyticEventExtra(Context context, String sessionId, JSONObject extra, String currentTimeFormatted) {
        // The context is checked here even though the extra builder does not use it, because
        // sendAnalyticEvent needs it to create the intent.
        if (context == null) {
            PwLog.e(TAG, "Error while sending Session Extra: Null context.");
            return;
        }

        if (sessionId == null) {
            PwLog.e(TAG, "Error while sending Session Extra: Null Session ID.");
            return;
        }

        sendAnalyticEvent(context, buildAnalyticSessionEventExtra(sessionId, extra, currentTimeFormatted));
    }
    
    /**
     * Sends the analytic event generated by buildAnalyticSessionPause()
     * 
     * @param context the application context
     * @param sessionId the current core sessionId
     * @param location the device's current location
     * @param currentTimeFormatted formatted current time
     */
    /* package */ static void sendAnalyticEventPause(Context context, String sessionId, Location location, String currentTimeFormatted) {
        if (context == null) {
            PwLog.e(TAG, "Error while sending Session Pause: Null context.");
            return;
        }

        if (sessionId == null) {
            PwLog.e(TAG, "Error while sending Session Pause: Null Session ID.");
            return;
        }

        sendAnalyticEvent(context, buildAnalyticSessionPause(context, sessionId, location, currentTimeFormatted));
    }
    
    /**
     * Sends the analytic event generated by buildAnalyticSessionResume()
     * 
     * @param context the application context
     * @param sessionId the current core sessionId
     * @param location the device's current location
     * @param currentTimeFormatted formatted current time
     */
    /* package */ static void sendAnalyticEventResume(Context context, String sessionId, Location location, String currentTimeFormatted) {
        if (context == null) {
            PwLog.e(TAG, "Error while sending Session Resume: Null context.");
            return;
        }

        if (sessionId == null) {
            PwLog.e(TAG, "Error while sending Session Resume: Null Session ID.");
            return;
        }

        sendAnalyticEvent(context, buildAnalyticSessionResume(context, sessionId, location, currentTimeFormatted));
    }

    /**
     * Sets the installed modules flagging boolean
     *
     * @param context the application context
     */
    /* package */ static void storeAnalyticsSentInstalledModules(Context context) {
    	SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFS_CORE_ANALYTICS,
    			Context.MODE_PRIVATE);

    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putBoolean(PREFS_CORE_ANALYTICS_SENT_INSTALLED_MODULE, true);
    	// apply() writes to disk asynchronously, but reads in the same process see the new value
    	// at once.
    	editor.apply();
    }

    /**
     * Clears stored analytics
     *
     * @param context the application context
     */
    /* package */ static void clearStoredSentInstalledModulesAnalyics(Context context) {
    	SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFS_CORE_ANALYTICS,
    			Context.MODE_PRIVATE);

    	SharedPreferences.Editor editor = preferences.edit();
    	// After removal, isAnalyticsSentInstalledModules returns false again, so the
    	// installed-modules event can be resent.
    	editor.remove(PREFS_CORE_ANALYTICS_SENT_INSTALLED_MODULE);
    	editor.apply();
    }

}
