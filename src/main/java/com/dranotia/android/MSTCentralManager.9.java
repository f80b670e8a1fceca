package com.dranotia.android;

import android.app.Application;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLoggingLevelListener;
import com.dranotia.android.util.MapImageDownloader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to manage all Mist functionality.
 * 
 * <br><br>The MSTCentralManager handles the reporting of Location Estimates and Zones. It also
 * handles all interactions with the backend REST api. If there is an event that
 * occurs that requires a modification or request to the backend, this particular class will facilitate
 * it.
 * 
 * <br><br><b><i>It is imperative that all high-level (a.k.a non-library) functions are done through this class
 * <br>Do not call sub-classes directly</i></b>
 * 
 * <br><br>The MSTCentralManager's sub-managers also implement their own listeners. This is done to loosely couple the backend operations with the MSTCentralManager
 * to ensure safe integration
 * @see MistWebSocketListener
 * @see MistRestApiQueryResponseListener
 * @see MistBeaconManagerListener
 * @see MistCommonManagerListener
 * @see MistRestApiManager
 * @see MSTCentralManagerListener
 * @see MSTCentralManagerDebugListener
 * @see MSTCentralManagerIndoorOnlyListener
 */
public class MSTCentralManager implements MistWebSocketListener, MistRestApiQueryResponseListener, MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistLoggingLevelListener, MistVirtualBeaconListener {

    protected static String tag;

    /**
     * These flags are static, so setting a log level affects every instance. Each log call below
     * is guarded by the matching flag.
     */
    public static boolean ERROR;
    public static boolean INFO;
    public static boolean DEBUG;
    public static boolean VERBOSE;

    // Flag to see whether a location response was received.
    private boolean didReceiveLocationResponse = false;

    // Flag to determine whether trying to obtain maps information from backend
    private boolean isMapRequested = false;

    // Time in milliseconds of the last response received, used for health checks
    private double lastHealthCheckPass;

    // Client name pulled from backend
    private String clientName;

    // Flag if the central manager did receive a response, used for health checks
    private boolean didReceiveHealthCheckPingResponse;

    // Last location message received over the socket
    private String receivedMessage;

    // Received RSSI based location in current session
    private MSTPoint relativeLocation;

    // Instance of REST Api Manager class
    private MistRestApiManager mistRestApiManager;

    // Instance of Virtual Beacon Manager Class
    private MistVirtualBeaconManager mistVirtualBeaconManager;

    // MSTMap object containing map metadata
    private MSTMap mstMap;

    // Site map list cache
    private JSONArray mapCache;

    // Received map id from Location Engine (LE), the id contained in the socket payload from LE.
    private String mapIdFromLEResult;

    // Origin of the map
    private LatLng mapOrigin;

    /**
     * Holds the whole last client payload that carried a name, alongside clientName.
     */
    private JSONObject clientInformation;

    private Application application;

    // Listeners

    // General Purpose Listener (indoor & outdoor)
    private MSTCentralManagerListener mstCentralManagerListener;

    // Indoor Only Listener
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;

    // RF Debugging Listener
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;

