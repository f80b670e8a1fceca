package com.dranotia.android;

import android.app.Application;
import android.location.Location;
import android.os.Environment;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLoggingLevelListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSTCentralManager implements MistWebSocketListener, MistRestApiQueryResponseListener, MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistLoggingLevelListener, MistVirtualBeaconListener {
    protected static String tag;
    /**
     * Static switches that gate each log level for every instance.
     */
    public static boolean ERROR;
    public static boolean WARN;
    public static boolean INFO, DEBUG, VERBOSE;

    private ArrayList<Double> xPrevious ;
    private ArrayList<Double> yPrevious ;
    private boolean isSmoothingOn = false;
    private boolean isLastKnownLocationResponsePossible =false;
    private boolean enableDebugLogging = false;
    private boolean canShowMarker;
    private boolean isDRUnitTestModeEnabled;


    /**
     * Guards the sensor sample buffers that the get* methods swap out.
     */
    private final Lock lock;
    private int noResponseIdleTimeCounter;
    private JSONArray updatedAltitude, updatedGyroscope, updatedUncalibratedGyroscope, updatedGravity,
            updatedGeomagneticRotationVector, updatedRotationVector, updatedGameRotationVector;
    private boolean didReceiveLocationResponse;
    private MSTCentralManagerListener mstCentralManagerListener;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
    private MistRestApiManager mistRestApiManager;
    protected String responseString;
    private MistLocationManager mistLocationManager;
    private long totalResponses;
    private String receivedMessage;
    private LatLng location;
    private double lastX, lastY;
    private long timeOfLastEpResponse;
    private long responseLatency;
    private int numMessageSentWithNoResponseCounter;
    private MSTMap mstMap;
    private MSTPoint relativeLocation;
    private double backendLatency;
    private double pressure;
    public boolean shouldSendPressure;
    MistLoggingMetricsHub mistLoggingMetricsHub;
    private Application application;


    // Puts the buffered gravity samples into the given object and starts a new buffer.
    private void getGravity(JSONObject orientation) throws JSONException {
        try {
            lock.lock();
            // Each call hands over the buffered samples and starts a new buffer, so a sample is
            // sent at most once. A null buffer still yields an empty array, so the key is always
            // present.
            JSONArray gravity = updatedGravity;
            updatedGravity = new JSONArray();
            if (gravity != null) {
                orientation.put("Gravity", gravity);
            }
            else {
                orientation.put("Gravity", new JSONArray());
            }
        } finally {
            lock.unlock();
        }
    }

    // Puts the buffered game rotation vector samples into the given object and starts a new buffer.
    private void getGameRotationVector(JSONObject orientation) throws JSONException {
        try {
            lock.lock();
            JSONArray gameRotationVector = updatedGameRotationVector;
            updatedGameRotationVector = new JSONArray();
            if (gameRotationVector != null) {
                orientation.put("Quaternion", gameRotationVector);
            }
            else {
                orientation.put("Quaternion", new JSONArray());
            }
        } finally {
            lock.unlock();
        }
    }

    // Puts the buffered gyroscope samples into the given object and starts new gyroscope buffers.
    private void getGyroscope(JSONObject orientation) throws JSONException {
        try {
            lock.lock();
            JSONArray gyroscope = updatedGyroscope;
            updatedGyroscope = new JSONArray();
            if (gyroscope != null) {
                orientation.put("Gyroscope", gyroscope);
            }
            else {
                orientation.put("Gyroscope", new JSONArray());
            }
            // Uncalibrated gyroscope samples are cleared here but never sent.
            updatedUncalibratedGyroscope = new JSONArray();
        } finally {
            lock.unlock();
        }
    }

    // Averages the buffered pressure samples, notifies the listeners and puts the result into the given object.
    private void getAltitudeInformation(JSONObject altitude) throws JSONException {
        JSONArray localUpdatedAltitude;
        try {
            lock.lock();
            // The lock is held only while the buffer is swapped. The averaging runs on the
            // detached copy.
            localUpdatedAltitude = updatedAltitude;
            updatedAltitude = new JSONArray();
        } finally {
            lock.unlock();
        }
        // An empty but non-null buffer leaves pressure at 0, and listeners are still told 0.
        // Example: samples 1000.0 and 1002.0 average to 1001.0.
        pressure = 0;
        if (localUpdatedAltitude != null) {
            double for_altitude = 0;
            for (int i=0; i<localUpdatedAltitude.length(); i++) {
                for_altitude = for_altitude + localUpdatedAltitude.getDouble(i);
            }
            if (localUpdatedAltitude.length() > 0) {
                pressure = for_altitude / localUpdatedAltitude.length();
            }

            if (mstCentralManagerListener != null) {
                mstCentralManagerListener.onPressureUpdated(pressure, new Date());
            }

            if (mstCentralManagerIndoorOnlyListener != null) {
                mstCentralManagerIndoorOnlyListener.onPressureUpdated(pressure, new Date());
            }
        }

        // Listeners always receive the real average. Only the sent "MilliBars" value is zeroed
        // when pressure sending is off.
        if (!shouldSendPressure) {
            pressure = 0;
        }
        altitude.put("MilliBars", pressure);
    }

    // Discards the buffered geomagnetic rotation vector samples.
    private void getGeomagneticRotationVector() throws JSONException {
        try {
            lock.lock();
            updatedGeomagneticRotationVector = new JSONArray();
        } finally {
            lock.unlock();
        }
    }

    // Discards the buffered rotation vector samples.
    private void getRotationVector() throws JSONException {
        try {
            lock.lock();
            updatedRotationVector = new JSONArray();
        } finally {
            lock.unlock();
        }
    }


    private double convertedLatitude(double y) {
        if (getMapOrigin() != null) {
            // y is metres south of the origin: dividing by 6378137 gives radians, and 180/π turns
            // that into degrees. Example: y = 637.8137 and origin latitude 10 gives 10 - 0.0057296
            // = 9.99427 after rounding to five decimals.
            return ((double)Math.round(100000d * (getMapOrigin().latitude - (y / 6378137d) * (180d / Math.PI)))) / 100000d;
        }
        else {
            // Zero is the "no map origin" marker that the caller tests for.
            return 0;
        }
    }

    private double convertedLongitude(double x) {
        if (getMapOrigin() != null) {
            return ((double)Math.round(100000d * (getMapOrigin().longitude + (x / 6378137d) * (180d / Math.PI) / Math.cos(getMapOrigin().latitude)))) / 100000d;
        }
        else {
            return 0;
        }
    }

    private double getXWithMapOrigin(LatLng mapOrigin, LatLng mapLocation) {
        if (mapOrigin != null) {
            // Math.round yields whole metres.
            return Math.round((mapLocation.longitude - mapOrigin.longitude) * Math.cos(mapOrigin.latitude) * 6378137 / (180 / Math.PI));
        } else {
            return 0;
        }
    }

    private double getYWithMapOrigin(LatLng mapOrigin, LatLng mapLocation) {
        if (mapOrigin != null) {
            // Inverse of convertedLatitude, rounded to whole metres. Example: origin latitude 10
            // and location 9.99427 give about 637 m.
            return Math.round(6378137 * (mapOrigin.latitude - mapLocation.latitude) / (180 / Math.PI));
        }
        else {
            return 0;
        }
    }

    private void receiveLocationData(String message) {
        receivedMessage = message;
        // A response arrived: reset the no-response counters.
        if (message != null) {
            if (VERBOSE) {
                MistLog.v(tag, String.format(Locale.US, "Received location response: %s",receivedMessage));
            }
            numMessageSentWithNoResponseCounter = 0;
            isLastKnownLocationResponsePossible = true;
            if (VERBOSE) {
                MistLog.v(tag, String.format(Locale.US, "Received %s as location response", receivedMessage));
            }
            canShowMarker =true;
            noResponseIdleTimeCounter = 0;

            // Values parsed before a JSON error are kept.
            double x = 0;
            double y = 0;
            double angle = 0;
            boolean hasMotion = false;
            boolean isAngleSet = false;
            String id = null;
            String timestamp = null;
            String mapName = null;

            // LocationEngine response found
            try {
                JSONObject jsonObject = new JSONObject(receivedMessage);
                if (!isDRUnitTestModeEnabled) {
                    // Every parseable response is stored before its keys are checked, except in
                    // unit test mode.
                    LocalCloud.getInstance().storeEpResponse(jsonObject, responseLatency);
                }

                // Only a response holding all four keys fills x and y. Any other parseable reply
                // still flows on with x = y = 0 and is counted and sent to listeners.
                if (jsonObject.has("ReplyPath") && jsonObject.has("XFloat") && jsonObject.has("YFloat") && jsonObject.has("MapName")) {
                    providePleAndInterceptForDebug(jsonObject);

                    if (DEBUG) {
                        MistLog.d(tag, String.format(Locale.US, "Converted location response to JSON as %s", jsonObject.toString()));
                    }

                    jsonObject.getString("ReplyPath");
                    if (jsonObject.has("UniqueID")) {
                        id = jsonObject.getString("UniqueID");
                    }

                    if (jsonObject.has("Timestamp")) {
                        timestamp = jsonObject.getString("Timestamp");
                    }

                    x = jsonObject.getDouble("XFloat");
                    y = jsonObject.getDouble("YFloat");
                    mapName = jsonObject.getString("MapName");
                    if (jsonObject.has("AngleSet") && jsonObject.has("Angle")) {
                        isAngleSet = jsonObject.getBoolean("AngleSet");
                        angle = jsonObject.getDouble("Angle");
                    }
                    timeLastResponseReceived();

                    if (jsonObject.has("SpeedSet") && jsonObject.has("Speed")) {
                        jsonObject.getBoolean("SpeedSet");
                        jsonObject.getDouble("Speed");
                    }
                    // Moves a negative heading into 0..360, so -90 becomes 270. Only one 360 is
                    // added, so values at or below -360 stay negative.
                    angle += (angle < 0) ? 360 : 0;

                    if (VERBOSE) {
                        MistLog.v(tag, String.format(Locale.US, "Location response: id %s, timestamp %s, x %f, y %f map %s", id, timestamp, x, y, mapName));
                    }

                    lastX = x;
                    lastY = y;
                    // The Motion, Radius and Probability reads act as checks: a missing key throws
                    // JSONException and jumps to the catch, but x, y, angle and lastX/lastY are
                    // already assigned by then.
                    hasMotion = jsonObject.getBoolean("Motion");
                    jsonObject.getInt("Radius");
                    jsonObject.getInt("Probability");
                    jsonObject.getBoolean("Motion");
                    if (jsonObject.has("InfoFromTerminator")) {
                        JSONObject infoFromTerminator = jsonObject.getJSONObject("InfoFromTerminator");
                        if (infoFromTerminator.has("Latency_ms")) {
                            backendLatency = infoFromTerminator.getDouble("Latency_ms");
                        }
                    }
                    if (DEBUG) {
                        MistLog.d(tag, "receiveLocationData: " + jsonObject.toString());
                    }
                }
            } catch (final JSONException exception) {
                if (ERROR) {
                    MistLog.e(tag, "JSON Extraction error while parsing location response. " + exception.getMessage());
                }
                mistLoggingMetricsHub.reportLogMessage("Issue parsing the location response: " + receivedMessage, MistOriginator.CENTRAL_MANAGER, MistLogType.ISSUE_PARSING_JSON);
                mistLoggingMetricsHub.increaseMetrics(MistOriginator.CENTRAL_MANAGER, MistLogType.ISSUE_PARSING_JSON);

            }
            // Cleared for every non-null message, including ones that failed to parse.
            didReceiveLocationResponse = false;


            //Smoothing
            if(isSmoothingOn==false){
                if (xPrevious != null) {
                        xPrevious = null;
                }
                if(yPrevious!=null){
                    yPrevious = null;
                }
                if(DEBUG){
                    MistLog.d(tag, "Smoothing Off");
                }
                responseString = "X " + x + " Y " + y;
            }
            else {
                if (DEBUG) {
                    MistLog.d(tag,"Smoothing On");
                }
               x = averageX(x);
               y = averageY(y);
                // Rounding to two decimals applies only to the string. The location and relative
                // point use the unrounded averages.
                responseString = "X " + (Math.round(x * 100) / 100.0) + " Y " + (Math.round(y * 100) / 100.0);
                if (DEBUG) {
                    MistLog.d(tag,"Response " + responseString);
                }
            }

            ArrayList<MSTMap> arrListMaps = new ArrayList<MSTMap>();
            if (mstMap != null) {
                arrListMaps.add(mstMap);
            }
            // With no current map, listeners get null rather than an empty array.
            MSTMap[] maps = null;
            if (arrListMaps.size() > 0) {
                int mapsArrLength = arrListMaps.size();
                maps = new MSTMap[mapsArrLength];
                maps = arrListMaps.toArray(maps);
            }
            String locationLabel = null;
            Date now = new Date();
            totalResponses ++;

            // Convert the relative x/y to latitude/longitude around the map origin
            double latitude = convertedLatitude(y);
            double longitude = convertedLongitude(x);
            if (VERBOSE) {
                MistLog.d(tag, String.format(Locale.US, "Converted latitude=%f, longitude=%f", latitude, longitude));
            }
            // A zero coordinate counts as "no origin", so a point exactly on the equator or prime
            // meridian is also reported as a null location.
            if (latitude == 0 || longitude == 0) {
                if(WARN) {
                    MistLog.w(tag, "MSTCentralManager: setting the lat long to null");
                }
                location = null;
            } else {
                MistLog.i(tag,"MSTCentralManager: setting the lat long");
                location = new LatLng(latitude,longitude);
            }
            if (location == null) {
                locationLabel = "onLocationUpdated: location = NULL";
            } else {
                locationLabel = "onLocationUpdated: lat = " + location.latitude + ", lng = " + location.longitude;
            }
            if (INFO) {
                MistLog.i(tag, "Receiving location with map");
            }
            if (INFO) {
                MistLog.i(tag, locationLabel);
            }

            SourceType sourceType = SourceType.MIST;

            // A latency above 1000 marks the fix as laggy, and 0 marks the lag as unknown.
            if (responseLatency > 1000)
            {
                sourceType = SourceType.MISTLAGGY;
            }
            else if (responseLatency == 0)
            {
                sourceType = SourceType.MISTUNKNOWNLAG;
            }

            //---------------------------------
            // notify listeners
            if (mstCentralManagerListener != null) {
                mstCentralManagerListener.receivedLogMessageForCode("Receiving location with map", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeReceivedLE);
                mstCentralManagerListener.receivedVerboseLogMessage("Receiving location with map");
                mstCentralManagerListener.onLocationUpdated(location, maps, sourceType, now);
            }

            if (mstCentralManagerIndoorOnlyListener != null) {
                mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Receiving location with map", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeReceivedLE);
                mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage("Receiving location with map");
            }
            // Built from the smoothed x and y when smoothing is on.
            relativeLocation = new MSTPoint(x,y,hasMotion,MSTPointType.Cloud,responseLatency, angle, isAngleSet);



            String bluedotString = "BLUEDOT: Using LE (x=" + x + ", y=" + y + ", hasMotion=" + (hasMotion ? "1" : "0") + ", latency=" + responseLatency +", Type=0)";
            // Printed to standard output whatever the log level.
            System.out.println(bluedotString);
            if (VERBOSE) {
                MistLog.v(tag, bluedotString);
            }

                    if (location != null) {
                        if (VERBOSE) {
                            MistLog.v(tag, "Location: " + timestamp + " Lat = " + location.latitude + "; Long = " + location.longitude);
                        }
                        else if (VERBOSE){
                            MistLog.v(tag, "Relative Location:" + timestamp + " X = " + relativeLocation.x + " Y = " + relativeLocation.y);
                        }
                    }

        }
        else {
            // A null message means no cloud fix: the OS location is passed to the main listener
            // instead, and nothing is sent when that is also null. The indoor-only listener is not
            // notified on this path.
            canShowMarker = false;
            noResponseIdleTimeCounter ++;
            //---------------------------------
            //  our location engine has no location

            mistLoggingMetricsHub.reportLogMessage("No location response received from cloud. Switching to OS location", MistOriginator.CENTRAL_MANAGER, MistLogType.NO_MIST_LOCATION);

            Location location = mistLocationManager.getCurrentLocation();
            Date now = new Date();
            if (location != null && INFO) {
                MistLog.i(tag, "onLocationUpdated: lat = " + location.getLatitude() + ", lng = " + location.getLongitude());
            }
            if (mstCentralManagerListener != null && location != null) {
                mstCentralManagerListener.onLocationUpdated(new LatLng(location.getLatitude(), location.getLongitude()),null, SourceType.OS,now);
            }
            // Send health check pings after 8 rounds without a response
            if(noResponseIdleTimeCounter==8 ) {
                sendHealthCheckPings();
                noResponseIdleTimeCounter=0;
            }
        }
    }

    // This method is used for testing purposes
    private JSONArray getDummyDeviceInfo() throws JSONException {

        return new JSONArray("[{\"UUID\":\"b425e4f2-ad72-11e6-8a23-0242ac110004\",\"Major\":1,\"Minor\":[2528,2529,2530,2531,2532,2533,2534,2535],\"Orientation\":90,\"X\":14.3784,\"Y\":13.9477, \"Mac\" : \"5c5b350e12ed\", \"MapId\" : \"85fbba9e-4e12-11e6-9188-0242ac110007\"}]");
    }

    private void timeLastResponseReceived() {
        timeOfLastEpResponse = System.currentTimeMillis();
    }

    // Moving average over the last five x values
    private double averageX(double newX)
    {
        // Until five values exist the average covers fewer of them, so the first call returns newX
        // itself. Example: window 1,2,3,4,5 plus 10 drops the 1 and returns (2+3+4+5+10)/5 = 4.8.
        if (xPrevious==null) {
            xPrevious = new ArrayList<>();
        }
        if (xPrevious.size()<5) {
            xPrevious.add(newX);
        }
        else if (xPrevious.size()==5) {
            xPrevious.remove(0);
            xPrevious.add(newX);
        }
        double sumX = 0;
        for (int i = 0; i<xPrevious.size(); i++) {
            sumX = sumX + xPrevious.get(i);
        }
        return sumX / xPrevious.size();
    }
    // Moving average over the last five y values
    private double averageY(double newY)
    {
        // Same five-value window as averageX, kept separately for y.
        if (yPrevious==null) {
            yPrevious = new ArrayList<>();
        }
        if (yPrevious.size()<5) {
            yPrevious.add(newY);
        }
        else if (yPrevious.size()==5) {
            yPrevious.remove(0);
            yPrevious.add(newY);
        }
        double sumX = 0;
        for (int i = 0; i<yPrevious.size(); i++) {
            sumX = sumX + yPrevious.get(i);
        }
        return sumX / yPrevious.size();
    }

    public void enableRemoteLogging(String remoteLogPath) {
        // Requires application to be set, otherwise this throws NullPointerException.
        MistLog.enableRemoteLogging(application.getApplicationContext(), remoteLogPath);
    }

    public void disableRemoteLogging() {
        MistLog.disableRemoteLogging();
    }

    public void enableDebugLogging() {
        this.enableDebugLogging = true;
    }

    public void disableDebugLogging() {
        this.enableDebugLogging = false;
        // Removes the log file on external storage that errorLogging writes.
        File file = new File(Environment.getExternalStorageDirectory() + "/logfile.log");

        if (file.exists()) {
            file.delete();
        }
    }

    protected void errorLogging() {
        try {
            // Recreates an empty log file, then starts logcat writing into it.
            File file = new File(Environment.getExternalStorageDirectory() + "/logfile.log");
            if (file.exists()) {
                file.delete();
            }

            file.createNewFile();

            String cmd = "logcat -f " + file.getAbsolutePath();
            // The log process is started and left running on its own.
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            if (ERROR) {
                MistLog.e(tag, "IOException in error logging. " + e.getMessage());
            }
        }
    }

    public void saveClientInformation(String clientInformation) {
        mistRestApiManager.saveClientInformation(clientInformation);
    }

    public void getClientInformation() {
        mistRestApiManager.sendClientInformationQuery();
    }
}
