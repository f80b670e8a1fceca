package com.dorvofen.core.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;

import com.dorvofen.core.SessionData;
import com.dorvofen.core.internal.Contracts;
import com.dorvofen.core.internal.Event;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which holds data relevant for an app event we wish to log.
 *
 *
 */
public class AnalyticEvent extends Event {
	/**
	 * Key for the event namespace inside the "applicationEventData" object. It is always written,
	 * as JSON null when no namespace is set.
	 */
	static final String JSON_KEY_NAMESPACE = "namespace";
	public static final String JSON_KEY_EVENT_DATA = "applicationEventData";

	protected String eventName;
	private Bundle parameters;
	private String namespace;
	private final boolean isNewPipeline;

	private static final String TAG = AnalyticEvent.class.getSimpleName();
	private static final String ANALYTICS_TYPE = "MAAS_ANALYTICS";
	private static final String ANALYTICS_ACTION = "USER_GENERATED";
	private static final String EM_ANALYTICS_ACTION = "USER_GENERATED_EM";

	public AnalyticEvent(String eventName, String namespace) {
		// Uses an empty user id and the legacy pipeline, so buildBody reports the "USER_GENERATED"
		// action.
		this("", eventName, namespace, false);
	}

	public AnalyticEvent(String eventName, String namespace, boolean isNewPipeline) {
		this("", eventName, namespace, isNewPipeline);
	}

	/**
	 * The other public constructors delegate here. Every event posts to Config.BASE_URL +
	 * "/events".
	 */
	public AnalyticEvent(String userId, String eventName, String namespace, boolean isNewPipeline) {
		super(Config.BASE_URL + "/events", userId, eventName, 1);
		this.namespace = namespace;
		this.isNewPipeline = isNewPipeline;
	}

	/**
	 * Rebuilds an event from a cache row. Column 5 is read as the event name and column 6 as a
	 * JSON object of parameters. The namespace is left null.
	 */
	protected AnalyticEvent(Cursor cr) {
		super(cr);
		eventName = cr.getString(Contracts.EventEntry.I_EVENT_NAME);

		String params = cr.getString(Contracts.EventEntry.I_EVENT_PARAMETERS);
		// A null or empty column leaves parameters null, so buildBody then omits
		// "eventParameters".
		if (params != null && params.length() > 0) {
			try {
				setParameters(new JSONObject(params));
			} catch (JSONException e) {
				// Malformed parameters are ignored.
			}
		}

		// Restored events always count as legacy pipeline, whatever pipeline created them.
		isNewPipeline = false;
	}

	/**
	 * Builds a JSON string of this event to be sent to the MaaS analytics endpoint.
	 * 
	 * @param context
	 *            Context used to look up the session id
	 * @param location
	 *            Location data 
	 *            
	 * @return json string payload or null if serialization failed
	 */
	public String buildBody(Context context, Location location) {
		// Both session lookups go through the module singleton, which must already hold a core
		// session.
		SessionData sessionData = PwAnalyticsModule.getInstance().getCoreSession().getSessionData();
		String payload = null;

		String sessionId = PwAnalyticsModule.getInstance().getCoreSession().getSessionId(context);
		String action;
		if (isNewPipeline) {
			action = EM_ANALYTICS_ACTION;
		} else {
			action = ANALYTICS_ACTION;
		}
		payload = sessionData.getAllDataPayload(ANALYTICS_TYPE,
				sessionId, PwAnalyticsModule.getInstance().getCoreSession().getCurrentTimeFormatted(), action);

		// With no base payload from the session data, null is returned and no event data is added.
		if (payload != null) {
			try {
				JSONObject payloadJson = new JSONObject(payload);
				payloadJson.put("schemaVersion", "3.0");

				// Construct the eventdata
				JSONObject eventDataJson = new JSONObject();
				eventDataJson.put("eventName", eventName);
				// JSONObject.put with a null value removes the key, so JSONObject.NULL keeps
				// "namespace" present as an explicit null.
				if (namespace == null) {
					eventDataJson.put(JSON_KEY_NAMESPACE, JSONObject.NULL);
				} else {
					eventDataJson.put(JSON_KEY_NAMESPACE, namespace);
				}

				JSONObject paramsJson = getParametersAsJSON();
				if (paramsJson != null) {
					eventDataJson.put("eventParameters", paramsJson);
				}

				payloadJson.put(JSON_KEY_EVENT_DATA, eventDataJson);

				// Add location data
				if (location != null) {
					// Location is merged last, after the event data is in place.
					sessionData.addLocationToData(payloadJson, location);
				}

				payload = payloadJson.toString();
			} catch (JSONException e) {
				// Any JSON failure discards the whole body rather than sending a partial one.
				payload = null;
			}
		}

		return payload;
	}