    /**
     * Scans the cached site map list for every entry whose id equals mapIdFromLEResult. For each
     * match it builds a new MSTMap, notifies both listeners and asks for that map's virtual
     * beacons. A null cache does nothing. An entry that cannot be read leaves mstMapJsonObject
     * null, and the catch of Exception below logs it and moves to the next entry.
     */
    private void getMapDetailsFromCache() {
        if (mapCache != null) {
            for (int i = 0; i < mapCache.length(); i++) {
                JSONObject mstMapJsonObject = null;
                try {
                    mstMapJsonObject = mapCache.getJSONObject(i);
                    if (VERBOSE) MistLog.v(tag, String.format(Locale.US, "Found id %s and map object %s", mstMapJsonObject.getString("id"), mstMapJsonObject));
                } catch (JSONException e) {
                    if (ERROR) MistLog.e(tag, "JSON Extraction error in Maps REST Query. " + e.getMessage());
                }

                try {

                    if (VERBOSE) MistLog.v(tag, "Looking for Map id " + mapIdFromLEResult);
                    // Found an entry of map id in the cached list
                    if (mstMapJsonObject.getString("id").equals(mapIdFromLEResult)) {
                        // Cleared as soon as a matching id is found, before any field is parsed,
                        // so a parse failure below still counts as the request being answered.
                        isMapRequested = false;

                        // Map id found! Store map details locally first
                        mstMap = new MSTMap();
                        // Any failure in this block, such as a missing name, type, url, lat or
                        // lng, leaves mstMap partly filled and skips the listener calls. It is
                        // logged here, and the virtual beacon query after this block still runs
                        // for the matched id.
                        try {
                            if (VERBOSE) MistLog.v(tag, String.format(Locale.US, "Found the map %s in the cache", mapIdFromLEResult));

                            mstMap.mapId = mstMapJsonObject.getString("id");
                            mstMap.mapName = mstMapJsonObject.getString("name");

                            // Determine map type
                            if (mstMapJsonObject.getString("type").equals("google")) {
                                mstMap.mapType = MapType.GOOGLE;

                                JSONObject latLngTL = null;
                                try {
                                    latLngTL = mstMapJsonObject.getJSONObject("latlng_tl");
                                } catch (JSONException e) {
                                    if (ERROR) MistLog.e(tag, "No geolocation based origin was found. " + e.getMessage());
                                }

                                // Only latlng_tl is optional. If it is present but lacks lat or
                                // lng, getDouble throws into the outer catch.
                                if (latLngTL != null) {
                                    mstMap.mapOrigin = new LatLng(latLngTL.getDouble("lat"), latLngTL.getDouble("lng"));
                                } else {
                                    mstMap.mapOrigin = null;
                                }

                                if (DEBUG) MistLog.v(tag, String.format(Locale.US, "Map is %s type, origin %s", "GOOGLE", String.valueOf(mstMap.getMapOrigin())));
                            } else {
                                mstMap.mapType = MapType.IMAGE;

                                mstMap.mapImageURL = mstMapJsonObject.getString("url");
                                // Load the map bitmap for this map id
                                mstMap.map = MapImageDownloader.loadBitmap(application, mstMap.mapId);
                                // The fields below are optional. When one is absent, the MSTMap
                                // keeps its default for it.
                                if(mstMapJsonObject.has("height_m"))
                                {
                                    mstMap.mapHeight = mstMapJsonObject.getDouble("height_m");
                                }
                                if(mstMapJsonObject.has("width_m"))
                                {
                                    mstMap.mapWidth = mstMapJsonObject.getDouble("width_m");
                                }
                                if(mstMapJsonObject.has("ppm"))
                                {
                                    mstMap.mapScale = mstMapJsonObject.getDouble("ppm");
                                    // ppm is clamped to at least 1.0 while mapScale keeps the raw
                                    // value, so a ppm of 0.5 gives mapScale 0.5 and ppm 1.0, and a
                                    // ppm of 40 gives 40 for both.
                                    mstMap.ppm = Math.max(mstMapJsonObject.getDouble("ppm"), 1.0);
                                }
                                if(mstMapJsonObject.has("origin_x"))
                                {
                                    mstMap.originX = mstMapJsonObject.getDouble("origin_x");
                                }
                                if(mstMapJsonObject.has("origin_y"))
                                {
                                    mstMap.originY = mstMapJsonObject.getDouble("origin_y");
                                }
                                if(mstMapJsonObject.has("wayfinding_path"))
                                {
                                    mstMap.wayfindingPath = mstMapJsonObject.getJSONObject("wayfinding_path").toString();
                                }

                                if(mstMapJsonObject.has("sitesurvey_path"))
                                {
                                    // sitesurvey_path may arrive as a single object or as an
                                    // array, and siteSurveyPath is always stored as JSON array
                                    // text. A lone object is added as its text, so {"a":1} becomes
                                    // ["{\"a\":1}"], a one-element array holding a string.
                                    if (mstMapJsonObject.optJSONObject("sitesurvey_path") != null)
                                    {
                                        JSONArray surveyArray = new JSONArray();
                                        surveyArray.put(mstMapJsonObject.optJSONObject("sitesurvey_path").toString());
                                        mstMap.siteSurveyPath = surveyArray.toString();
                                    }
                                    else if(mstMapJsonObject.optJSONArray("sitesurvey_path") != null) {
                                        mstMap.siteSurveyPath = mstMapJsonObject.optJSONArray("sitesurvey_path").toString();
                                    }
                                }

                                if(mstMapJsonObject.has("site_id"))
                                {
                                    mstMap.siteId = mstMapJsonObject.getString("site_id");
                                }

                                if(mstMapJsonObject.has("wayfinding"))
                                {
                                    JSONObject value = mstMapJsonObject.getJSONObject("wayfinding");
                                    if(value != null && value.has("micello"))
                                    {
                                        mstMap.micelloValue = value.getJSONObject("micello").toString();
                                    }
                                }

                                if (VERBOSE) MistLog.v(tag, String.format(Locale.US, "Map Name: %s\n Map Type: %s\nImage URL: %s\nHeight: %f\nWidth: %f\nScale: %f", mstMap.mapName, mstMap.mapType, mstMap.mapImageURL, mstMap.mapHeight, mstMap.mapWidth, mstMap.mapScale));
                            }
                            // Runs before the listeners are told, so the map data is stored before
                            // onMapUpdated fires.
                            storeSiteMapListToLocalCloud();
                            if (INFO) MistLog.i(tag, "Received maps info from API");
                            if (mstCentralManagerListener != null) {
                                mstCentralManagerListener.receivedLogMessageForCode("Received maps info from API", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                                mstCentralManagerListener.receivedVerboseLogMessage("Received maps info from API");
                                if (INFO) MistLog.i(tag, "onMapUpdated called");
                                mstCentralManagerListener.onMapUpdated(mstMap, new Date());
                                // The last relativeLocation is sent again, paired with the new
                                // map, so listeners can place it against the map just loaded.
                                mstCentralManagerListener.onRelativeLocationUpdated(relativeLocation, new MSTMap[]{mstMap}, new Date());
                            }
                            if (mstCentralManagerIndoorOnlyListener != null) {
                                mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Received maps info from API", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                                mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage("Received maps info from API");
                                if (INFO) MistLog.i(tag, "onMapUpdated called");
                                mstCentralManagerIndoorOnlyListener.onMapUpdated(mstMap, new Date());
                                mstCentralManagerIndoorOnlyListener.onRelativeLocationUpdated(relativeLocation, new MSTMap[]{mstMap}, new Date());
                            }

                            if (DEBUG) MistLog.d(tag, "Found map with Map Name: " + mstMap.mapName + "\nType: " + mstMap.mapType + "\nImage URL: " + mstMap.mapImageURL + "\nHeight:" + mstMap.mapHeight + "\nWidth:" +
                                    mstMap.mapWidth + "\nScale: " + mstMap.mapScale);
                        } catch (Exception e) {
                            if (ERROR) MistLog.e(tag, "Caught exception. " + e.toString());
                            if (ERROR) MistLog.e(tag, "JSON Extraction error in decoding Maps REST Query. " + e.getMessage());
                        }

                        // Request the virtual beacons of this map
                        mistRestApiManager.sendVirtualBeaconsQuery(mapIdFromLEResult);

                    } else {
                        // Not correct site map, log it here
                        if (DEBUG) MistLog.d(tag, String.format(Locale.US, "Found %s in the map cache instead of %s", mstMapJsonObject.getString("id"), mapIdFromLEResult));
                    }

                } catch (Exception e) {
                    if (ERROR) MistLog.e(tag, "Caught exception. " + e.toString());
                    if (ERROR) MistLog.e(tag, "JSON Extraction error in getting Map ID from REST Query");
                }
            }
        }
    }

    /**
     * Stamps the health check, filters the received beacons to the current map and passes them to
     * both listeners and to the virtual beacon manager, in that order.
     */
    @Override
    public void onVirtualBeaconQuery(JSONArray virtualBeaconsJSONArray) {
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        String message = "Received virtual beacons from API:" + virtualBeaconsJSONArray.toString();

        if (VERBOSE) MistLog.v(tag, message);

        if (mstCentralManagerListener != null) {
            mstCentralManagerListener.receivedLogMessageForCode("Received virtual beacons from API ", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
            mstCentralManagerListener.receivedVerboseLogMessage(message);
        }

        if (mstCentralManagerIndoorOnlyListener != null) {
            mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Received virtual beacons from API ", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
            mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage(message);
        }

        ArrayList<MSTVirtualBeacon> virtualBeaconsList = new ArrayList<MSTVirtualBeacon>();
        for(int i=0; i < virtualBeaconsJSONArray.length(); i++)
        {
            JSONObject mstVirtualBeaconJsonObject = null;
            try {
                mstVirtualBeaconJsonObject = virtualBeaconsJSONArray.getJSONObject(i);

                // Keeps only beacons whose map_id matches the current map, compared ignoring case.
                // The beacon query is only sent after a cache match has set mstMap.
                if (mstVirtualBeaconJsonObject.has("map_id") &&
                        mstVirtualBeaconJsonObject.getString("map_id").equalsIgnoreCase(mstMap.mapId) )
                {
                    // Beacon belongs to the current map
                    MSTVirtualBeacon mstVirtualBeacon = new MSTVirtualBeacon();
                    mstVirtualBeacon.vbid = mstVirtualBeaconJsonObject.optString("id");
                    mstVirtualBeacon.name = mstVirtualBeaconJsonObject.optString("name");
                    // major, minor, power, uuid, x, y, message and url are required, and a missing
                    // one throws JSONException so only that beacon is dropped. id and name fall
                    // back to "" when absent.
                    mstVirtualBeacon.major = mstVirtualBeaconJsonObject.getInt("major");
                    mstVirtualBeacon.map = mstMap;
                    mstVirtualBeacon.minor = mstVirtualBeaconJsonObject.getInt("minor");
                    mstVirtualBeacon.power = mstVirtualBeaconJsonObject.getString("power");
                    mstVirtualBeacon.uuid = UUID.fromString(mstVirtualBeaconJsonObject.getString("uuid").toLowerCase());
                    // getInt truncates fractional coordinates, so an x of 12.9 becomes 12.
                    mstVirtualBeacon.x = mstVirtualBeaconJsonObject.getInt("x");
                    mstVirtualBeacon.y = mstVirtualBeaconJsonObject.getInt("y");
                    mstVirtualBeacon.message = mstVirtualBeaconJsonObject.getString("message");
                    mstVirtualBeacon.url = mstVirtualBeaconJsonObject.getString("url");
                    virtualBeaconsList.add(mstVirtualBeacon);
                }
            } catch (JSONException e) {
                if (ERROR) MistLog.e(tag, "JSON Extraction error in virtual beacon REST Query. " + e.getMessage());
            }
        }

        // With no matching beacons this is a zero-length array. It is still passed to the
        // listeners and the virtual beacon manager.
        MSTVirtualBeacon[] mstVirtualBeaconArray = new MSTVirtualBeacon[virtualBeaconsList.size()];
        mstVirtualBeaconArray = virtualBeaconsList.toArray(mstVirtualBeaconArray);

        if (VERBOSE) MistLog.v(tag, "onVirtualBeaconListUpdated: mstVirtualBeaconArray = " + mstVirtualBeaconArray.toString());

        if (mstCentralManagerListener != null) {
            mstCentralManagerListener.onVirtualBeaconListUpdated(mstVirtualBeaconArray, new Date());
        }

        if (mstCentralManagerIndoorOnlyListener != null) {
            mstCentralManagerIndoorOnlyListener.onVirtualBeaconListUpdated(mstVirtualBeaconArray, new Date());
        }

        if(mistVirtualBeaconManager != null)
        {
            mistVirtualBeaconManager.didReceiveVirtualBeaconInformation(mstVirtualBeaconArray);
        }
    }

    @Override
    public void onRFDiagStartResponse(JSONObject rfDiagStart) {

        if (VERBOSE) MistLog.v(tag, String.format("Received RFDiag Start response: %1s", (rfDiagStart != null ? rfDiagStart.toString() : null)));

        try {
            // A null response, a missing map_id or another map's id is reported with the same
            // failure text as a parse error.
            if (rfDiagStart != null && rfDiagStart.has("map_id") && rfDiagStart.getString("map_id").equalsIgnoreCase(mstMap.mapId)) {
                String recordingId = rfDiagStart.optString("id");

                // optString yields "" for a missing id, so a response without an id takes the
                // Empty Recording ID branch.
                if (recordingId != null && recordingId.length() > 0)
                {
                    if (mstCentralManagerDebugListener != null)
                        mstCentralManagerDebugListener.onStartRFRecordingResponse(recordingId, true, "");
                }
                else
                {
                    if (mstCentralManagerDebugListener != null)
                        mstCentralManagerDebugListener.onStartRFRecordingResponse("", false, "Empty Recording ID");
                }
            }
            else
            {
                if (mstCentralManagerDebugListener != null)
                    mstCentralManagerDebugListener.onStartRFRecordingResponse("", false, "Exception in Json parsing");
            }
        } catch (JSONException e) {
            if (ERROR) MistLog.e(tag, "JSON Extraction error in RFDiag Start REST Query. " + e.getMessage());

            if(mstCentralManagerDebugListener != null)
                mstCentralManagerDebugListener.onStartRFRecordingResponse("", false, "Exception in Json parsing");
        }
    }

    @Override
    public void onRFDiagStopResponse(JSONObject rfDiagStop) {
        String message = "Received RFDiag Stop response:" + rfDiagStop;

        if (VERBOSE) MistLog.v(tag, message);

            try {
                if (rfDiagStop != null && rfDiagStop.has("map_id") && rfDiagStop.getString("map_id").equalsIgnoreCase(mstMap.mapId))
                {
                    String recordingId = rfDiagStop.optString("id");

                    if (recordingId != null && recordingId.length() > 0) {
                        // now parse the duration to round off to 'int'
                        int durationInMins = rfDiagStop.getInt("duration");

                        if (mstCentralManagerDebugListener != null)
                            mstCentralManagerDebugListener.onStopRFRecordingResponse(true, "", durationInMins);
                    } else {
                        if (mstCentralManagerDebugListener != null)
                            mstCentralManagerDebugListener.onStopRFRecordingResponse(false, "Empty Recording ID", 0);
                    }
                }
                else
                {
                    if (mstCentralManagerDebugListener != null)
                        mstCentralManagerDebugListener.onStopRFRecordingResponse(false, "Exception in Json parsing", 0);
                }
            } catch (JSONException e) {
                if (ERROR) MistLog.e(tag, "JSON Extraction error in RFDiag Stop REST Query. " + e.getMessage());
                if(mstCentralManagerDebugListener != null)
                    mstCentralManagerDebugListener.onStopRFRecordingResponse(false, "Exception in Json parsing", 0);
            }

    }

    @Override
    public void onClientInformation(JSONObject clientInfoJSONObject) {
        didReceiveHealthCheckPingResponse = true;
        // The health check is stamped before the null check, so even an empty reply counts as a
        // pass.
        lastHealthCheckPass = System.currentTimeMillis();
        if(clientInfoJSONObject == null) return;

        try {
            // A payload without name is ignored, and the previously stored client information and
            // name stay unchanged.
            if (clientInfoJSONObject.has("name")) {
                this.clientInformation = clientInfoJSONObject;
                this.clientName = clientInfoJSONObject.getString("name");
                if (VERBOSE) MistLog.v(tag, "onClientInformationUpdated: Client information was updated to be " + clientInfoJSONObject.getString("name"));
                if (mstCentralManagerListener != null) {
                    mstCentralManagerListener.onClientInformationUpdated(this.clientName);
                }

                if(mstCentralManagerIndoorOnlyListener != null) {
                    mstCentralManagerIndoorOnlyListener.onClientInformationUpdated(this.clientName);
                }
            }
        } catch (JSONException e) {
            if (ERROR) MistLog.e(tag, "JSONException in onClientInformation. " + e.getMessage());
        }
    }

    @Override
    public void onClientInformationUpdated(JSONObject clientInfo, boolean shouldRefresh) {
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        // Client information is only fetched again when the caller asks for a refresh.
        if (shouldRefresh) getClientInformation();
    }

    @Override
    public void onZoneStatsUpdated(JSONObject jsonObject) {
        if (VERBOSE) MistLog.v(tag, "onZoneStatsUpdated: Zone Stats Updated: " + jsonObject);

        if (mstCentralManagerListener != null) {
            mstCentralManagerListener.onZoneStatsUpdated(null, new Date());
        }

        if(mstCentralManagerIndoorOnlyListener != null) {
            mstCentralManagerIndoorOnlyListener.onZoneStatsUpdated(null, new Date());
        }
    }

    @Override
    public void onOtherResponse(String response) {

        System.out.println("Socket: OTHER: "+ response);

        // Any socket text counts as a health check pass, including text that matches neither
        // branch below and is then only logged.
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        if (VERBOSE) MistLog.v(tag, "onOtherResponse: " + response);

        // Check if data contains information of location.
        if (response.contains("ReplyPath")) {
            didReceiveLocationResponse = true;

            // Kept as the last location payload before it is parsed, so it holds the raw text even
            // if parsing fails.
            receivedMessage = response;
            receiveLocationData(response);
            if (VERBOSE) MistLog.v(tag, "receivedReplyPath from onOtherResponse: " + response);

        } else if (response.contains("ZoneID") || response.contains("message")) {  //ZONE NOTIFICATION PARSING

            if (VERBOSE) MistLog.v(tag, "onNotificationReceived: msg = " + response);

            if (mstCentralManagerListener != null) {
                mstCentralManagerListener.onNotificationReceived(new Date(), response);
            }

            if(mstCentralManagerIndoorOnlyListener != null)
                mstCentralManagerIndoorOnlyListener.onNotificationReceived(new Date(), response);
        }
    }

}
