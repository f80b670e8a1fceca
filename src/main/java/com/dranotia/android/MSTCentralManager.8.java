package com.dranotia.android;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLoggingLevelListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central hub for WebSocket, REST query, beacon and logging callbacks; every inbound message or
 * query result also marks the connection health check as passed.
 */
public class MSTCentralManager implements    MistWebSocketListener,
                                            MistRestApiQueryResponseListener,
                                            MistBeaconManagerListener,
                                            MistCommonManagerListener,
                                            MistSensorManagerListener,
                                            MistLoggingLevelListener,
                                            MistVirtualBeaconListener
{
    protected static String tag;
    private MistRestApiManager mistRestApiManager;
    private MistBeaconManager mistBeaconManager;
    private MistVirtualBeaconManager mistVirtualBeaconManager;
    private MistCommonManager mistCommonManager;
    private boolean isUpdateTime;

    private MSTCentralManagerListener      mstCentralManagerListener;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;

    private String receivedMessage;
    private int receivedHandle;
    private boolean didReceiveLocationResponse;
    private boolean didReceiveHealthCheckPingResponse;

    MistLoggingMetricsHub mistLoggingMetricsHub;
    private boolean didGetBeacons;
    private String orgId;
    private String[] siteIdArray;
    private String[] beaconArray;

    private String mapIdFromLEResult;
    private ArrayList<String> mapIDCache;
    private JSONArray mapCache;

    private String beaconsNotOnMap;

    public static boolean INFO = false;
    public static boolean DEBUG = false;
    public static boolean VERBOSE = false;
    public static boolean ERROR = false;

    private HashMap<String, HashMap<Integer, Integer[]>> vBLEList;
    private HashMap<Integer, Integer[]> majorMinorMap;
    private double lastHealthCheckPass;

    @Override
    public void onMessage(WebSocket conn, String message) {
        // Any inbound message counts as proof the link is alive, so the health flag and timestamp
        // are refreshed before the content is looked at.
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        if (VERBOSE)
            MistLog.v(tag, "Received: " + message);
    }

    @Override
    public void onLocationResponse(WebSocket conn, String message, int handle) {
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        // Only messages containing "ReplyPath" are treated as location responses; anything else
        // just refreshes the health state.
        if (message.contains("ReplyPath")) {
            didReceiveLocationResponse = true;
            receivedMessage = message;
            receivedHandle = handle;
            // A negative handle has no matching request, so only handles of zero or more are
            // forwarded for response tracking.
            if (handle > -1) {
                if (mistCommonManager != null) {
                    mistCommonManager.setReceivedResponse( handle, System.currentTimeMillis(), message);
                }
            }
            if (DEBUG)
                MistLog.d(tag, "receivedReplyPath from onMessage: " + message);
        }
    }

    @Override
    public void onNotificationMessage(WebSocket conn, String message) {
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        if (NotificationCommon.getNotification(message) != null) {
            if (DEBUG)
                MistLog.d(tag, "Notification " + NotificationCommon.getNotification(message));

            if (mstCentralManagerListener != null) {
                mstCentralManagerListener.onNotificationReceived( new Date(), NotificationCommon.getNotification(message).toString());
            }
            if (mstCentralManagerIndoorOnlyListener != null) {
                mstCentralManagerIndoorOnlyListener.onNotificationReceived( new Date(), NotificationCommon.getNotification(message).toString());
            }
            // The virtual beacon manager gets the raw message, not the parsed notification that
            // the listeners get.
            if (mistVirtualBeaconManager != null) {
                mistVirtualBeaconManager.didReceiveClientMsg(message);
            }

        } else {
            if (DEBUG)
                MistLog.d(tag, "Not Notification " + message);
        }
    }

    @Override
    public void onConnectionStatus ( WebSocket conn, String message ) {
        if (INFO) MistLog.i("Mist Info", "Status: " + message);
        if (DEBUG) MistLog.d(tag, "Status: " + message);
    }

    // REST Query responses
    @Override
    public void onSitesQuery( JSONArray sitesArray ) {
        String message = "Received sites from API: " + sitesArray.toString();
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        if (INFO) MistLog.i(tag, message);
        if (mstCentralManagerListener != null) {
            mstCentralManagerListener.receivedLogMessageForCode("Received sites from API", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
            mstCentralManagerListener.receivedVerboseLogMessage(message);
        }
        if (mstCentralManagerIndoorOnlyListener != null) {
            mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Received sites from API", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
            mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage(message);
        }
        // The array has the same length as the sites response; an entry whose "id" cannot be read
        // stays null and is still passed to the beacons query.
        siteIdArray = new String[sitesArray.length()];
        for (int i=0; i < sitesArray.length(); i++) {
            try {
                // Extract site ID
                JSONObject jsonObject = sitesArray.getJSONObject(i);
                String newID = jsonObject.get("id").toString();
                siteIdArray[i] = newID;
            } catch (JSONException ex) {
                if (ERROR) MistLog.e(tag, "JSON Extraction error in Sites REST Query. " + ex.getMessage());
            }
        }
        // The beacons query is sent on every sites response, but maps are fetched only when
        // isUpdateTime is set.
        mistRestApiManager.sendBeaconsQuery( siteIdArray );
        
        String temp = "Downloading beacons for sites: " + Arrays.toString(siteIdArray);
        if (INFO) MistLog.i(tag, temp);
        if (mstCentralManagerListener != null) {
            mstCentralManagerListener.receivedLogMessageForCode(temp, MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
            mstCentralManagerListener.receivedVerboseLogMessage(temp);
        }
        if (mstCentralManagerIndoorOnlyListener != null) {
            mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode(temp, MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
            mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage(temp);
        }

        if (isUpdateTime) {
            // The map id is cleared before maps are fetched, so cache lookups return null until it
            // is set again.
            mapIdFromLEResult = null;
            mistRestApiManager.sendMapsQuery(siteIdArray);
            // The flag is cleared here, so each time it is set, only one maps query is sent.
            isUpdateTime = false;
        }
    }


    @Override
    public void onBeaconsQuery( ArrayList<JSONArray> beaconsList ) {
        if (DEBUG)
            MistLog.d(tag, "onBeaconsQuery: " + beaconsList);
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        if (INFO) MistLog.i(tag, "Received org beacons info");
        if (mstCentralManagerListener != null) {
            mstCentralManagerListener.receivedLogMessageForCode("Received org beacons info", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
            mstCentralManagerListener.receivedVerboseLogMessage("Received org beacons info");
        }
        if (mstCentralManagerIndoorOnlyListener != null) {
            mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Received org beacons info", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
            mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage("Received org beacons info");
        }
        // The UUID map is created once and kept, so beacons from later queries are merged into
        // earlier results; nothing here removes entries.
        if (vBLEList == null) {
            vBLEList = new HashMap<>();
        }

        MistFilterManager.procuredBeacon( beaconsList, orgId );
        didGetBeacons = true;

        // Build the UUID -> major -> minors map
        for (JSONArray beaconsArray: beaconsList) {
            LocalCloud.getInstance().storeSiteDevices( beaconsArray);
            for (int i = 0; i < beaconsArray.length(); i++) {
                try {
                    JSONObject jsonObject = beaconsArray.getJSONObject(i);
                    // Extract UUID
                    String type = (String) jsonObject.get("type");
                    String UUID = jsonObject.get("uuid").toString();
                    Integer major = null;
                    // JSONObject.get throws JSONException for a missing key instead of returning
                    // null, so a beacon without "major" is skipped by the catch below.
                    if (jsonObject.get("major") != null)
                        major = Integer.parseInt(jsonObject.get("major").toString());
                    JSONArray minors = null;
                    if (jsonObject.has("minors"))
                        minors = (JSONArray)jsonObject.get("minors");

                    // Only set to empty here; the report at the end fires only when the string is
                    // non-empty.
                    if (beaconsNotOnMap == null)
                        beaconsNotOnMap = "";
                    
                    // Save UUID
                    if (vBLEList.keySet().contains(UUID)) {
                        HashMap<Integer, Integer[]> majorToMinorsHashMap = vBLEList.get(UUID);
                        // Known UUID and major: the existing minors are kept in order and only new
                        // values are appended, e.g. [1, 2] merged with [2, 3] gives [1, 2, 3].
                        if (majorToMinorsHashMap.keySet().contains(major)) {
                            ArrayList minorArray = new ArrayList(Arrays.asList(majorToMinorsHashMap.get(major)));
                            for (int j = 0; j < minors.length(); j++) {
                                Integer itsMinor = minors.getInt(j);
                                if ( !minorArray.contains(itsMinor) )
                                    minorArray.add( itsMinor );
                            }
                            Integer[] updatedMinorArray = new Integer[minorArray.size()];
                            minorArray.toArray(updatedMinorArray);
                            majorToMinorsHashMap.put(  major, ( updatedMinorArray ) );
                        } else {
                            // New major under a known UUID: minors are copied as given, with no
                            // de-duplication.
                            Integer[] minorArray = new Integer[minors.length()];
                            for (int j = 0; j < minors.length(); j++) {
                                minorArray[j] = minors.getInt(j);
                            }
                            majorToMinorsHashMap.put( major, (minorArray ) );
                        }
                        vBLEList.put( UUID, majorToMinorsHashMap );
                    } else {
                        Integer[] minorArray = new Integer[minors.length()];
                        for (int j = 0; j < minors.length(); j++) {
                            minorArray[j] = minors.getInt(j);
                        }
                        HashMap<Integer, Integer[]> majorToMinorsHashMap = new HashMap<>();
                        majorToMinorsHashMap.put(major, minorArray );
                        vBLEList.put(UUID, majorToMinorsHashMap);
                    }
                } catch (JSONException ex) {
                    if (ERROR) MistLog.e(tag, "JSON Extraction error in Beacons REST Query. " + ex.getMessage());
                }
            }
        }
        // Holds the UUID keys, in HashMap iteration order.
        beaconArray = new String[vBLEList.keySet().size()];
        beaconArray = vBLEList.keySet().toArray(beaconArray);

        // Flattens every UUID's majors into one map; when two UUIDs share a major, the one
        // iterated later replaces the other's minors instead of merging them.
        for (HashMap<Integer, Integer[]> previousHashMap : vBLEList.values() ) {
            if (majorMinorMap == null)
                majorMinorMap = new HashMap<>();
            majorMinorMap.putAll( previousHashMap );
        }
        if (INFO) MistLog.i(tag, "onBeaconListUpdated: vbles = " + vBLEList.toString());
        if (mstCentralManagerListener != null) {
            mstCentralManagerListener.onBeaconListUpdated( vBLEList, new Date());
        }
        if (mstCentralManagerIndoorOnlyListener != null) {
            mstCentralManagerIndoorOnlyListener.onBeaconListUpdated( vBLEList, new Date());
        }
        if (mistBeaconManager != null) {
            mistBeaconManager.setVBLEList(vBLEList);
        }

        if (beaconsNotOnMap != null && beaconsNotOnMap.length() > 0) {
            mistLoggingMetricsHub.reportLogMessage(beaconsNotOnMap, MistOriginator.CENTRAL_MANAGER, MistLogType.BEACON_NOT_ON_MAP);
            mistLoggingMetricsHub.increaseMetrics(MistOriginator.CENTRAL_MANAGER, MistLogType.BEACON_NOT_ON_MAP);
        }
    }

    @Override
    public void onMapQuery( JSONArray mapsArray) {
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();

        if (DEBUG)
            MistLog.d(tag, "onMapQuery: " + mapsArray);
        // Order matters: the cache is merged first, then IDs are read from the whole cache, then
        // details are looked up.
        updateMapCache(mapsArray);
        extractMapIDList();
        getMapDetailsFromCache();
    }

    /**
     * *****************************************************
     * Method extracts Map IDs from the map cache and adds them to mapIDCache list
     * *****************************************************
     */

    private void extractMapIDList() {
        // IDs are appended from the entire cache on each maps response, so the same ID is added
        // again every time a response arrives.
        if (mapIDCache == null) {
            mapIDCache = new ArrayList<>();
        }
        for (int i = 0; i < mapCache.length(); i++) {
            try {
                JSONObject jsonObject = mapCache.getJSONObject(i);
                String id = "";
                // "ID" takes precedence over "id"; a map with neither is not added, but it is
                // still logged with an empty id.
                if (jsonObject.has("ID")) {
                    id = jsonObject.getString("ID");
                    mapIDCache.add(id);
                    if (jsonObject.has("url")) {
                    }
                } else if (jsonObject.has("id")) {
                    id = jsonObject.getString("id");
                    mapIDCache.add(id);
                    if (jsonObject.has("url")) {
                    }
                }
                if (VERBOSE)
                    MistLog.v(tag, String.format(Locale.US, "Adding map ID %s to Map ID list", id));
            } catch (JSONException e) {
                if (ERROR) MistLog.e(tag, "JSONException in onMapQuery");
            }
        }
    }

    /**
     * *****************************************************
     * Method updates/creates a cache for efficient access throughout this class
     * of all the maps downloaded from the current site
     * <p/>
     * If there is an update for an existing map, the map object is updated
     * *****************************************************
     */

    private void updateMapCache( JSONArray mapsArray ) {

        boolean mapIsUpdated = false;

        if (mapCache == null) {
            if (DEBUG)
                MistLog.v(tag, String.format(Locale.US, "Map cache is null"));
            // The first response becomes the cache itself, and later updates are applied to that
            // same array.
            mapCache = mapsArray;
            if (DEBUG)
                MistLog.v(tag, String.format(Locale.US, "Map cache is %s", mapCache.toString()));
        } else {
            if (DEBUG)
                MistLog.v(tag, String.format(Locale.US, "Map cache is %s", mapCache.toString()));

            // First, loop through each map in the array passed and check if map is already in cache
            try {
                // One try block wraps the whole loop, so a JSONException on any map stops
                // processing of the rest of the batch.
                for (int i = 0; i < mapsArray.length(); i++) {
                    mapIsUpdated = false;
                    JSONObject mapToUpdate = (JSONObject) mapsArray.get(i);
                    for (int j = 0; j < mapCache.length(); j++) {
                        JSONObject jsonObject = (JSONObject) mapCache.get(j);
                        // If the map in query is already in cache, then update it
                        if (jsonObject.has("id") && mapToUpdate.has("id")) {
                            // IDs are matched case-insensitively here. A matched map is removed
                            // and re-appended, so it moves to the end of the cache.
                            if (jsonObject.getString("id").equalsIgnoreCase(mapToUpdate.getString("id"))) {
                                mapCache.remove(j);
                                mapCache.put(mapToUpdate);
                                mapIsUpdated = true;
                                if (VERBOSE) {
                                    MistLog.v(tag, String.format(Locale.US, "Map Cache: Updating map for ID %s", mapToUpdate.getString("id")));
                                }
                            }
                        }
                    }
                    // Maps with no cached match are appended. A map without "id" never matches, so
                    // it is always appended.
                    if (!mapIsUpdated) {
                        mapCache.put(mapToUpdate);
                        if (VERBOSE) {
                            MistLog.v(tag, String.format(Locale.US, "Map Cache: Adding map for ID %s", mapToUpdate.getString("id")));
                        }
                    }
                }
            } catch (JSONException ex) {
                if (ERROR) MistLog.e(tag, "JSONException in map caching");
            }
        }
    }

    /**
     * *****************************************************
     * Returns Map details for mapIdFromLEResult from the cached Maps data
     * *****************************************************
     */

    private JSONObject getMapDetailsInJsonFromCache() {

        // Returns the first cached map whose "id" equals mapIdFromLEResult exactly,
        // case-sensitively. Returns null when the cache is empty, absent, or has no match.
        JSONObject jsonObject = null;

        if (mapCache != null) {
            for (int i = 0; i < mapCache.length(); i++) {
                try {
                    jsonObject = mapCache.getJSONObject(i);
                } catch ( JSONException e) {
                    if (ERROR) MistLog.e(tag, "JSON Extraction error in Maps cache Query. " + e.getMessage());
                    jsonObject = null;
                }
                // A null entry or a missing "id" throws here and is caught, so the scan continues
                // with the next map.
                try {
                    if (jsonObject.getString("id").equals(mapIdFromLEResult))
                        return jsonObject;
                } catch (Exception ex) {
                    if (ERROR) MistLog.e(tag, "Caught exception. " + ex.toString());
                    if (ERROR) MistLog.e(tag, "JSON Extraction error in getting Map ID from cache Query");
                }
            }
        }
        return null;
    }

}