	/**
	 * Set parameters to be logged with analytics event.
	 * 
	 * @param params
	 *            The map of parameters to be set
	 */
	public void setParameters(Map<String, String> params) {
		if (params == null) {
			parameters = null;
		} else {
			parameters = new Bundle();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				parameters.putString(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Set parameters to be logged with analytics event.
	 * 
	 * @param params
	 *            The map of parameters to be set
	 */
	public void setParametersNewPipeline(Map<String, Object> params) {
		if (params == null) {
			parameters = null;
		} else {
			parameters = new Bundle();
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// A Long stays a long so it serializes as a JSON number. Every other value must be
				// a String or null to pass the cast.
				Object value = entry.getValue();
				if (value instanceof Long) {
					parameters.putLong(entry.getKey(), (Long) value);
				} else {
					parameters.putString(entry.getKey(), (String) entry.getValue());
				}
			}
		}
	}
  
    /** Set parameters to be logged. A shallow copy will be made.
     * @param params
     *            The JSON object of parameters to log 
     */
	public void setParameters(JSONObject params) {
		// getString coerces each value to its string form, so a number such as 5 is stored as "5".
		// Events restored from the cache therefore lose Long parameter types.
		if (params == null) {
			parameters = null;
		} else {
			parameters = new Bundle();
			for (Iterator<String> keys = params.keys(); keys.hasNext();) {
				String key = keys.next();
				try {
					parameters.putString(key, params.getString(key));
				} catch (JSONException e) {
					// should never occur since we're iterating over keys that
					// actually exist
				}
			}
		}
	}

	/**
	 * Retrieve null or a copy of the parameter object so it may be safely
	 * modified.
	 * 
	 * @return a copy of the parameters for this event, null if none exists.
	 */
	public JSONObject getParametersAsJSON() {
		// Returns a new JSONObject on every call, so callers may change it freely. A single JSON
		// failure drops all parameters.
		if (parameters == null) {
			return null;
		} else {
			try {
				JSONObject paramsJson = new JSONObject();
				Set<String> keys = parameters.keySet();
				for (String key : keys) {
					paramsJson.put(key, parameters.get(key));
				}
				return paramsJson;
			} catch (JSONException e) {
				return null;
			}
		}
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getNamespace() {
		return namespace;
	}

	/**
	 * Creates a content values representation of the Event object.
	 * 
	 * @return Result of Event#toContentValues with the "eventname" and
	 *         "parameters" database columns filled in
	 */
	public ContentValues toAnalyticContentValues() {
		// The "parameters" column is left unset when there are no parameters, which the cursor
		// constructor reads back as none.
		ContentValues values = this.toContentValues();
		values.put("eventname", eventName);

		JSONObject paramsJson = this.getParametersAsJSON();
		if (paramsJson != null) {
			values.put("parameters", paramsJson.toString());
		}

		return values;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;

		AnalyticEvent that = (AnalyticEvent) o;

		if (eventName != null ? !eventName.equals(that.eventName)
				: that.eventName != null)
			return false;
		if (namespace != null ? !namespace.equals(that.namespace)
				: that.namespace != null)
			return false;
		return bundlesEqual(parameters, that.parameters);

	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (eventName != null ? eventName.hashCode() : 0);
		result = 31 * result + (parameters != null ? bundleHashCode(parameters) : 0);
		result = 31 * result + (namespace != null ? namespace.hashCode() : 0);
		return result;
	}

	private static boolean bundlesEqual(Bundle a, Bundle b) {
		if (a == null || b == null)
			return a == b;
		if (!a.keySet().equals(b.keySet()))
			return false;
		for (String key : a.keySet()) {
			Object va = a.get(key);
			Object vb = b.get(key);
			if (va != null ? !va.equals(vb) : vb != null)
				return false;
		}
		return true;
	}

	private static int bundleHashCode(Bundle b) {
		int h = 0;
		for (String key : b.keySet()) {
			Object v = b.get(key);
			h += key.hashCode() ^ (v != null ? v.hashCode() : 0);
		}
		return h;
	}

	@Override
	public String toString() {
		return "AnalyticEvent [eventName=" + eventName + ", parameters="
				+ parameters + ", mEventType=" + mEventType + "]";
	}
}
