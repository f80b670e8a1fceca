package com.dranotia.android;

import android.app.Application;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLoggingLevelListener;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSTCentralManager implements MistWebSocketListener,MistRestApiQueryResponseListener, MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistLoggingLevelListener, MistVirtualBeaconListener {

    private static int DEAD_RECKONING_THRESHOLD = 2;
    private static int HEALTH_CHECK_THRESHOLD = 8;
    private static int OS_LOCATION_THRESHOLD = 8;

    private int numMessageSentWithNoResponseCounter;

    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;

    private MistBeaconManager mistBeaconManager;

    /**
     * It is volatile because the connection state is read on calling threads that differ from the
     * ones that set it.
     */
    private volatile boolean isConnected;

    public boolean shouldSwitchToOSLocation;

    /**
     * This is a System.currentTimeMillis() value. 0.0 means no health check has passed yet.
     */
    private double lastHealthCheckPass;
    private LatLng location;
    private String topic;

    private boolean isSmoothingOn;
    private boolean canShowMarker;
    private String mistUUID;

    public boolean shouldSendLocationResponseAlways;

    private MSTPoint relativeLocation;
    private String orgId;
    private String orgSecret;
    private String environment;

    private int beaconSlidingWindow;
    private boolean shouldSendRawRSSIs;

    private MSTMap mstMap;

    private LatLng mapOrigin;
    private String beaconsNotOnMap;
    private String mapIdFromLEResult;

    private String logTopic;

    private MistWebSocketManager webSocketManagerProducer;

    public boolean shouldCompressData;

    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
    private MSTCentralManagerListener mstCentralManagerListener;
    private LatLng appModifiedLocationLatLong;

    private boolean didAppModifiedLocationXY;

    private double appModifiedLocationX;
    private double appModifiedLocationY;

    private long timeOfLastEpResponse;
    private boolean shouldSendMetricsNow;
    private boolean isDeadReckoning;

    private volatile Handler healthHandler;
    private HashMap<String, Integer> requestInTimeIntsHistoric;
    private final Lock lock;
    private boolean isSendingHealthCheck;
    private boolean isLastKnownLocationResponsePossible;
    private boolean didReceiveHealthCheckPingResponse;
    private int healthCheckCounter;
    Runnable waitForHealthPong;

    public String getOrgId() {
		return orgId;
    }

    /**
     * Returns ORG SECRET.
     *
     * @return
     */
    public String getOrgSecret() {
		return orgSecret;
    }

    /**
     * Returns Environment.
     *
     * @return
     */
    public String getEnvironment() {
		return environment;
	}

    /**
     * Sets Evironment
     *
     * @param environment
     */
    public void setEnvironment(String environment) {
		this.environment=environment;
	}

    // flags
    public static boolean ERROR;
    public static boolean DEBUG;
    public static boolean INFO;

    // tag
    protected static String tag;

    // constructors
    public MSTCentralManager(Application application, String orgId, String orgSecret, MSTCentralManagerListener listener) {
        // The listener is assigned after the three-argument constructor has run, so that
        // constructor runs without it.
        this(application, orgId, orgSecret);
        this.mstCentralManagerListener = listener;
    }

    /**
     * Returns the Battery Usage.
     * @return
     */
    public BatteryUsage getBatteryUsage() {
        return batteryUsage;
    }

    /**
     * Sets Battery Usage.
     * @param battery
     */
    public void setBatteryUsage(BatteryUsage battery) {
        this.batteryUsage = battery;
    }

    private volatile BatteryUsage batteryUsage;

    public MSTCentralManager(Application application, String orgId, String orgSecret, MSTCentralManagerIndoorOnlyListener listener){
        this(application, orgId, orgSecret);
        this.mstCentralManagerIndoorOnlyListener = listener;

    }

    public MSTCentralManager(Application application, String orgId, String orgSecret, MSTCentralManagerListener listener, MSTCentralManagerDebugListener mstCentralManagerDebugListener) {
        this(application, orgId, orgSecret, listener);
        this.mstCentralManagerDebugListener = mstCentralManagerDebugListener;
    }

    public MSTCentralManager(Application application, String orgId, String orgSecret, MSTCentralManagerIndoorOnlyListener listener, MSTCentralManagerDebugListener mstCentralManagerDebugListener) {
        this(application, orgId, orgSecret, listener);
        this.mstCentralManagerDebugListener = mstCentralManagerDebugListener;
    }

    /**
     * These two fields are set after the delegated constructors return, so any use of them during
     * those constructors still sees 0 and false.
     */
    public MSTCentralManager(Application application, String orgId, String orgSecret, MSTCentralManagerListener listener, MSTCentralManagerDebugListener mstCentralManagerDebugListener, int beaconSlidingWindow, boolean shouldSendRawRSSIs) {
        this(application, orgId, orgSecret, listener, mstCentralManagerDebugListener);
        this.beaconSlidingWindow = beaconSlidingWindow;
        this.shouldSendRawRSSIs = shouldSendRawRSSIs;
    }

    public MSTCentralManager(Application application, String orgId, String orgSecret, MSTCentralManagerIndoorOnlyListener listener, MSTCentralManagerDebugListener mstCentralManagerDebugListener, int beaconSlidingWindow, boolean shouldSendRawRSSIs) {
        this(application, orgId, orgSecret, listener, mstCentralManagerDebugListener);
        this.beaconSlidingWindow = beaconSlidingWindow;
        this.shouldSendRawRSSIs = shouldSendRawRSSIs;
    }

    public void initializeLatencyDebugData() {
        // This replaces the map, so any earlier latency entries are lost.
        requestInTimeIntsHistoric = new HashMap<>();
    }

    /**
     * This returns 0 when the R class, type or field is not found or cannot be read. The handled
     * reflection errors are only logged.
     */
    static int getResourceIdByName(String packageName, String className, String name) {
        int id = 0;

        Class R_Sub[];
        Class R_file;
        try {
            R_file = Class.forName(packageName + ".R");
            R_Sub = R_file.getClasses();
            Class R_Sub_Sub = null;
            for (Class Sub : R_Sub) {
                // Nested class names have the form "pkg.R$drawable", so part [1] after "$" is the
                // short resource type that gets compared with className.
                if (Sub.getName().split("\\$")[1].equals(className)) {
                    R_Sub_Sub = Sub;
                    break;
                }
            }
            if (R_Sub_Sub != null)
                id = R_Sub_Sub.getField(name).getInt(R_Sub_Sub);
            return id;
        } catch (ClassNotFoundException e) {
            if (ERROR)
                MistLog.d(tag, "ClassNotFoundException");
        } catch (IllegalArgumentException e) {
            if (ERROR)
                MistLog.d(tag, "IllegalArgumentException");
        } catch (SecurityException e) {
            if (ERROR)
                MistLog.d(tag, "SecurityException");
        } catch (IllegalAccessException e) {
            if (ERROR)
                MistLog.d(tag, "IllegalAccessException");
        } catch (NoSuchFieldException e) {
            if (ERROR)
                MistLog.d(tag, "NoSuchFieldException");
        }
        return id;
    }

    public void updateBatteryLevel(double batteryLevel) {
        mistLoggingMetricsHub.updateBatteryLevel(batteryLevel);
    }

    /**
     * Updates the beacon sliding window size.
     * @param slidingWindowSize
     */
    public void updateSlidingWindowSize(int slidingWindowSize) {
        // Before the beacon manager exists, this call does nothing and the size is not kept.
        if (mistBeaconManager != null)
            mistBeaconManager.updateSlidingWindowSize(slidingWindowSize);
    }
    /**
     * Updates whether raw RSSIs are sent.
     *
     * @param sendRawRssis
     */
    public void updateSendRawRssisStatus(boolean sendRawRssis) {
        if (mistBeaconManager != null)
            mistBeaconManager.updateSendRawRssisStatus(sendRawRssis);
    }

    public void setMSTCentralManagerListener(MSTCentralManagerListener mstCentralManagerListener) {
        this.mstCentralManagerListener = mstCentralManagerListener;
    }

    public void setMSTCentralManagerIndoorOnlyListener(MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener) {
        this.mstCentralManagerIndoorOnlyListener = mstCentralManagerIndoorOnlyListener;
    }

    public void setSmoothing(boolean isSmoothingOn) {
        this.isSmoothingOn = isSmoothingOn;
    }

    /**
     * Returns whether marker can be shown on Map or not
     *
     * @return true or false
     */
    public boolean canShowMarker() {
        return canShowMarker;
    }

    protected String getMistUUID() {
        return mistUUID;
    }

    /**
     * Returns latitude and longitude of the location
     *
     * @return
     */
    public LatLng getCurrentLocation() {
        return location;
    }

    /**
     * Returns X and Y coordinates of the location
     *
     * @return
     */
    public MSTPoint getCurrentRelativeLocation() {
        return relativeLocation;
    }

    /**
     * Returns Location of Map Origin
     *
     * @return
     */
    public LatLng getMapOrigin() {
        // The origin comes from the current map and is null until a map with an origin is known.
        if (mstMap != null && mstMap.mapOrigin != null)
            return mstMap.mapOrigin;

        return null;
    }

    /**
     * Returns Site and Buildings info
     *
     * @return
     */
    public MSTMap getMapDetails() {
        if(mstMap!=null && DEBUG)
            MistLog.d(tag,"Get Map Details "+mstMap.mapName);
        return mstMap;
    }

    /**
     * Returns MapId of the building
     *
     * @return
     */
    public String getMapId() {
        if (DEBUG)
            MistLog.d(tag, "Map ID is " + mapIdFromLEResult);
        return mapIdFromLEResult;
    }

    MistLoggingMetricsHub mistLoggingMetricsHub;

    private void sendMetrics(JSONObject metricsLog, String logMessage) {
        if (mistLoggingMetricsHub.shouldSendMetrics()) {
            if (logMessage != null) {
                try {
                    // The stats topic comes from the log topic with every "logs" replaced by
                    // "stats". For example, "a/logs" becomes "a/stats".
                    metricsLog.put("Topic", logTopic.replace("logs", "stats"));
                    if (getAppName() != null && getAppVersion() != null && getAppName().equalsIgnoreCase("Unknown")) {
                        metricsLog.put("AppID", getAppName().concat(" ").concat(getAppVersion()));
                    }
                    if (shouldSendMetricsNow) {
                        metricsLog.put("Baseline", true);
                    }
                    if (DEBUG)
                        MistLog.d(tag, "Sending metrics " + metricsLog + " to " + logTopic.replace("logs", "stats"));
                    webSocketManagerProducer.sendMetrics(metricsLog);
                    if (DEBUG)
                        MistLog.d(tag, "Sending Metric " + metricsLog);
                    // The one-time Baseline marker is cleared both here and in the hub after a
                    // send.
                    shouldSendMetricsNow = false;
                    mistLoggingMetricsHub.shouldSendMetricsNow = false;
                } catch (JSONException e) {
                    if (ERROR)
                        MistLog.e(tag, "JSONException sendMetrics. " + e.getMessage());
                }
            }
            // The counter is reset whenever metrics were due, even if nothing was sent because
            // logMessage was null.
            mistLoggingMetricsHub.metricsCounter = 0;
        }

    }

    private void sendLogs(JSONObject log, String logMessage) {
        if (mistLoggingMetricsHub.shouldLoggingOccur) {
            if (logMessage != null) {
                try {
                    log.put("Topic", logTopic);
                    if (getAppName() != null && getAppVersion() != null && getAppName().equalsIgnoreCase("Unknown")) {
                        log.put("AppID", getAppName().concat(" ").concat(getAppVersion()));
                    }
                    log.put("Message", mistLoggingMetricsHub.getLogMessage());
                    if (DEBUG)
                        MistLog.d(tag, "Sending logs " + log + " to " + logTopic);
                    webSocketManagerProducer.sendLogs(log);
                    if (DEBUG)
                        MistLog.d(tag, "Sending Logs " + log);
                } catch (JSONException e) {
                    if (ERROR)
                        MistLog.e(tag, "JSONException sendLogs. " + e.getMessage());
                }
            }
            // The logging flag and the beaconsNotOnMap list are reset once logging was due,
            // whether or not a message was sent.
            mistLoggingMetricsHub.shouldLoggingOccur = false;
            beaconsNotOnMap = null;
        }
    }

    /**
     * This returns the mean magnitude of the X/Y/Z vectors. Entries missing a coordinate add 0 but
     * still count in the divisor. For example, (3,4,0) alone gives 5.0, and with one malformed
     * entry it gives 2.5. An empty array gives 0/0, which is NaN, not an exception.
     */
    private double sensorAverage(JSONArray sensors) {
        double length = sensors.length();

        double acc = 0;
        for (int idx = 0; idx < sensors.length(); idx++) {
            try {
                JSONObject jsonObject = sensors.getJSONObject(idx);
                double x = jsonObject.getDouble("X");
                double y = jsonObject.getDouble("Y");
                double z = jsonObject.getDouble("Z");
                acc += Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2));
            } catch (JSONException e) {
            }
        }

        double avg = acc / length;
        return avg;
    }

    private void checkIfCorrectiveActionNeedsToBeTaken() {
        if (mstCentralManagerDebugListener != null)
            mstCentralManagerDebugListener.onMessageSentWithNoResponseCountUpdated(numMessageSentWithNoResponseCounter);
        System.out.println("Request Connection Check: Unanswered requests = " + numMessageSentWithNoResponseCounter
                + " Last Health Check pass: " + (System.currentTimeMillis() - lastHealthCheckPass) / 1000.0
                + " isSendingHC = " + (isSendingHealthCheck ? "true" : "false"));

        // Too many unanswered requests and no recent health check pass: start a health check
        if (numMessageSentWithNoResponseCounter > 0 && numMessageSentWithNoResponseCounter > HEALTH_CHECK_THRESHOLD
                && (lastHealthCheckPass == 0.0
                || (System.currentTimeMillis() - lastHealthCheckPass) / 1000.0 > HEALTH_CHECK_THRESHOLD)) {
            System.out.println("Socket: numMessageSentWithNoResponseCounter > " + HEALTH_CHECK_THRESHOLD);
            // While a check is in progress, further calls do not send another burst of pings.
            if (!isSendingHealthCheck) {
                isSendingHealthCheck = true;
                // Setting the counter to 500 (a multiple of 100) makes sure sendHealthCheckPings
                // actually sends on this call.
                healthCheckCounter = 500;
                System.out.println("Socket: RESETTTING!!! Resetting health check counter. Unanswered: "
                        + numMessageSentWithNoResponseCounter);
                // The flag is cleared before the pings go out, so only a response that arrives
                // after this send can mark the check as answered.
                didReceiveHealthCheckPingResponse = false;
                sendHealthCheckPings();
                waitForSometimeForHealthResponse();
            }
        } else if (numMessageSentWithNoResponseCounter <= DEAD_RECKONING_THRESHOLD
                && numMessageSentWithNoResponseCounter > 1) {
            // A few unanswered requests: report the last known location
            if (DEBUG)
                MistLog.d(tag, "Sending the last known location");
            // A point with x or y exactly 0.0 counts as having no fix and is not reported.
            // relativeLocation is dereferenced here before mstMap is tested.
            if (!isDeadReckoning && isLastKnownLocationResponsePossible && relativeLocation.x != 0.0
                    && relativeLocation.y != 0.0 && mstMap != null) {
                MSTMap[] maps = {mstMap};
                if (DEBUG)
                    MistLog.d(tag, "DEBUG:Last known x = " + relativeLocation.x + ", y = " + relativeLocation.y
                            + ". motion = " + (relativeLocation.hasMotion ? "true" : "false"));
                // This changes the shared point in place, so callers of getCurrentRelativeLocation
                // also see the LastKnown type. Latency grows by 1000 each time the point is
                // re-reported this way.
                relativeLocation.mstPointType = MSTPointType.LastKnown;
                relativeLocation.latency += 1000.0;
                Date date = new Date();
                if (mstCentralManagerListener != null) {
                    mstCentralManagerListener.onRelativeLocationUpdated(relativeLocation, maps, date);
                    // The elapsed time is cut to whole seconds by long division before the
                    // comparison with 2.2, so any gap under 3000 ms passes. For example, 2999 ms
                    // becomes 2.
                    if ((System.currentTimeMillis() - timeOfLastEpResponse) / 1000L < 2.2
                            && mstCentralManagerDebugListener != null) {
                        mstCentralManagerListener.onRelativeLocationUpdated(relativeLocation, new MSTMap[]{mstMap}, new Date());
                    }
                    mstCentralManagerListener.onLocationUpdated(location, maps, SourceType.LASTKNOWN, date);
                }
                if (mstCentralManagerIndoorOnlyListener != null)
                    mstCentralManagerIndoorOnlyListener.onRelativeLocationUpdated(relativeLocation, maps, date);
            }
        }
    }

    private void reportInvalidLocationResponse() {
        if (shouldSendLocationResponseAlways && shouldSwitchToOSLocation) {
            // The OS fallback needs both public flags set and more than OS_LOCATION_THRESHOLD + 2
            // unanswered requests, which is 11 or more with the default of 8.
            if (numMessageSentWithNoResponseCounter > OS_LOCATION_THRESHOLD + 2) {
                if (mstCentralManagerListener != null) {
                    mstCentralManagerListener.onMistErrorReceived("No response from Mist. Switching to OS Location", new Date());

                    // The OS location is passed with null maps. The indoor-only listener receives
                    // only the error and no location.
                    mstCentralManagerListener.onLocationUpdated(getCurrentOSLocation(), null, SourceType.OS, new Date());

                }
                if (mstCentralManagerIndoorOnlyListener != null)
                    mstCentralManagerIndoorOnlyListener.onMistErrorReceived("No response from Mist. Switching to OS Location", new Date());
            }
        }

    }

    private void sendHealthCheckPings() {
        // Pings go out only when healthCheckCounter is a multiple of 100. Each burst sends three
        // rounds of ping, time request and client information.
        if (healthCheckCounter % 100 == 0) {
            for (int i = 0; i < 3; i++) {
                webSocketManagerProducer.sendHealthCheckPing();
                webSocketManagerProducer.sendTimeRequest();
                getClientInformation();
            }
        }
    }

    private synchronized void waitForSometimeForHealthResponse() {
        if (INFO)
            MistLog.i(tag, "Sent health check ping, waiting");
        if (mstCentralManagerListener != null) {
            mstCentralManagerListener.receivedLogMessageForCode("Sent health check ping, waiting", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeHealthCheck);
        }
        if (mstCentralManagerIndoorOnlyListener != null) {
            mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Sent health check ping, waiting", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeHealthCheck);
        }
        // The pong-wait runnable runs on healthHandler's thread. If no handler is set, nothing is
        // scheduled to wait for the response.
        if (healthHandler != null) {
            healthHandler.post(waitForHealthPong);
        }
    }

    public void sendAppModifiedLocation(LatLng modifiedLocation) {
        try {
            // The lock is held for the whole build-and-send and is released in finally, including
            // on the NPE path.
            lock.lock();

            // The location is stored even when it cannot be sent because the connection is down or
            // there is no map id.
            appModifiedLocationLatLong = modifiedLocation;

            JSONObject basicLogInfo = basicDeviceInfo();
            if (isConnected && mstMap != null && mstMap.mapId != null && appModifiedLocationLatLong != null) {
                try {
                    JSONObject logInfo = basicInformation(basicLogInfo, false);

                    // The on-demand topic is the client topic with "mobile-client" replaced by
                    // "ondemand-location-zone".
                    logInfo.put("Topic", topic.replace("mobile-client", "ondemand-location-zone"));
                    logInfo.put("Type", "BLE");
                    logInfo.put("MapName", mstMap.mapId);

                    logInfo.put("Latitude", modifiedLocation.latitude);
                    logInfo.put("Longitude", modifiedLocation.longitude);

                    JSONObject estimateObject = new JSONObject();

                    // X and Y are computed from the mapOrigin field, not from mstMap.mapOrigin,
                    // which getMapOrigin returns.
                    estimateObject.put("X", getXWithMapOrigin(mapOrigin, modifiedLocation));
                    estimateObject.put("Y", getYWithMapOrigin(mapOrigin, modifiedLocation));
                    logInfo.put("Estimate", estimateObject);

                    JSONObject latLong = new JSONObject();
                    latLong.put("Lat", modifiedLocation.latitude);
                    latLong.put("Long", modifiedLocation.longitude);
                    logInfo.put("EstimateLatLong", latLong);

                    if (mstCentralManagerListener != null) {
                        mstCentralManagerListener.receivedLogMessageForCode("Begin sending app modified location", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
                    }
                    if (mstCentralManagerIndoorOnlyListener != null)
                        mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Begin sending app modified location", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);


                    // The same payload is sent either compressed into bytes or as JSON, depending
                    // on shouldCompressData.
                    if (shouldCompressData) {
                    byte[] compressedMessage = MistCompression.getCompressedStream(logInfo);
                        webSocketManagerProducer.sendAppModifiedLocation(compressedMessage);

                    } else {
                        webSocketManagerProducer.sendAppModifiedLocation(logInfo);

                    }
                } catch (JSONException e) {
                    if (ERROR)
                        MistLog.e(tag, "JSON Extraction error while sending location request. " + e.getMessage());
                }
            } else {
                if (DEBUG) {
                    if (!isConnected)
                        MistLog.d(tag, "Connection is down");
                    else
                        MistLog.d(tag, "MSTMap is null or MSTMap object has a null id");

                }
            }
        } catch (NullPointerException e) {
            if (ERROR) {
                MistLog.e(tag, "NPE in sendAppModifiedLocationLatLong when modifiedLocation = " + modifiedLocation + " and appModifiedLocationLatLong = " + appModifiedLocationLatLong);
            }
        } finally {
            lock.unlock();
        }


    }

    public void sendAppModifiedLocationXY(double x, double y) {
        JSONObject basicLogInfo = basicDeviceInfo();
        // The coordinates and the flag are recorded before the connection check, so they are kept
        // even when nothing is sent.
        appModifiedLocationX = x;
        appModifiedLocationY = y;
        didAppModifiedLocationXY = true;

        if (isConnected && mstMap != null && mstMap.mapId != null) {
            try {
                JSONObject logInfo = basicInformation(basicLogInfo, false);

                logInfo.put("Topic", topic.replace("mobile-client", "ondemand-location-zone"));
                logInfo.put("Type", "BLE");
                logInfo.put("MapName", mstMap.mapId);

                JSONObject estimateObject = new JSONObject();

                estimateObject.put("X", appModifiedLocationX);
                estimateObject.put("Y", appModifiedLocationY);
                logInfo.put("Estimate", estimateObject);

                if (mstCentralManagerListener != null) {
                    mstCentralManagerListener.receivedLogMessageForCode("Begin sending app modified location", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
                }
                if (mstCentralManagerIndoorOnlyListener != null)
                    mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Begin sending app modified location", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);


                if (shouldCompressData) {
                byte[] compressedMessage = MistCompression.getCompressedStream(logInfo);
                    webSocketManagerProducer.sendAppModifiedLocation(compressedMessage);

                } else {
                    webSocketManagerProducer.sendAppModifiedLocation(logInfo);

                }
            } catch (JSONException e) {
                if (ERROR)
                    MistLog.e(tag, "JSON Extraction error while sending location request. " + e.getMessage());
            }
        } else {
            if(DEBUG) {
                if(!isConnected)
                    MistLog.d(tag,"Connection is down");
                else
                MistLog.d(tag,"MSTMap is null or MSTMap object has a null id");

            }
        }
    }
}
