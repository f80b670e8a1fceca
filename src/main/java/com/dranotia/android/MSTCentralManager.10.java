package com.dranotia.android;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLoggingLevelListener;
import com.dranotia.android.model.AppModeParams;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central manager class. Handles logging level changes, beacon and location callbacks,
 * background scheduling, and the sensor data buffers that are collected into JSON arrays.
 */
public class MSTCentralManager implements MistWebSocketListener, MistRestApiQueryResponseListener, MistBeaconManagerListener,
                                        MistCommonManagerListener, MistSensorManagerListener, MistLoggingLevelListener, MistVirtualBeaconListener {


    private static final String TAG;


    // Log Level shared between all modules
    private static int logLevel;
    private static int userLogLevel;
    // Indicating what logs to display
    public static boolean ERROR = false;
    /**
     * All flags start false, so no gated logging happens until a level is received.
     */
    public static boolean WARN = false;
    public static boolean INFO = false;
    public static boolean DEBUG = false;
    public static boolean VERBOSE = false;

    // Tag for identifying the logs
    protected static String tag;

    // The site ids
    private String[] siteIdArray;

    // Contains the beacon information for the site
    private String[] beaconArray;

    // The current GPS location
    private LatLng location;

    // To check for internet connectivity.
    private volatile boolean isInternetConnection;

    // To check for Websocket connectivity.
    private volatile boolean isConnected;

    // Host Address for the Websocket connectivity.
    private String hostUri;

    // Topic for the Websocket connectivity.
    private String topic;

    // The last latency found on the socket
    private long responseLatency;

    // The last sequence number received from server for PUBLISH response
    private long responseSeqNum;

    // The last websocket counter received from server for PUBLISH response
    private long responseWebsocketCounter;

    // Gives the current number of requests that are waiting for response from the remote server
    private long unansweredRequests;

    // Gives the number of requests that have timed out
    private long timedOutRequests;

    // Used to make shared resources thread safe
    private final Lock lock;

    // Mist Location Manager
    private MistLocationManager mistLocationManager;

    // Mist Sensor Manager
    private MistSensorManager mistSensorManager;

    // Mist Beacon Manager
    private MistBeaconManager mistBeaconManager;

    // Heading
    private JSONArray updatedHeading;

    // Altitude
    private JSONArray updatedAltitude;

    // Sensor readings
    private JSONArray updatedGyroscope;
    private JSONArray updatedRawAcceleration;
    private JSONArray updatedGravity;
    private JSONArray updatedMagneticField;
    private JSONArray updatedUncalibratedGyroscope;
    private JSONArray updatedGeomagneticRotationVector;
    private JSONArray updatedRotationVector;
    private JSONArray updatedGameRotationVector;

    private boolean shouldUpdateAppAboutHeadingAccuracy;

    private boolean isAppStarted;
    private int sensorScanningRate;

    private Application application;
    private String mistUUID;

    private ScheduledExecutorService backgroundScheduledExecutorService;
    private ScheduledFuture backgroundScheduledFuture;
    private Runnable backgroundRunnableTask;
    private AppMode appMode;
    private BackgroundState backgroundState;
    private double sendDurationInBackgroundInMins;
    private double restDurationInBackgroundInMins;

    private boolean shouldWorkInBackground; // To know whether the SDK should work in background or not
    private boolean shouldStopAndDisconnect; // Indicates whether the SDK should stop and disconnect from websocket
    private int backgroundSendCounter; // Indicates the number of times we have sent the sensor publish data in background
    private long sendStart; // Indicates when we start sending the data in background
    private boolean didJustMoveBackToForeground; // check to know if we were just moved back from background to foreground


    private MSTCentralManagerListener mstCentralManagerListener;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;



    //region MistLoggingLevelListener
    @Override
    public void onLoggingLevelChanged(int logLevel, boolean isUserSet) {
        if(!isUserSet) {
            // logLevel and the flags are static, so this change applies to every instance.
            MSTCentralManager.logLevel = logLevel;
            MistLog.v(tag, String.format(Locale.US, "Setting the log level to be %d", logLevel));
            updateDebug();
            enableRemoteLogging(mistUUID);
        }
        else {
            // The user-set branch leaves logLevel and the ERROR to VERBOSE flags as they were;
            // only the remote logging call below has an effect.
            MSTCentralManager.userLogLevel = MSTCentralManager.userLogLevel; // in case logLevel is given by user, ignore it
            disableRemoteLogging(); // disable remote logging in case level is set by user.
        }
    }

    private void updateDebug() {
        // Each flag enables its level and all lower ones. For example, logLevel 3 turns on ERROR,
        // WARN and INFO, and leaves DEBUG and VERBOSE off. A level of 0 or below turns all of them
        // off.
        ERROR = logLevel > 0;
        WARN = logLevel > 1;
        INFO = logLevel > 2;
        DEBUG = logLevel > 3;
        VERBOSE = logLevel > 4;
    }
    //endregion

    //region Indoor Only
    @Override
    public void onBeaconDetected(MSTBeacon[] beaconArray, String eventType, Date dateUpdate) {
        if(VERBOSE)
            MistLog.v(tag, "onBeaconDetected: beaconArray = " + beaconArray.toString() + ", region = " + eventType + ", dateUpdate = " + dateUpdate);
        // Both listeners may be set, in which case each receives the same event.
        if(mstCentralManagerListener != null) {
            mstCentralManagerListener.onBeaconDetected(beaconArray, eventType, dateUpdate);
        }
        if(mstCentralManagerIndoorOnlyListener != null) {
            mstCentralManagerIndoorOnlyListener.onBeaconDetected(beaconArray, eventType, dateUpdate);
        }
    }
    //endregion

    //region OS Specific
    public LatLng getCurrentOSLocation() {
        LatLng latLng = null;
        Location location = mistLocationManager.getCurrentLocation();
        // Returns null when the location manager has no current fix.
        if(location != null) {
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
        }
        return latLng;
    }
    //endregion

    //region Background

    /**
     * Background settings for battery. Deprecated, please use {@link #setAppMode(AppModeParams)}
     *
     * @param shouldWorkInBackground boolean value for keeping SDK in background
     * @param sendDurationInBackgroundInMins If the sdk is running in background, then how much time of every cycle the sdk should be up and sending data
     * @param restDurationInBackgroundInMins If the sdk is running in background, then how much time of every cycle the sdk should rest i.e. not send data
     */
    @Deprecated
    public void setBackgroundParams(boolean shouldWorkInBackground, double sendDurationInBackgroundInMins, double restDurationInBackgroundInMins) {

        this.shouldWorkInBackground = shouldWorkInBackground;
        if(shouldWorkInBackground) {
            // Zero or negative durations fall back to 1 minute sending and 10 minutes resting.
            // When shouldWorkInBackground is false, both durations keep their previous values.
            this.sendDurationInBackgroundInMins = sendDurationInBackgroundInMins > 0 ? sendDurationInBackgroundInMins : 1.0;
            this.restDurationInBackgroundInMins = restDurationInBackgroundInMins > 0 ? restDurationInBackgroundInMins : 10.0;
        }
    }

    /**
     * Sets the sensor scan duration and restarts the sensor manager.
     */
    public void setSensorScanningRate(int sensorScanningRate) {
        // The rate is stored even when no sensor manager exists yet. An existing manager is
        // restarted so the new duration takes effect.
        this.sensorScanningRate = sensorScanningRate;
        if(this.mistSensorManager != null) {
            this.mistSensorManager.setScanDuration(sensorScanningRate);
            this.mistSensorManager.restart();
        }
    }

    public void setAppMode(AppModeParams appModeParams) {
        setBatteryUsage(appModeParams.getBatteryUsage());
        this.shouldWorkInBackground = appModeParams.isShouldWorkInBackground();
        // Unlike setBackgroundParams, a zero or negative duration here is stored as 0.0 rather
        // than replaced by a default.
        this.sendDurationInBackgroundInMins = appModeParams.getSendDuration() > 0 ? appModeParams.getSendDuration() : 0.0;
        this.restDurationInBackgroundInMins = appModeParams.getRestDuration() > 0 ? appModeParams.getRestDuration() : 0.0;
        this.appMode = appModeParams.getAppMode();

        switch (appModeParams.getAppMode()) {
            case FOREGROUND:
                // This branch runs only after a BACKGROUND call has set
                // didJustMoveBackToForeground, and only while isAppStarted is false. The
                // background schedule is torn down before location updates are restored, and the
                // flag is cleared so a repeated FOREGROUND call does nothing.
                if(!isAppStarted && didJustMoveBackToForeground) {
                    stopBackground();
                    Log.d(TAG, "Terminate Location Updates -- Moving to foreground");
                    stopForBackground();
                    ressurectLocationUpdates();
                    didJustMoveBackToForeground = false;
                }
                break;
            case BACKGROUND:
                // Set on every background entry, whether or not background work is allowed, so the
                // next FOREGROUND call knows to restore normal operation.
                didJustMoveBackToForeground = true;
                if(appModeParams.isShouldWorkInBackground()) {
                    startBackground();
                }
                else {
                    System.out.println("Terminate Location Updates -- Moving to Background");
                    stopForBackground();
                }
                break;
        }
    }

    private void startBackground() {

        // Sending starts straight away only when both the websocket and the internet check report
        // connectivity. Otherwise the state becomes Transition and location updates are restored
        // first.
        if(isConnected && checkInternetConnection()) {
            backgroundState = BackgroundState.Sending;
            backgroundSendCounter = 0;
            sendStart = 0;
        }
        else {
            backgroundState = BackgroundState.Transition;
            ressurectLocationUpdates();
        }
        // A new pool is created on every call. The task runs once immediately, then every minute
        // at a fixed rate.
        backgroundScheduledExecutorService = Executors.newScheduledThreadPool(4);
        backgroundScheduledFuture = backgroundScheduledExecutorService.scheduleAtFixedRate(this.backgroundRunnableTask, 0, 1, TimeUnit.MINUTES);
    }

    private void stopBackground() {
        // All background bookkeeping returns to its initial values, so the next startBackground
        // begins a fresh cycle.
        shouldStopAndDisconnect = false;
        backgroundSendCounter = 0;
        sendStart = 0;
        backgroundState = BackgroundState.Unknown;
        // cancel(true) interrupts the task if it is running. shutdown then lets the pool's threads
        // exit. Both references are nulled, so a second call skips these steps.
        if(backgroundScheduledFuture != null) {
            backgroundScheduledFuture.cancel(true);
        }
        backgroundScheduledFuture = null;
        // release the pool's threads before dropping the executor
        if(backgroundScheduledExecutorService != null) {
            backgroundScheduledExecutorService.shutdown();
        }
        backgroundScheduledExecutorService = null;
    }

    //endregion

    //region MistWebSocketListener
    @Override
    public void didUpdateLatency(final long responseLatency, long responseSeqNum, long responseWebsocketCounter, String mssage) {
        this.responseLatency = responseLatency;
        this.responseWebsocketCounter = responseWebsocketCounter;
        this.responseSeqNum = responseSeqNum;
        // The latency fields are updated before the message is processed, so anything reading them
        // during processing sees this response's values.
        receiveLocationData(mssage);
        provideRequestInTimeInt(responseLatency);
    }

    @Override
    public void didUpdateOverallUnansweredRequestsCount(long unansweredRequests) {
        this.unansweredRequests = unansweredRequests;
        if(DEBUG)
            MistLog.d(tag, String.format(Locale.US, "%s Outstanding requests count: %d", (new Date()).toString(), unansweredRequests));
        // The listener receives its own Date, separate from the one in the log line.
        if(mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.onUnansweredCountUpdated(unansweredRequests, new Date());
        }
    }

    @Override
    public void didUpdateTimedOutRequests(long timedOutRequests) {
        this.timedOutRequests = timedOutRequests;
        if(DEBUG)
            MistLog.d(tag, String.format(Locale.US, "%s Timed out requests count: %d", (new Date()).toString(), timedOutRequests));
        if(mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.onTimedOutRequestCountUpdated(timedOutRequests, new Date());
        }
    }
    //endregion


    //region MistCommonManagerListener
    @Override
    public void didUpdateHeading(double trueHeading, int accuracy, float[] values) {
        shouldIntimateAppAboutHeadingAccuracy(accuracy);
        updateHeadingArray(trueHeading, accuracy, values);
    }

    public void getDisplayOrientation(JSONObject dataObject) throws JSONException {
        // rotation = 0 (Portrait mode)= Natural orientation of the device.
        // rotation = 1 (Landscape mode in which the top side of the phone screen is facing left) = Rotate natural orientation 90 degrees counter-clockwise.
        // rotation = 2 (Inverted Portrait) = Rotate natural orientation 180 degrees.
        // rotation = 3 (Landscape mode in which the top side of the phone screen is facing right) = Rotate natural orientation 90 degrees clockwise.

        WindowManager windowManager = (WindowManager) application.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        String orientation = "";
        // Values outside 0 to 3 leave the orientation as an empty string.
        switch (rotation){
            case 0:
                orientation = "ROTATION_0";
                break;
            case 1:
                orientation = "ROTATION_90";
                break;
            case 2:
                orientation = "ROTATION_180";
                break;
            case 3:
                orientation = "ROTATION_270";
                break;
        }
        dataObject.put("Orientation", orientation);

    }

    @Override
    public void didUpdateGyroscope(float[] gyroscopeValues, double timeStamp) {
        if(updatedGyroscope == null){
            updatedGyroscope = new JSONArray();
        }
        JSONObject gyroObject = new JSONObject();
        if((gyroscopeValues != null) && (gyroscopeValues.length == 3)){
            try{
                gyroObject.put("X", (double) gyroscopeValues[0]);
                gyroObject.put("Y", (double) gyroscopeValues[1]);
                gyroObject.put("Z", (double) gyroscopeValues[2]);
                // The timestamp is divided by 1000, so 1500.0 is stored as 1.5.
                gyroObject.put("Time", timeStamp / 1000.0d);
            }
            catch(JSONException exception){
                if(ERROR)
                    MistLog.e(tag, "JSONException in didUpdateGyroscope");
            }
        }
        // Only the append is done under the lock. An object is appended even when the values are
        // null or not exactly three long, in which case it is empty.
        try{
            lock.lock();
            updatedGyroscope.put(gyroObject);
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void didUpdateRawAcceleration(float[] floats, double timeStamp) {
        if(updatedRawAcceleration == null){
            updatedRawAcceleration = new JSONArray();
        }

        JSONObject gravityObject = new JSONObject();
        if((floats != null) && (floats.length == 3)){
            try{
                gravityObject.put("X", (double) floats[0]);
                gravityObject.put("Y", (double) floats[1]);
                gravityObject.put("Z", (double) floats[2]);
                gravityObject.put("Time", timeStamp / 1000.0d);
            }
            catch(JSONException exception){
                if(ERROR)
                    MistLog.e(tag, "JSONException in didUpdateRawAcceleration");
            }
        }
        try{
            lock.lock();
            updatedRawAcceleration.put(gravityObject);
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void didUpdateMagneticField(float[] floats, double timeStamp) {
        if(updatedMagneticField == null){
            updatedMagneticField = new JSONArray();
        }
        JSONObject magneticFieldObject = new JSONObject();
        if((floats != null) && (floats.length == 3)){
            try{
                magneticFieldObject.put("X", (double) floats[0]);
                magneticFieldObject.put("Y", (double) floats[1]);
                magneticFieldObject.put("Z", (double) floats[2]);
                magneticFieldObject.put("Time", timeStamp / 1000.0d);
            }
            catch(JSONException exception){
                if(ERROR)
                    MistLog.e(tag, "JSONException in didUpdateMagneticField");
            }
        }
        try{
            lock.lock();
            updatedMagneticField.put(magneticFieldObject);
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void didUpdateGravity(float[] floats, double timeStamp) {

        if(updatedGravity == null){
            updatedGravity = new JSONArray();
        }
        JSONObject gravityObject = new JSONObject();
        if((floats != null) && (floats.length == 3)){
            try{
                gravityObject.put("X", (double) floats[0]);
                gravityObject.put("Y", (double) floats[1]);
                gravityObject.put("Z", (double) floats[2]);
                gravityObject.put("Time", timeStamp / 1000.0d);
            }
            catch(JSONException exception){
                if(ERROR)
                    MistLog.e(tag, "JSONException in didUpdateGravity");
            }
        }
        try{
            lock.lock();
            updatedGravity.put(gravityObject);
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void didUpdateGameRotationVector(float[] floats, double timeStamp) {
        if(updatedGameRotationVector == null){
            updatedGameRotationVector = new JSONArray();
        }
        JSONObject gameRotationVectorObject = new JSONObject();
        // Exactly four components are required. Any other length appends an empty object.
        if((floats != null) && (floats.length == 4)){
            try{
                gameRotationVectorObject.put("Time", timeStamp / 1000.0d);
                gameRotationVectorObject.put("X", (double) floats[0]);
                gameRotationVectorObject.put("Y", (double) floats[1]);
                gameRotationVectorObject.put("Z", (double) floats[2]);
                gameRotationVectorObject.put("W", (double) floats[3]);
            }
            catch(JSONException exception){
                if(ERROR)
                    MistLog.e(tag, "JSONException in didUpdateGameRotationVector");
            }
        }
        try{
            lock.lock();
            updatedGameRotationVector.put(gameRotationVectorObject);
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void didUpdateUncalibratedGyroscope(float[] uncalibratedGyroscopeValues, double timeStamp) {
        if(updatedUncalibratedGyroscope == null){
            updatedUncalibratedGyroscope = new JSONArray();
        }
        JSONObject gyroObject = new JSONObject();
        // Three or more components are accepted; anything past index 2 is ignored.
        if((uncalibratedGyroscopeValues != null) && (uncalibratedGyroscopeValues.length >= 3)){
            try{
                gyroObject.put("X", (double) uncalibratedGyroscopeValues[0]);
                gyroObject.put("Y", (double) uncalibratedGyroscopeValues[1]);
                gyroObject.put("Z", (double) uncalibratedGyroscopeValues[2]);
                gyroObject.put("Time", timeStamp / 1000.0d);
            }
            catch(JSONException exception){
                if(ERROR)
                    MistLog.e(tag, "JSONException in didUpdateGyroscope");
            }
        }
        try{
            lock.lock();
            updatedUncalibratedGyroscope.put(gyroObject);
        }
        finally {
            lock.unlock();
        }
    }

    private void updateHeadingArray(double trueHeading, int accuracy, float[] values){
        if(updatedHeading == null){
            updatedHeading = new JSONArray();
        }
        JSONObject headingObject = new JSONObject();
        try{
            headingObject.put("magnetic", trueHeading);
            headingObject.put("accuracy", accuracy);
            // Missing components default to 0.0 so the object always has all three keys. For
            // example, a two-value array gives GeoZ 0.0.
            headingObject.put("GeoX", (values != null && values.length >= 1) ? values[0] : 0.0d);
            headingObject.put("GeoY", (values != null && values.length >= 2) ? values[1]: 0.0d);
            headingObject.put("GeoZ", (values != null && values.length >= 3) ? values[2] : 0.0d);
            // Unlike the sensor callbacks, which use the timestamp passed in, heading time is
            // taken from the wall clock in seconds.
            headingObject.put("Time",  (System.currentTimeMillis() / 1000.0d));
            try {
                lock.lock();
                updatedHeading.put(headingObject);
            }
            finally {
                lock.unlock();
            }
        } catch (Exception e) {
            if(ERROR)
                MistLog.e(tag, "Exception in adding heading information");
        }

    }

    @Override
    public void didUpdateAltitude(float altitude, float altitudeDelta) {
        updateAltitude((double)altitude, (double)altitudeDelta);
    }

    /**
     * This method is used to update the altitude
     */
    private void updateAltitude(double altitude, double altitudeDelta) {
        try {
            // Here the array is created inside the lock, unlike the sensor callbacks.
            lock.lock();
            if (updatedAltitude == null) {
                updatedAltitude = new JSONArray();
            }
            JSONObject altitudeObject = new JSONObject();
            try {
                // Only the altitude is appended, as a bare number rather than an object. JSONArray
                // rejects NaN and infinite doubles with a JSONException, which is logged and the
                // sample dropped.
                updatedAltitude.put(altitude);

            } catch (JSONException e) {
                if (ERROR)
                    MistLog.e(tag, "JSONException in adding altitude information");
            }
        }

        finally {
            lock.unlock();
        }
    }

    /**
     * The parameter receives the heading accuracy. The flag ends up true exactly when accuracy is
     * below 2: accuracy 1 sets it, a later 3 clears it, and repeated values on the same side leave
     * it unchanged.
     */
    private void shouldIntimateAppAboutHeadingAccuracy(int trueHeading) {
        if(!shouldUpdateAppAboutHeadingAccuracy) {
            if(trueHeading < 2)
                shouldUpdateAppAboutHeadingAccuracy = true;
        }
        else{
            if(trueHeading >= 2)
                shouldUpdateAppAboutHeadingAccuracy = false;
        }
    }

    @Override
    public void didUpdateGeomagneticRotationVector(float[] geomagneticRotationVectorValues, double timeStamp) {
        if(updatedGeomagneticRotationVector == null){
            updatedGeomagneticRotationVector = new JSONArray();
        }

        JSONObject geomagneticRotationVectorObject = new JSONObject();
        // At least five components are required, so a four-value vector appends an empty object.
        if((geomagneticRotationVectorValues != null) && (geomagneticRotationVectorValues.length >= 5)){
            try{
                geomagneticRotationVectorObject.put("X", (double) geomagneticRotationVectorValues[0]);
                geomagneticRotationVectorObject.put("Y", (double) geomagneticRotationVectorValues[1]);
                geomagneticRotationVectorObject.put("Z", (double) geomagneticRotationVectorValues[2]);
                geomagneticRotationVectorObject.put("W", (double) geomagneticRotationVectorValues[3]);
                geomagneticRotationVectorObject.put("U", (double) geomagneticRotationVectorValues[4]);
                geomagneticRotationVectorObject.put("Time", timeStamp / 1000.0d);
            }
            catch(JSONException exception){
                if(ERROR)
                    MistLog.e(tag, "JSONException in didUpdateGeomagneticRotationVector");
            }
        }
        try{
            lock.lock();
            updatedGeomagneticRotationVector.put(geomagneticRotationVectorObject);
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void didUpdateRotationVector(float[] rotationVectorValues, double timeStamp) {
        if(updatedRotationVector == null){
            updatedRotationVector = new JSONArray();
        }

        JSONObject rotationVectorObject = new JSONObject();
        // At least five components are required, so a four-value vector appends an empty object.
        if((rotationVectorValues != null) && (rotationVectorValues.length >= 5)){
            try{
                rotationVectorObject.put("X", (double) rotationVectorValues[0]);
                rotationVectorObject.put("Y", (double) rotationVectorValues[1]);
                rotationVectorObject.put("Z", (double) rotationVectorValues[2]);
                rotationVectorObject.put("W", (double) rotationVectorValues[3]);
                rotationVectorObject.put("U", (double) rotationVectorValues[4]);
                rotationVectorObject.put("Time", timeStamp / 1000.0d);
            }
            catch(JSONException exception){
                if(ERROR)
                    MistLog.e(tag, "JSONException in didUpdateRotationVector");
            }
        }
        try{
            lock.lock();
            updatedRotationVector.put(rotationVectorObject);
        }
        finally {
            lock.unlock();
        }
    }
    //endregion


    protected boolean connectivity() {
        if(DEBUG)
            MistLog.d(tag, "Connection Status: " + isConnected);
        return this.isConnected;
    }

    protected boolean apiSites() {
        // True only when the array is non-null and has at least one entry; an empty array returns
        // false.
        if(siteIdArray != null) {
            if(DEBUG)
                MistLog.d(tag, "Site Array Size: " + siteIdArray.length);
            if(siteIdArray != null && siteIdArray.length > 0)
                return true;
        }
        return false;
    }

    protected boolean apiBeacons() {
        // True only when the array is non-null and has at least one entry; an empty array returns
        // false.
        if(beaconArray != null) {
            if(DEBUG)
                MistLog.d(tag, "Beacon Array Size: " + beaconArray.length);
            if(beaconArray != null && beaconArray.length > 0)
                return true;
        }
        return false;
    }

    protected boolean locationResponse() {
        // The coordinates are logged only when a location exists and DEBUG is on.
        if(location != null && DEBUG)
            MistLog.d(tag, "Latitude: " + location.latitude + " Longitude: " + location.longitude);
        return (location != null);
    }

    protected boolean beaconInformation() throws Exception {
        Date date = new Date();
        // Requires mistBeaconManager to be set, otherwise a NullPointerException is thrown.
        return (mistBeaconManager.getBeaconInformation() != null);
    }

    protected boolean locationInformation() throws Exception {
        Date date = new Date();
        // The same Date is passed in, so the query reflects the moment of this call.
        return (mistLocationManager.getLocationInformation(date) != null);
    }

    protected boolean sensorInformation() throws Exception {
        Date date = new Date();
        return (mistSensorManager.getSensorInformation(date) != null);
    }

    /**
     * External API to check Internet connectivity to work in off-line mode. Returns a boolean value indicating the status of Internet connectivity
     */
    public boolean checkInternetConnectionStatus() {
        // Returns the cached flag without performing a new connectivity check.
        return isInternetConnection;
    }

    protected boolean checkBeaconInformation() {
        Date date = new Date();
        boolean returnval = (mistBeaconManager.getBeaconInformation() != null);
        return returnval;
    }

    /**
     * Both values are stored as given, with no validation.
     */
    protected void setHostUriAndTopic(String hostUri, String topic) {
        if(DEBUG)
            MistLog.d(tag, "Host: " + hostUri + " Topic: " + topic);
        this.hostUri = hostUri;
        this.topic = topic;
    }

    private String getDateString() {
        String dateInString = null;
        Date date = new Date();
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        // Output is always UTC with Locale.US digits. SimpleDateFormat pads milliseconds to four
        // places with "SSSS", so 123 ms prints as "0123".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
        simpleDateFormat.setTimeZone(timeZone);
        dateInString = simpleDateFormat.format(date);

        return (dateInString);
    }

    private String getDateStringForRFRecording() {

        //Set the date
        String dateInString = null;
        Date date = new Date();
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        // Output contains only digits, hyphens and an underscore, with no colons or spaces.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        simpleDateFormat.setTimeZone(timeZone);
        dateInString = simpleDateFormat.format(date);

        return (dateInString);
    }

}
