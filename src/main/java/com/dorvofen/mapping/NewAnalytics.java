/*
 * Static helpers that turn mapping events into analytics calls: each public method fills a fresh
 * HashMap of string keys to string values and passes it, with one of the action constants, to
 * PwAnalyticsModule.addEventWithParameters. Numeric and boolean inputs go through String.valueOf,
 * while string inputs are stored as given, so a null name is stored as a null value, which HashMap
 * permits. The route helper shares writePointToMap to emit the same six fields for its origin and
 * destination under different prefixes. No state is kept between calls.
 */
package com.dorvofen.mapping;

import android.content.Context;
import android.location.Location;

import com.dorvofen.core.analytics.PwAnalyticsModule;
import com.dorvofen.mapping.model.Building;
import com.dorvofen.mapping.model.FloorOptions;
import com.dorvofen.mapping.model.PointOptions;
import com.dorvofen.mapping.model.RouteOptions;

import java.util.HashMap;

@SuppressWarnings("unused")
final class NewAnalytics {

    /**
     * Private constructor so the class is used only through its static methods.
     */
    private NewAnalytics(){}

    /**
     * Action names sent as the event type; the map keys below are likewise sent verbatim, so
     * renaming either changes what the analytics side receives.
     */
    private static final String ACTION_FLOOR_LOADED = "FLOOR_LOADED";
    private static final String ACTION_BUILDING_LOADED = "BUILDING_LOADED";
    private static final String ACTION_POI_SEARCH_TEXT = "POI_SEARCH_TEXT";
    private static final String ACTION_POI_SELECTED = "POI_SELECTED";
    private static final String ACTION_ROUTE_REQUESTED = "ROUTE_REQUESTED";
    private static final String ACTION_BLUE_DOT_ACQUISITION_TIME = "BLUE_DOT_ACQUISITION_TIME";
    private static final String ACTION_CHANGED_INDOOR_USER_TRACKING_MODE = "CHANGED_INDOOR_USER_TRACKING_MODE";
    private static final String ACTION_REGISTERED_LOCATION_PROVIDER = "REGISTERED_LOCATION_PROVIDER";

