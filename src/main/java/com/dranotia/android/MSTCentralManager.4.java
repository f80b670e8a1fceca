package com.dranotia.android;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLoggingLevelListener;
import java.io.UnsupportedEncodingException;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSTCentralManager implements MistWebSocketListener, MistRestApiQueryResponseListener, MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistLoggingLevelListener, MistVirtualBeaconListener {
    private static final String TAG;
    public static boolean ERROR;
    public static boolean WARN;
    public static boolean INFO;
    public static boolean DEBUG;
    protected static String tag;
    private final Lock lock;
    public boolean shouldCompressData;
    public boolean shouldSendLocationResponseAlways;
    public boolean shouldSwitchToOSLocation;
    private MistLocationManager mistLocationManager;
    private MistBeaconManager mistBeaconManager;
    private MistRestApiManager mistRestApiManager;
    private MistSensorManager mistSensorManager;
    private MistWebSocketManager webSocketManagerProducer;
    private MSTMap mstMap;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
    private MSTCentralManagerListener mstCentralManagerListener;
    private int numMessageSentWithNoResponseCounter;
    private int requestCounter;
    private long restStart;
    private long sendStart;
    long noInternet;
    private double lastHealthCheckPass;
    private long totalRequests;
    private boolean shouldSendAllSensorInformation;
    private JSONArray updatedRawAcceleration;
    private JSONArray updatedMagneticField;
    private JSONArray updatedLinearAcceleration;
    private JSONArray updatedMagneticHeading;
    private boolean shouldUpdateAppAboutHeadingAccuracy;
    private int startX, startY, endX, endY, staticX, staticY;
    private String rfRecordingId;
    private String waypointName;
    private String collectionStatus;
    private int walkSecondsCounter;
    private String walkComment;
    private String dateMarkerVisited;
    private boolean didSpotVbeacon;
    private Date vbeaconSpotDate;
    private long timedOutRequests;
    private int sentCount;
    private long seqNum;
    private long webSocketCounter;
    private long responseLatency;
    private double backendLatency;
    private long responseSeqNum;
    private long responseWebsocketCounter;
    private long unansweredRequests;
    private boolean shouldStopAndDisconnect;
    private boolean isCommentingModeOn;
    private boolean isDataCollectionOn;
    private boolean didReceiveHealthCheckPingResponse;
    private boolean didGetBeacons;
    private int commentCounter;
    private Date commentTime;
    private LatLng commentedLocation;
    private String comment;
    private Date currentDateTime;
    private boolean isSending;
    private JSONArray mapCache;
    private long mapChangeCounter;
    private String[] siteIdArray;
    private boolean isMapRequested;
    private boolean isStoreSiteMapListToLocalCloudCalled;
    private double sendDurationInBackgroundInMins;
    private AppMode appMode;
    private BackgroundState backgroundState;
    private int backgroundSendCounter;
    private JSONObject messageObject;
    private String mapIdFromLEResult;
    private boolean isFirstTime;

    /**
     * Sends the readings gathered since the last call as one packet, then pushes the metrics and
     * logs. Without shouldSend, or if the swap fails, the packet is dropped and sentCount goes
     * back to 0.
     */
    private void sendInformation(boolean shouldSend, JSONObject metrics) {
        JSONObject theObject = new JSONObject();
        boolean canSend = false;
        try {
            // Take the gathered object and put a fresh one in its place while holding its monitor.
            // Later writers fill the new object, and the one taken is sent exactly once.
            synchronized (messageObject) {
                theObject = messageObject;
                messageObject = new JSONObject();
                canSend = shouldSend;
            }
        } catch (ConcurrentModificationException e) {
            if (ERROR)
                MistLog.e(tag, "ConcurrentModificationException");
            canSend = false;
            theObject = null;
        }

        isSending = false;
        if (canSend) {
            try {
                if (isFirstTime) {
                    if (didGetBeacons) {
                        if (INFO)
                            MistLog.i("Mist Info", "Got the beacons");
                    } else {
                        if (INFO)
                            MistLog.i("Mist Info", "Waiting for beacons");
                    }
                }

                if (INFO)
                    MistLog.i(tag, "Begin sending JSON. Waiting for LE results");

                if (mstCentralManagerListener != null) {
                    mstCentralManagerListener.receivedLogMessageForCode("Begin sending JSON. Waiting for LE results", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
                    mstCentralManagerListener.receivedVerboseLogMessage("Begin sending JSON. Waiting for LE results");
                }

                if (mstCentralManagerIndoorOnlyListener != null) {
                    mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Begin sending JSON. Waiting for LE results", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
                    mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage("Begin sending JSON. Waiting for LE results");
                }

                // In the foreground every call sends. In the background it sends only while the
                // state is Sending and backgroundSendCounter is below minutes * 60. For example,
                // sendDurationInBackgroundInMins = 2 allows 120 background sends.
                if (appMode == AppMode.FOREGROUND || (backgroundState == BackgroundState.Sending && backgroundSendCounter < sendDurationInBackgroundInMins * 60)) {
                    if (appMode == AppMode.BACKGROUND) {
                        backgroundSendCounter++;
                        // sendStart marks only the first send of a background burst.
                        if (backgroundSendCounter == 1)
                            sendStart = System.currentTimeMillis();
                    }

                    if (shouldCompressData) {
                        // Each send counts as unanswered until a response comes. noInternet is
                        // cleared because a send was just handed to the socket.
                        ++totalRequests;
                        webSocketManagerProducer.sendCompressedData(MistCompression.getCompressedStream(theObject), seqNum, webSocketCounter);
                        numMessageSentWithNoResponseCounter++;
                        requestCounter++;
                        noInternet = 0;
                    } else {
                        ++totalRequests;
                        webSocketManagerProducer.send(theObject, seqNum, webSocketCounter);
                        numMessageSentWithNoResponseCounter++;
                        requestCounter++;
                        noInternet = 0;
                        byte[] bytes = null;
                        try {
                            bytes = theObject.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            if (ERROR)
                                MistLog.e(tag, "UnsupportedEncodingExcepion in getting uncompressed data lenght " + e.getMessage());
                        }
                        // The uncompressed size is recorded only on this path. The compressed path
                        // leaves the previous value in place.
                        MistCompression.uncompressedLength = bytes.length;
                    }
                } else if (backgroundState == BackgroundState.Sending && backgroundSendCounter >= sendDurationInBackgroundInMins * 60) {
                    backgroundState = BackgroundState.Resting;
                    restStart = System.currentTimeMillis();
                    shouldStopAndDisconnect = true;
                }
                // Runs after every packet that gets this far, including one that reached the limit
                // and was not sent.
                checkIfCorrectiveActionNeedsToBeTaken();

                // Static and data-collection copies go out only while collection is "start" or
                // "accuracy".
                if (collectionStatus.equals("start") || collectionStatus.equals("accuracy")) {
                    sendStaticData(theObject);
                    sendDataCollectionData(theObject);
                }

                // seqNum is bumped after the send, so the packet carried the previous number. The
                // debug line below already prints the next one.
                seqNum += 1;

                if (DEBUG)
                    MistLog.d(tag, String.format(Locale.US, "Sending packet %s with seq number %d and websocket counter %d", theObject.toString(), seqNum, webSocketCounter));
                sentCount++;
                String date = new Date().toString();

                sendMetrics(metrics, date);

                sendLogs(metrics, date);


            } catch (ConcurrentModificationException e) {
                if (WARN)
                    MistLog.w(tag, String.format(Locale.US, "Dropping the packet with seq number %d and websocket counter %d", seqNum, webSocketCounter));
                sentCount = 0;
                // If a packet is dropped here, report the OS location instead, but only when both
                // flags are set and the OS has a location.
                if (shouldSendLocationResponseAlways && shouldSwitchToOSLocation) {
                    Location loc = mistLocationManager.getCurrentLocation();
                    Date date = new Date();
                    if (loc != null) {
                        if (INFO)
                            MistLog.i(tag, "onLocationUpdated: lat = " + loc.getLatitude() + ", lng = " + loc.getLongitude());
                        if (mstCentralManagerListener != null)
                            mstCentralManagerListener.onLocationUpdated(new LatLng(loc.getLatitude(), loc.getLongitude()), null, SourceType.OS, date);
                    }
                }
            }
        } else {

            if (WARN)
                MistLog.w(tag, String.format(Locale.US, "Dropping packet with seq num %d and websocket num %d", seqNum, webSocketCounter));
            sentCount = 0;
        }
    }

    /**
     * Finds a map id from the current beacons and switches maps only when it differs from the LE
     * result or the loaded map. Errors are logged and the map is left as it is.
     */
    private void changeMapIfRequired() {
        try {
            if (mistBeaconManager != null) {
                JSONArray beaconArray = mistBeaconManager.getBeaconInformation();
                if (beaconArray != null && beaconArray.length() > 0) {
                    JSONObject beaconObject = new JSONObject();
                    beaconObject.put("Beacon", beaconArray);
                    MistLog.w(tag, "H% : temp beacon is : " + beaconArray.toString());
                    String mapIdFromBeacon = LocalCloud.getInstance().getMapId(beaconObject);
                    if (mapIdFromBeacon != null && mapIdFromBeacon.trim().length() != 0) {
                        if ((mapIdFromLEResult != null) && mstMap != null && mapIdFromBeacon.equals(mapIdFromLEResult) && mstMap.mapId.equals(mapIdFromBeacon))
                            return;
                        else if (mapCache == null && siteIdArray != null) {
                            if (!isMapRequested) {
                                isMapRequested = true;
                                mistRestApiManager.sendMapsQuery(siteIdArray);
                            }
                            return;
                        } else {
                            // The beacon's map id becomes the current one before the cache lookup,
                            // and every switch is counted.
                            mapIdFromLEResult = mapIdFromBeacon;
                            getMapDetailsFromCache();
                            mapChangeCounter++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            MistLog.e(tag, e.getMessage());
        }
    }

    /**
     * Hands the current site's map list to LocalCloud at most once per instance. The flag is set
     * only when a list was built, so a null site id lets a later call try again.
     */
    private void storeSiteMapListToLocalCloud() {
        try {
            JSONArray siteInfoArray = getListOfAllMapsBelongsToSameSite(mstMap.getSiteId());
            if (siteInfoArray != null) {
                if (!isStoreSiteMapListToLocalCloudCalled) {
                    isStoreSiteMapListToLocalCloudCalled = true;
                    LocalCloud.getInstance().storeMapInfo(siteInfoArray);
                }
            }
        } catch (Exception e) {
            MistLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns null for a null or empty site id. Returns an empty array when no cached map matches.
     * Maps without "site_id" are skipped. mapCache must already be loaded.
     */
    private JSONArray getListOfAllMapsBelongsToSameSite(String siteId) throws JSONException {
        JSONArray mapArray = new JSONArray();
        if (siteId != null && !"".equals(siteId)) {
            for (int i = 0; i < mapCache.length(); i++) {
                JSONObject mapJson = mapCache.getJSONObject(i);
                if (mapJson.has("site_id") && mapJson.getString("site_id").equals(siteId)) {
                    mapArray.put(mapJson);
                }
            }
        } else {
            return null;
        }

        return mapArray;
    }

    /**
     * "start" turns collection on in the beacon manager too. "accuracy" keeps it on here but off
     * in the beacon manager. "stop" sends one last marker and sets the status to "none", so the
     * completed marker goes out only once. Nothing here turns isDataCollectionOn back off.
     */
    private void getTestDataToSendIfApplicable(JSONObject metrics) {
        try {
            JSONObject marker = null;
            if (collectionStatus.equals("start")) {
                isDataCollectionOn = true;
                mistBeaconManager.isDataCollectionOn = true;
                marker = getMarkerJSONObject();
            }
            if (collectionStatus.equals("accuracy")) {
                isDataCollectionOn = true;
                mistBeaconManager.isDataCollectionOn = false;
                marker = getMarkerJSONObject();
            }
            if (collectionStatus.equals("stop")) {
                marker = getMarkerJSONObject();
                collectionStatus = "none";
            }

            if (isDataCollectionOn && null != walkComment && null != marker) {
                marker.put("Comment", walkComment.replace("\n", ""));
            }

            if (null != marker && metrics != null) {
                metrics.put("Marker", marker);
            }

            // A spotted vbeacon is reported in one packet, then cleared.
            if (didSpotVbeacon && metrics != null) {
                metrics.put("Vbeacon", "Spotted a vbeacon at " + vbeaconSpotDate.toString());
                didSpotVbeacon = false;
                vbeaconSpotDate = null;
            }

            // A note rides along on five calls in a row (counter 0 to 4). The sixth call sends
            // nothing and ends commenting mode.
            if (isCommentingModeOn && metrics != null) {
                if (commentCounter < 5) {
                    JSONObject notesJSON = new JSONObject();
                    notesJSON.put("Date", commentTime.toString());
                    notesJSON.put("Location", commentedLocation.latitude + ", " + commentedLocation.longitude);
                    notesJSON.put("Comment", comment);
                    metrics.put("Notes", notesJSON);
                    commentCounter++;
                } else {
                    commentCounter = 0;
                    isCommentingModeOn = false;
                }
            }
        } catch (JSONException | NullPointerException e) {
            if (ERROR)
                MistLog.e("MistError", "Error in marker");
        }
    }

    /**
     * Actual holds the start point, Dest the destination and Current the static point. Both are
     * also sent flat as StaticX/StaticY.
     */
    private JSONObject getMarkerJSONObject() throws JSONException {
        JSONObject marker = new JSONObject();

        if (collectionStatus.equals("stop") ||
                collectionStatus.equals("none"))
            marker.put("Collection", "collection is completed");
        else {
            marker.put("Collection", "collection is in progress");
        }
        if (DEBUG)
            MistLog.d(tag, "Collection is in progress");

        marker.put("Date", dateMarkerVisited);

        JSONObject actual = new JSONObject();
        actual.put("X", startX);
        actual.put("Y", startY);
        marker.put("Actual", actual);

        JSONObject dest = new JSONObject();
        dest.put("X", endX);
        dest.put("Y", endY);
        marker.put("Dest", dest);

        JSONObject current = new JSONObject();
        current.put("X", staticX);
        current.put("Y", staticY);
        marker.put("Current", current);

        marker.put("StaticX", staticX);
        marker.put("StaticY", staticY);

        // -1 in either end coordinate means there is no destination, so Motion is 0.
        if (endX != -1 && endY != -1) {
            marker.put("Motion", 1);
            // Moving to a new destination resets the walk counter
            walkSecondsCounter = 0;
        } else {
            marker.put("Motion", 0);
        }

        if (!TextUtils.isEmpty(rfRecordingId)) {
            marker.put("RecordingId", rfRecordingId);
            marker.put("WaypointName", waypointName);
            // "accuracy" sends a recording id with no RecordingStatus.
            if (collectionStatus.equalsIgnoreCase("start")) {
                marker.put("RecordingStatus", "IN_PROGRESS");
            } else if (collectionStatus.equalsIgnoreCase("stop")) {
                marker.put("RecordingStatus", "COMPLETED");
            }
        }

        return marker;
    }

    private void getMapDataToSend(JSONObject metrics) throws JSONException {
        if (mstMap != null && mstMap.ppm > 0 && metrics != null) {
            // Converts the origin from pixels to map units using ppm, rounded to 3 decimals. For
            // example, originX 1000 with ppm 3 gives 333.333. ppm <= 0 skips this and so never
            // divides by zero.
            metrics.put("originX", Math.round(mstMap.originX / mstMap.ppm * Math.pow(10, 3)) / Math.pow(10, 3));
            metrics.put("originY", Math.round(mstMap.originY / mstMap.ppm * Math.pow(10, 3)) / Math.pow(10, 3));
        }
    }

    /**
     * -1 means nothing new. Each value is sent once, then set back to -1. Only the latency and
     * response numbers count as a passed health check; the request counts do not.
     */
    private void getLatencyDataToSend(JSONObject metrics) throws JSONException {
        System.out.println("Socket: RTT: " + responseLatency + " CloudRTT: " + backendLatency);
        if (responseLatency > -1 && metrics != null) {
            metrics.put("Latency", responseLatency);
            responseLatency = -1;
            didReceiveHealthCheckPingResponse = true;
            lastHealthCheckPass = System.currentTimeMillis();
        }
        if (backendLatency > -1 && metrics != null) {
            metrics.put("CloudLatency", backendLatency);
            backendLatency = -1;
            didReceiveHealthCheckPingResponse = true;
            lastHealthCheckPass = System.currentTimeMillis();
        }

        if (responseSeqNum > -1 && metrics != null) {
            metrics.put("RspSeqNum", responseSeqNum);
            responseSeqNum = -1;
            didReceiveHealthCheckPingResponse = true;
            lastHealthCheckPass = System.currentTimeMillis();
        }

        if (responseWebsocketCounter > -1 && metrics != null) {
            metrics.put("RspWSNum", responseWebsocketCounter);
            responseWebsocketCounter = -1;
            didReceiveHealthCheckPingResponse = true;
            lastHealthCheckPass = System.currentTimeMillis();
        }

        if (unansweredRequests > -1 && metrics != null) {
            metrics.put("OutstReqs", unansweredRequests);
            unansweredRequests = -1;
        }

        if (timedOutRequests > -1 && metrics != null) {
            metrics.put("TimeOutReqs", timedOutRequests);
            timedOutRequests = -1;
        }
    }

    private boolean calculateMotion(JSONArray linearAcceleration) {
        try {
            lock.lock();
        } finally {
            lock.unlock();
        }
        // True if any entry goes over 0.007. Entries that fail to parse count as no motion. Null
        // or empty input gives false.
        int movedCount = 0;
        if (linearAcceleration != null && linearAcceleration.length() > 0) {
            boolean[] motionArray = new boolean[linearAcceleration.length()];
            for (int i = 0; i < linearAcceleration.length(); i++) {
                JSONObject theJsonObject = null;
                try {
                    theJsonObject = linearAcceleration.getJSONObject(i);
                    double magnitude = Math.pow(theJsonObject.getDouble("X"), 2) + Math.pow(theJsonObject.getDouble("X"), 2) + Math.pow(theJsonObject.getDouble("X"), 2);
                    if (magnitude > 0.007) {
                        motionArray[i] = true;
                    } else {
                        motionArray[i] = false;
                    }
                } catch (JSONException e) {
                }
            }
            for (int i = 0; i < motionArray.length; i++) {
                if (motionArray[i]) movedCount++;
            }
        }
        return movedCount > 0;
    }

    private void getSensorDataToSend(JSONObject metrics) throws JSONException {
        try {
            if (mistSensorManager != null && mistSensorManager.isSensorCollectionOn()) {

                // Before any sensor time is set, an empty LinearAcc is sent. A null metrics object
                // ends up in the NPE handler and skips all sensor fields.
                if (currentDateTime == null) metrics.put("LinearAcc", new JSONArray());
                else {
                    JSONArray linearAcceleration;
                    try {
                        lock.lock();
                        linearAcceleration = updatedLinearAcceleration;
                    } finally {
                        lock.unlock();
                    }
                    // The average is taken over the whole array before it is thinned.
                    sensorAverage(linearAcceleration);

                    // Keep every sixth reading of long arrays, otherwise the last ten
                    if (!shouldSendAllSensorInformation && linearAcceleration.length() > 10) {
                        JSONArray tempLinearAcceleration = new JSONArray();
                        // With 60 or more readings, indices 5, 11, ... are kept, so 60 readings
                        // give 10. With 11 to 59 readings, only the last ten are kept: 25 readings
                        // give indices 15 to 24.
                        if (linearAcceleration.length() >= 60) {
                            for (int i = 0; i < linearAcceleration.length(); i++) {
                                if (i % 6 == 5)
                                    tempLinearAcceleration.put(linearAcceleration.get(i));
                            }
                        } else {
                            for (int i = linearAcceleration.length() - 10; i < linearAcceleration.length(); i++)
                                tempLinearAcceleration.put(linearAcceleration.get(i));
                        }
                        metrics.put("LinearAcc", tempLinearAcceleration);
                    } else if (linearAcceleration != null)
                        metrics.put("LinearAcc", linearAcceleration);
                    else
                        metrics.put("LinearAcc", new JSONArray());
                }
                getCompassInformation(metrics);
                getAltitudeInformation(metrics);
                getGyroscope(metrics);
                getGameRotationVector(metrics);
                getDisplayOrientation(metrics);
                getRotationVector();
                getGeomagneticRotationVector();
                getGravity(metrics);
                getRawAcceleration(metrics);
                getMagneticField(metrics);
            }
        } catch (NullPointerException e) {
            if (ERROR)
                MistLog.e(tag, "NPE error while getting sensor data to send " + e.getMessage());
        }
    }

    /**
     * The heading array is read under the lock but not cleared, so the same readings can repeat
     * until the sensor side replaces them. The calibration prompt goes to each listener once per
     * raised flag.
     */
    private void getCompassInformation(JSONObject metrics) throws JSONException {
        JSONArray theMagneticHeading;
        try {
            lock.lock();
            theMagneticHeading = updatedMagneticHeading;
        } finally {
            lock.unlock();
        }

        if (theMagneticHeading != null) {
            metrics.put("Compass", theMagneticHeading);
        } else {
            metrics.put("Compass", new JSONArray());
        }
        if (shouldUpdateAppAboutHeadingAccuracy) {
            if (mstCentralManagerListener != null)
                mstCentralManagerListener.onMistRecommendedAction("The Compass isn't calibrated. This will affect accuracy. Please move the device in a figure 8 movement till this message disappears.");
            if (mstCentralManagerIndoorOnlyListener != null)
                mstCentralManagerIndoorOnlyListener.onMistRecommendedAction("The Compass isn't calibrated. This will affect accuracy. Please move the device in a figure 8 movement till this message disappears.");
            shouldUpdateAppAboutHeadingAccuracy = false;
        }
    }

    /**
     * Takes the raw readings and swaps in an empty array under the lock. Each reading is sent
     * once, and readings that arrive later go into the new array.
     */
    private void getRawAcceleration(JSONObject metrics) throws JSONException {
        try {
            lock.lock();
            JSONArray rawAcceleration = updatedRawAcceleration;
            updatedRawAcceleration = new JSONArray();
            if (rawAcceleration != null)
                metrics.put("RawAcc", rawAcceleration);
            else
                metrics.put("RawAcc", new JSONArray());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Same take-and-replace as raw acceleration, so field readings are not sent twice.
     */
    private void getMagneticField(JSONObject metrics) throws JSONException {
        try {
            lock.lock();
            JSONArray magneticField = updatedMagneticField;
            updatedMagneticField = new JSONArray();
            if (magneticField != null)
                metrics.put("MagneticField", magneticField);
            else
                metrics.put("MagneticField", new JSONArray());
        } finally {
            lock.unlock();
        }
    }
}
