/*
 * Builds mapping analytics events and queues them for background delivery. Each public send method
 * asks the core session for a session id and a base JSON payload. That payload is stamped with the
 * mapping type, the current UTC time and one action name. The method then adds its own fields and
 * wraps the text in an Event addressed to the core analytics URL plus "/events". sendAnalyticEvent
 * checks the send_analytics boolean resource and passes the event to AnalyticsCacheIntentService
 * through enqueueWork instead of sending it directly. Everything is static, and every call reads
 * the core session again.
 */
package com.dorvofen.mapping;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.dorvofen.core.PwCoreModule;
import com.dorvofen.core.PwCoreSession;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.analytics.AnalyticsCacheIntentService;
import com.dorvofen.core.internal.Event;
import com.dorvofen.mapping.model.Building;
import com.dorvofen.mapping.model.FloorOptions;
import com.dorvofen.mapping.model.PointOptions;
import com.dorvofen.mapping.model.RouteOptions;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class Analytics {

    private static final String TAG = Analytics.class.getName();

    //analytics constants
    private static final String MAPPING_ANALYTICS_TYPE = "MAAS_MAPPING";
    /**
     * Action names passed as the last argument of getAllDataPayload, each used by exactly one of
     * the eight public send methods.
     */
    private static final String ACTION_BUILDING_LOADED = "BUILDING_LOADED";
    private static final String ACTION_FLOOR_LOADED = "FLOOR_LOADED";
    private static final String ACTION_BLUE_DOT_ACQUISITION_TIME = "BLUE_DOT_ACQUISITION_TIME";
    private static final String ACTION_POI_SEARCH_TEXT = "POI_SEARCH_TEXT";
    private static final String ACTION_POI_SELECTED = "POI_SELECTED";
    private static final String ACTION_REGISTERED_LOCATION_PROVIDER = "REGISTERED_LOCATION_PROVIDER";
    private static final String ACTION_CHANGED_INDOOR_USER_TRACKING_MODE = "CHANGED_INDOOR_USER_TRACKING_MODE";
    private static final String ACTION_ROUTE_REQUESTED = "ROUTE_REQUESTED";

    private Analytics() {
        // Don't allow instantiation
    }

    /**
     * Records a loaded building with its id, name and venueGuid. All eight send methods share the
     * same steps. If getAllDataPayload returns null, or returns text that is not valid JSON, data
     * stays empty and the event is still built and queued.
     */
    public static void sendBuildingLoaded(Context context, long buildingId, String buildingName, String venueGuid) {

        // The same session id goes into the payload and into the Event, so the stored event and
        // its body refer to the same session.
        String sessionId = PwCoreModule.getInstance().getCoreSession().getSessionId(context);
        String jsonString = PwCoreModule.getInstance().getCoreSession().getSessionData().getAllDataPayload(
                MAPPING_ANALYTICS_TYPE, sessionId, getCurrentTimeFormatted(), ACTION_BUILDING_LOADED);
        String data = "";

        if (jsonString != null) {
            try {
                // Only this parse can reach the catch below, because every add helper catches its
                // own JSONException. A helper that fails partway still leaves its earlier fields
                // in obj, and those are sent.
                JSONObject obj = new JSONObject(jsonString);
                addBuildingInfoToData(obj, buildingId, buildingName, venueGuid);
                data = obj.toString();
            } catch (JSONException ex) {
                PwLog.e(TAG, "Error adding building info to JSON data: " + ex.getMessage());
            }
        }

        // The URL is rebuilt for each event, so a change of base URL in the core session applies
        // to the next event sent.
        Event event = new Event(getAnalyticsUrl(), data, sessionId);
        sendAnalyticEvent(context, event);

    }

    /**
     * The raw search text is sent as poiSearchText. With Android's org.json, putting a null value
     * removes the key, so a null searchText leaves the field out entirely.
     */
    public static void sendPOISearch(Context context, String searchText, long buildingId, String buildingName) {

        String sessionId = PwCoreModule.getInstance().getCoreSession().getSessionId(context);
        String jsonString = PwCoreModule.getInstance().getCoreSession().getSessionData().getAllDataPayload(
                MAPPING_ANALYTICS_TYPE, sessionId, getCurrentTimeFormatted(), ACTION_POI_SEARCH_TEXT);
        String data = "";

        if (jsonString != null) {
            try {
                JSONObject obj = new JSONObject(jsonString);
                addPOISearchData(obj, buildingId, buildingName, searchText);
                data = obj.toString();
            } catch (JSONException ex) {
                PwLog.e(TAG, "Error adding POI search data to JSON data: " + ex.getMessage());
            }
        }

        Event event = new Event(getAnalyticsUrl(), data, sessionId);
        sendAnalyticEvent(context, event);

    }

    /**
     * poiId and poiType are ints and are written unchanged, while buildingId goes through the same
     * int cast as in the other events.
     */
    public static void sendPOISelected(Context context, long buildingId, String buildingName, int poiType, String poiTitle, int poiId) {

        String sessionId = PwCoreModule.getInstance().getCoreSession().getSessionId(context);
        String jsonString = PwCoreModule.getInstance().getCoreSession().getSessionData().getAllDataPayload(
                MAPPING_ANALYTICS_TYPE, sessionId, getCurrentTimeFormatted(), ACTION_POI_SELECTED);
        String data = "";

        if (jsonString != null) {
            try {
                JSONObject obj = new JSONObject(jsonString);
                addPOISelectedData(obj, buildingId, buildingName, poiType, poiTitle, poiId);
                data = obj.toString();
            } catch (JSONException ex) {
                PwLog.e(TAG, "Error adding POI Selected info to JSON data: " + ex.getMessage());
            }
        }

        Event event = new Event(getAnalyticsUrl(), data, sessionId);
        sendAnalyticEvent(context, event);

    }

    /**
     * building and floorOptions must be non-null, since addFloorLoadedData reads them directly and
     * only JSONException is caught there.
     */
    public static void sendFloorLoaded(Context context, Building building, FloorOptions floorOptions) {

        String sessionId = PwCoreModule.getInstance().getCoreSession().getSessionId(context);
        String jsonString = PwCoreModule.getInstance().getCoreSession().getSessionData().getAllDataPayload(
                MAPPING_ANALYTICS_TYPE, sessionId, getCurrentTimeFormatted(), ACTION_FLOOR_LOADED);
        String data = "";

        if (jsonString != null) {
            try {
                JSONObject obj = new JSONObject(jsonString);
                addFloorLoadedData(obj, building, floorOptions);
                data = obj.toString();
            } catch (JSONException ex) {
                PwLog.e(TAG, "Error adding floor loaded info to JSON data: " + ex.getMessage());
            }
        }

        Event event = new Event(getAnalyticsUrl(), data, sessionId);
        sendAnalyticEvent(context, event);

    }

    /**
     * Unlike the other send methods, this one accepts a null routeOptions and reports it as
     * success false instead of failing.
     */
    public static void sendRouteRequested(Context context, RouteOptions routeOptions) {

        String sessionId = PwCoreModule.getInstance().getCoreSession().getSessionId(context);
        String jsonString = PwCoreModule.getInstance().getCoreSession().getSessionData().getAllDataPayload(
                MAPPING_ANALYTICS_TYPE, sessionId, getCurrentTimeFormatted(), ACTION_ROUTE_REQUESTED);
        String data = "";

        if (jsonString != null) {
            try {
                JSONObject obj = new JSONObject(jsonString);
                addRouteRequestedData(obj, routeOptions);
                data = obj.toString();
            } catch (JSONException ex) {
                PwLog.e(TAG, "Error adding route requested info to JSON data: " + ex.getMessage());
            }
        }

        Event event = new Event(getAnalyticsUrl(), data, sessionId);
        sendAnalyticEvent(context, event);

    }

    /**
     * oldMode and newMode are stored exactly as given, so their textual form is chosen by the
     * caller.
     */
    public static void sendChangeTrackingMode(Context context, long buildingId,
                                              String buildingName, String oldMode, String newMode) {

        String sessionId = PwCoreModule.getInstance().getCoreSession().getSessionId(context);
        String jsonString = PwCoreModule.getInstance().getCoreSession().getSessionData().getAllDataPayload(
                MAPPING_ANALYTICS_TYPE, sessionId, getCurrentTimeFormatted(), ACTION_CHANGED_INDOOR_USER_TRACKING_MODE);
        String data = "";

        if (jsonString != null) {
            try {
                JSONObject obj = new JSONObject(jsonString);
                addTrackingModeData(obj, buildingId, buildingName, oldMode, newMode);
                data = obj.toString();
            } catch (JSONException ex) {
                PwLog.e(TAG, "Error adding tracking mode info to JSON data: " + ex.getMessage());
            }
        }

        Event event = new Event(getAnalyticsUrl(), data, sessionId);
        sendAnalyticEvent(context, event);

    }

    /**
     * provider is written under the key locationProvider next to the building id and name.
     */
    public static void sendLocationProvider(Context context, long buildingId,
                                             String buildingName, String provider) {

        String sessionId = PwCoreModule.getInstance().getCoreSession().getSessionId(context);
        String jsonString = PwCoreModule.getInstance().getCoreSession().getSessionData().getAllDataPayload(
                MAPPING_ANALYTICS_TYPE, sessionId, getCurrentTimeFormatted(), ACTION_REGISTERED_LOCATION_PROVIDER);
        String data = "";

        if (jsonString != null) {
            try {
                JSONObject obj = new JSONObject(jsonString);
                addLocationProviderData(obj, buildingId, buildingName, provider);
                data = obj.toString();
            } catch (JSONException ex) {
                PwLog.e(TAG, "Error adding location provider info to JSON data: " + ex.getMessage());
            }
        }

        Event event = new Event(getAnalyticsUrl(), data, sessionId);
        sendAnalyticEvent(context, event);

    }

    /**
     * location must be non-null and must carry extras, because addBluedotData reads its extras
     * bundle with no null check. acquisitionTime is stored as given, with no unit conversion.
     */
    public static void sendBlueDotAcquisitionTime(Context context, long buildingId,
                                                  String buildingName, Location location, float acquisitionTime) {

        String sessionId = PwCoreModule.getInstance().getCoreSession().getSessionId(context);
        String jsonString = PwCoreModule.getInstance().getCoreSession().getSessionData().getAllDataPayload(
                MAPPING_ANALYTICS_TYPE, sessionId, getCurrentTimeFormatted(), ACTION_BLUE_DOT_ACQUISITION_TIME);
        String data = "";

        if (jsonString != null) {
            try {
                JSONObject obj = new JSONObject(jsonString);
                addBluedotData(obj, buildingId, buildingName, location, acquisitionTime);
                data = obj.toString();
            } catch (JSONException ex) {
                PwLog.e(TAG, "Error adding blue dot info to JSON data: " + ex.getMessage());
            }
        }

        Event event = new Event(getAnalyticsUrl(), data, sessionId);
        sendAnalyticEvent(context, event);

    }

    /**
     * org.json rejects NaN and infinite numbers by throwing. A bad coordinate, accuracy or time
     * therefore lands in the catch below: the log entry is written, every later field is skipped,
     * and the event still goes out.
     */
    private static void addBluedotData(JSONObject obj, long buildingId, String buildingName,
                                       Location location, float acquisitionTime) {
        try {
            // The long id is cast to int, so only its low 32 bits are kept; for example 4294967297
            // (2^32 + 1) is sent as 1. The other helpers apply the same cast.
            obj.put("buildingId", (int)buildingId);
            obj.put("buildingName", buildingName);

            // indoorLocation is filled in completely before it is attached, so a failure inside it
            // never leaves a partial indoorLocation object in obj.
            JSONObject indoorLocation = new JSONObject();
            indoorLocation.put("lat", location.getLatitude());
            indoorLocation.put("long", location.getLongitude());
            indoorLocation.put("hAccuracy", location.getAccuracy());
            // Bundle.getLong returns 0 when the key is absent, so a location without this extra
            // reports floorId 0.
            indoorLocation.put("floorId", location.getExtras().getLong("com.dorvofen.location.LocationExtras.FloorId"));

            obj.put("indoorLocation", indoorLocation);

            obj.put("blueDotAcquisitionTime", acquisitionTime);

        } catch (JSONException e) {
            PwLog.e(TAG, "Error building json data: " + e.getMessage());
        }
    }

    private static void addLocationProviderData(JSONObject obj, long buildingId,
                                                String buildingName, String provider) {
        try {
            obj.put("buildingId", (int)buildingId);
            obj.put("buildingName", buildingName);
            obj.put("locationProvider", provider);
        } catch (JSONException e) {
            PwLog.e(TAG, "Error building json data: " + e.getMessage());
        }
    }

    private static void addTrackingModeData(JSONObject obj, long buildingId, String buildingName,
                                            String oldMode, String newMode) {
        try {
            obj.put("buildingId", (int)buildingId);
            obj.put("buildingName", buildingName);
            obj.put("oldTrackingMode", oldMode);
            obj.put("newTrackingMode", newMode);
        } catch (JSONException e) {
            PwLog.e(TAG, "Error building json data: " + e.getMessage());
        }
    }

    /**
     * Adds origin and destination points chosen by id, plus the accessible flag and a success
     * marker.
     */
    private static void addRouteRequestedData(JSONObject obj, RouteOptions routeOptions) {

        JSONObject routeData = new JSONObject();
        try {
            // A null routeOptions produces only success false, with no routeData or accessible
            // keys.
            if (routeOptions == null) {
                obj.put("success", false);
            } else {
                // Because of the else-if, a point matching the start id is never also used as the
                // destination. If several points match, the last one wins, since put replaces the
                // earlier value. If none match, routeData stays an empty object.
                for (PointOptions point : routeOptions.getPoints()) {
                    if (point.getId() == routeOptions.getStartPointId()) {
                        routeData.put("origin", createObjectPWPoint(point));
                    } else if (point.getId() == routeOptions.getEndPointId()) {
                        routeData.put("destination", createObjectPWPoint(point));
                    }
                }
                obj.put("routeData", routeData);
                obj.put("accessible", routeOptions.isAccessible());
                // success true is written last, so it appears only when every point and route
                // field was added without a JSONException.
                obj.put("success", true);
            }
        } catch (JSONException e) {
            PwLog.e(TAG, "Error building json data: " + e.getMessage());
        }

    }

    /**
     * Throws instead of catching, so a failure here aborts the whole route block in
     * addRouteRequestedData. point.getLocation() must be non-null.
     */
    private static JSONObject createObjectPWPoint(PointOptions point) throws JSONException {

        JSONObject pointJSON = new JSONObject();
        pointJSON.put("lat", point.getLocation().latitude);
        pointJSON.put("long", point.getLocation().longitude);
        pointJSON.put("pointOfInterestId", point.getId());
        pointJSON.put("pointOfInterestName", point.getName());
        pointJSON.put("poiType", point.getPoiType());
        pointJSON.put("floorId", point.getFloorId());

        return pointJSON;

    }

    private static void addFloorLoadedData(JSONObject obj, Building building,
                                           FloorOptions floorOptions) {
        try {
            obj.put("buildingId", (int)building.getId());
            obj.put("buildingName", building.getName());
            // This key is spelled floorID, unlike the floorId used in the blue dot and route
            // points, so consumers must read both spellings.
            obj.put("floorID", floorOptions.getId());
            obj.put("floorName", floorOptions.getName());
            // The building's initial floor goes through the same int cast as buildingId.
            obj.put("defaultFloorId", (int)building.getInitialFloor());
        } catch (JSONException e) {
            PwLog.e(TAG, "Error building json data: " + e.getMessage());
        }
    }

    private static void addPOISelectedData(JSONObject obj, long buildingId, String buildingName, int poiType, String poiTitle, int poiId) {
        try {
            obj.put("buildingId", (int)buildingId);
            obj.put("buildingName", buildingName);
            obj.put("pointOfInterestId", poiId);
            obj.put("pointOfInterestName", poiTitle);
            obj.put("poiType", poiType);
        } catch (JSONException e) {
            PwLog.e(TAG, "Error building json data: " + e.getMessage());
        }
    }

    private static void addPOISearchData(JSONObject obj, long buildingId, String buildingName, String searchText) {
        try {
            obj.put("buildingId", (int)buildingId);
            obj.put("buildingName", buildingName);
            obj.put("poiSearchText", searchText);
        } catch (JSONException e) {
            PwLog.e(TAG, "Error building json data: " + e.getMessage());
        }
    }

    /**
     * venueGuid is written as a string. A null venueGuid removes the key, just like the other null
     * values.
     */
    private static void addBuildingInfoToData(JSONObject obj, long buildingId, String buildingName, String venueGuid) {
        try {
            obj.put("buildingId", (int)buildingId);
            obj.put("buildingName", buildingName);
            obj.put("venueGuid", venueGuid);
        } catch (JSONException ex) {
            PwLog.e(TAG, "Error building json data: " + ex.getMessage());
        }
    }

    /**
     * Read from the core session on every call with no caching, so the base URL that is current at
     * send time is the one used.
     */
    private static String getAnalyticsUrl() {
        return PwCoreSession.getInstance().getCoreBaseAnalyticsUrl() + "/events";
    }

    /**
     * The resource flag is read on every call, so setting it to false stops queuing without any
     * code change. When it is false, or the event is null, the event is dropped after a warning
     * and nothing is cached.
     */
    private static void sendAnalyticEvent(Context context, Event event) {
        // Logged before the flag check, so events that are disabled still appear in this log.
        PwLog.p(TAG, "sendAnalyticEvent: " + event);
        boolean canSendAnalytics = context.getResources().getBoolean(R.bool.send_analytics);
        if (event != null && canSendAnalytics) {
            //Add this event to the cache so the service can batch in the background
            addEvent(context, event);
        } else {
            PwLog.w(TAG, "To send Analytics events please Enable in Strings.xml file");
        }
    }

    /**
     * Adds an event to the analytics cache service queue.
     *
     * @param context {@link Context}
     * @param event   {@link Event}
     */
    private static void addEvent(Context context, Event event) {

        PwLog.d(TAG, "Adding event to cache");
        Intent addEventToDBIntent = new Intent(context, AnalyticsCacheIntentService.class);
        addEventToDBIntent.putExtra("event", event);
        // enqueueWork queues the Intent for AnalyticsCacheIntentService, and the event travels in
        // the event extra.
        AnalyticsCacheIntentService.enqueueWork(context, addEventToDBIntent);

    }

    /**
     * Formats the current instant in UTC as second-precision ISO 8601 with a literal Z; for
     * example, epoch millisecond 0 becomes 1970-01-01T00:00:00Z. Locale.US keeps ASCII digits
     * whatever the device locale. A new SimpleDateFormat per call avoids sharing that class, which
     * is not thread-safe.
     */
    private static String getCurrentTimeFormatted() {

        long now = System.currentTimeMillis();
        TimeZone zone = TimeZone.getTimeZone("UTC");
        GregorianCalendar cal = new GregorianCalendar(zone);
        cal.setTimeInMillis(now);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
                Locale.US);
        // The formatter needs UTC as well, because cal.getTime() returns a plain Date that carries
        // no zone.
        dateFormat.setTimeZone(zone);

        return dateFormat.format(cal.getTime());

    }

}