    public static void sendBuildingLoaded(Context context, long buildingId, String buildingName, String venueGuid) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("buildingId", String.valueOf(buildingId));
        data.put("buildingName", buildingName);
        data.put("venueGuid", venueGuid);
        PwAnalyticsModule.addEventWithParameters(context, ACTION_BUILDING_LOADED, data);
    }

    public static void sendPOISearch(Context context, String searchText, long buildingId, String buildingName) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("buildingId", String.valueOf(buildingId));
        data.put("buildingName", buildingName);
        data.put("poiSearchText", searchText);

        PwAnalyticsModule.addEventWithParameters(context, ACTION_POI_SEARCH_TEXT, data);
    }

    public static void sendPOISelected(Context context, long buildingId, String buildingName, int poiType,
                                       String pointOfInterestName, int pointOfInterestId) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("buildingId", String.valueOf(buildingId));
        data.put("buildingName", buildingName);
        data.put("pointOfInterestId", String.valueOf(pointOfInterestId));
        data.put("pointOfInterestName", pointOfInterestName);
        data.put("poiType", String.valueOf(poiType));
        PwAnalyticsModule.addEventWithParameters(context, ACTION_POI_SELECTED, data);

    }

    /**
     * Reads ids and names from the Building and FloorOptions; the defaultFloorId entry is the
     * building's initial floor, not the floor being loaded, and this event spells its floor key as
     * floorID.
     */
    public static void sendFloorLoaded(Context context, Building building, FloorOptions floor) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("buildingId", String.valueOf(building.getId()));
        data.put("buildingName", building.getName());
        data.put("floorID", String.valueOf(floor.getId()));
        data.put("floorName", floor.getName());
        data.put("defaultFloorId", String.valueOf(building.getInitialFloor()));
        PwAnalyticsModule.addEventWithParameters(context, ACTION_FLOOR_LOADED, data);
    }

    public static void sendRouteRequested(Context context, RouteOptions routeOptions) {
        HashMap<String, String> data = new HashMap<String, String>();

        // A null RouteOptions still produces a ROUTE_REQUESTED event, carrying only success=false.
        if (routeOptions == null) {
            data.put("success", String.valueOf(false));
        } else {
            // Only points whose id matches the start or end id are written; others are skipped.
            // Because of the else-if, a point whose id equals both start and end is written only
            // under origin_, and if several points share a matched id the last one overwrites the
            // earlier keys. With no match, no origin_ or dest_ keys appear.
            for (PointOptions point : routeOptions.getPoints()) {
                if (point.getId() == routeOptions.getStartPointId()) {
                    writePointToMap(data, "origin_", point);
                } else if (point.getId() == routeOptions.getEndPointId()) {
                    writePointToMap(data, "dest_", point);
                }
            }

            // accessible and success are set after the loop, so they are present whatever the
            // points contained.
            data.put("accessible", String.valueOf(routeOptions.isAccessible()));
            data.put("success", String.valueOf(true));
        }
        PwAnalyticsModule.addEventWithParameters(context, ACTION_ROUTE_REQUESTED, data);
    }

    /**
     * Writes six entries named prefix plus field, e.g. prefix origin_ yields origin_lat,
     * origin_long, origin_pointOfInterestId, origin_pointOfInterestName, origin_poiType and
     * origin_floorId; the startPoint parameter is used for destination points too.
     */
    private static void writePointToMap(HashMap<String, String> data, String prefix,
                                        PointOptions startPoint) {
        data.put(prefix + "lat", String.valueOf(startPoint.getLocation().latitude));
        data.put(prefix + "long",String.valueOf( startPoint.getLocation().longitude));
        data.put(prefix + "pointOfInterestId",String.valueOf( startPoint.getId()));
        data.put(prefix + "pointOfInterestName", startPoint.getName());
        data.put(prefix + "poiType",String.valueOf( startPoint.getPoiType()));
        data.put(prefix + "floorId",String.valueOf( startPoint.getFloorId()));
    }

    public static void sendChangeTrackingMode(Context context, long buildingId, String buildingName,
                                              String oldTrackingMode, String newTrackingMode) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("buildingId", String.valueOf(buildingId));
        data.put("buildingName", buildingName);
        data.put("oldTrackingMode", oldTrackingMode);
        data.put("newTrackingMode", newTrackingMode);
        PwAnalyticsModule.addEventWithParameters(context, ACTION_CHANGED_INDOOR_USER_TRACKING_MODE,
                data);
    }

    public static void sendLocationProvider(Context context, long buildingId, String buildingName,
                                            String locationProvider) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("buildingId", String.valueOf(buildingId));
        data.put("buildingName", buildingName);
        data.put("locationProvider", locationProvider);
        PwAnalyticsModule.addEventWithParameters(context, ACTION_REGISTERED_LOCATION_PROVIDER,
                data);
    }

    public static void sendBlueDotAcquisitionTime(Context context, long buildingId,
                                                  String buildingName, Location location,
                                                  float acquiringTime) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("buildingId", String.valueOf(buildingId));
        data.put("buildingName", buildingName);
        // Latitude, longitude and horizontal accuracy come from the Location; acquiringTime is
        // stored as String.valueOf of the float, e.g. 1.5f becomes "1.5".
        data.put("lat", String.valueOf(location.getLatitude()));
        data.put("long", String.valueOf(location.getLongitude()));
        data.put("hAccuracy", String.valueOf(location.getAccuracy()));
        // The floor id is read from the Location extras under this key; Bundle.getLong returns 0
        // when the key is absent, so such a location reports floorId "0".
        data.put("floorId", String.valueOf(
                location.getExtras().getLong("com.dorvofen.location.LocationExtras.FloorId")));
        data.put("blueDotAcquisitionTime", String.valueOf(acquiringTime));
        PwAnalyticsModule.addEventWithParameters(context, ACTION_BLUE_DOT_ACQUISITION_TIME, data);
    }
}
