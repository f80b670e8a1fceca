package com.dranotia.android;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLoggingLevelListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSTCentralManager implements MistWebSocketListener , MistRestApiQueryResponseListener,
        MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistLoggingLevelListener, MistVirtualBeaconListener{

    private static volatile boolean isBluetoothAvailable;
    private static int logLevel;
    private static volatile boolean shouldSendAlerts;
    private static int userLogLevel;
    public static boolean ERROR;
    public static boolean DEBUG;
    public static boolean VERBOSE;
    protected static String tag;
    private String appName;
    private String appVersion;
    private JSONObject clientInformation;
    private int commentCounter;
    private Date commentTime;
    private LatLng commentedLocation;
    private String dateMarkerVisited;
    private Date endTime;
    private boolean isCommentingModeOn;
    private boolean isDataCollectionOn;
    Handler keepAliveHandler;
    HandlerThread keepAliveHandlerThread;
    private MistBeaconManager mistBeaconManager;
    private MistRestApiManager mistRestApiManager;
    private volatile Handler prepareDataHandler;
    private volatile HandlerThread prepareDataHandlerThread;
    private int requestCounter;
    private HashMap<String, Integer> requestInTimeIntsHistoric;
    private int responseCounter;
    private String rfRecordingId;
    private boolean shouldSendKeepAlive;
    private double slope;
    private Date startTime;
    private int startX;
    private int startY;
    private Date vbeaconSpotDate;
    private double velocity;
    private String walkToolTopic;
    private String waypointName;
    private MistWebSocketManager webSocketManagerProducer;
    private JSONObject messageObject;
    private String comment;
    private int endX;
    private int endY;
    private int staticX;
    private int staticY;
    private boolean didSpotVbeacon;
    private int walkSecondsCounter;
    private String collectionStatus;
    private int collectionCounter;
    private String walkComment;
    private boolean isDRUnitTestModeEnabled;
    private boolean isWriteDRResultEnabled;
    private boolean isSnapToPathForDREnabled;
    private Runnable prepareDataTask;
    final Runnable ImAliveTask;
    private Application application;
    private String sdkName;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;

    private void sendDataCollectionData(JSONObject trace){
        JSONObject traceWrapper = new JSONObject();
        try {
            JSONObject markerObject = null;
            // endX and endY of -1 mean no destination, as set by the three-argument
            // setMarkerInformation. The marker object exists only when a destination is set.
            if (endX != -1 && endY != -1) {
                markerObject = new JSONObject();
                markerObject.put("Date", dateMarkerVisited);
                JSONObject actual = new JSONObject();
                actual.put("X", startX);
                actual.put("Y", startY);
                markerObject.put("Actual", actual);
                JSONObject dest = new JSONObject();
                dest.put("X", endX);
                dest.put("Y", endY);
                markerObject.put("Dest", dest);
            }

            if (collectionStatus.equals("start")){//this is during the start of collection
                isDataCollectionOn = true;
                mistBeaconManager.isDataCollectionOn = isDataCollectionOn;
                markerObject.put("Collection", "collection is in progress");
                if (this.endX != -1 && this.endY !=-1) {
                    markerObject.put("Motion", 1);
                    walkSecondsCounter = 0;
                }
                else{
                    markerObject.put("Motion", 0);
                }
            }


            if (collectionStatus.equals("accuracy")){
                isDataCollectionOn = true;
                // "accuracy" keeps collection on here but tells the beacon manager it is off,
                // unlike "start", which mirrors the flag into it.
                mistBeaconManager.isDataCollectionOn = false;
                markerObject.put("Collection", "collection is in progress");
                if (this.endX != -1 && this.endY !=-1) {
                    markerObject.put("Motion", 1);
                    walkSecondsCounter = 0;
                }
                else{
                    markerObject.put("Motion", 0);
                }

            }

            if (isDataCollectionOn) {
                // Newlines are stripped so the comment stays on one line in the marker.
                if (this.walkComment != null && markerObject != null) {
                    markerObject.put("Comment", this.walkComment.replace("\n",""));
                }
            }



            if (markerObject != null && this.messageObject != null)
                this.messageObject.put("Marker", markerObject);


            /********Sending data about vbeacon spot *********/
            if (this.didSpotVbeacon){
                this.messageObject.put("Vbeacon", "Spotted a vbeacon at " + vbeaconSpotDate.toString());
                // A spotted vbeacon is reported once, then cleared so later sends do not repeat
                // it.
                this.didSpotVbeacon = false;
                this.vbeaconSpotDate = null;

            }

            /********Sending comment info from production side when under data collection *********/
            if (this.isCommentingModeOn){
                // Notes ride along on at most five consecutive sends (counter 0 through 4); the
                // sixth call attaches nothing, resets the counter and switches commenting mode off
                // on its own, so a new note needs startCommenting again.
                if (commentCounter < 5) {
                    JSONObject commentObject = new JSONObject();
                    commentObject.put("Date", commentTime.toString());
                    commentObject.put("Location", commentedLocation.latitude + ", " + commentedLocation.longitude);
                    commentObject.put("Comment", this.comment);
                    this.messageObject.put("Notes",commentObject);
                    commentCounter++;
                }
                else{
                    commentCounter = 0;
                    this.isCommentingModeOn = false;
                }

            }


            // The wrapper with topic, device and app identity is built only for a walk with a
            // destination while the status is "start" or "accuracy".
            if (this.endX != -1 && this.endY != -1 && (this.collectionStatus.equals("start") || this.collectionStatus.equals("accuracy"))) {

                traceWrapper.put("topic", this.walkToolTopic);
                traceWrapper.put("Request", trace);
                traceWrapper.put("hashkey", "");
                traceWrapper.put("Date", getDateString());
                traceWrapper.put("MistID", getMistUUID());
                traceWrapper.put("TestID", this.sdkName);
                // The fallback is used when either the name or the version is missing.
                if(getAppName() != null && getAppVersion() != null) {
                    traceWrapper.put("AppID", getAppName() + " " + getAppVersion());
                } else {
                    traceWrapper.put("AppID", "Unknown");
                }
                JSONObject deviceObject = new JSONObject();
                deviceObject.put("UniqueID", getMistUUID());
                deviceObject.put("Model", MistInfoCollector.getModelInfo());
                traceWrapper.put("Device", deviceObject);
            }



        } catch (JSONException je) {
            if (ERROR)
                MistLog.e(tag, "JSON exception in sending data collection data");
        } catch (NullPointerException npe) {
            if (VERBOSE)
                MistLog.e(tag,"Null pointer exception in sendStaticData");
        }

    }

    protected void setMarkerInformation(String dateMarkerVisited, int startX, int startY, int endX, int endY, String walkComment){
        this.dateMarkerVisited = dateMarkerVisited;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.walkComment = walkComment;
        // The static position starts at the marker and is then nudged by the increment and
        // decrement methods.
        this.staticX = startX;
        this.staticY = startY;

        // The id and waypoint are cleared so values from the previous marker do not carry over.
        this.rfRecordingId = "";
        this.waypointName = "";
    }

    public void setMarkerInformation(String dateMarkerVisited, int startX, int startY){
        this.dateMarkerVisited = dateMarkerVisited;
        this.startX = startX;
        this.startY = startY;
        // -1 marks a static point with no destination; sendDataCollectionData checks for it.
        this.endX = -1;
        this.endY = -1;
        this.staticX = startX;
        this.staticY = startY;

        this.rfRecordingId = "";
        this.waypointName = "";
    }

    public void setMarkerInformation(String dateMarkerVisited, int startX, int startY, String rfRecordingId){
        // The base overload clears rfRecordingId, so the id has to be assigned after that call,
        // not before.
        setMarkerInformation(dateMarkerVisited, startX, startY);
        this.rfRecordingId = rfRecordingId;
    }

    public void setMarkerInformation(String dateMarkerVisited, int startX, int startY, String rfRecordingId, String waypointName) {
        setMarkerInformation(dateMarkerVisited, startX, startY, rfRecordingId);
        this.waypointName = waypointName;
    }

    public void startRFDiagRecording(String rfDiagId, String deviceId, String orgId, String mapId) {
        String currentDateString = String.format("%1s", getDateStringForRFRecording());
        mistRestApiManager.startRFDiagRecording(currentDateString, deviceId, orgId);
    }

    public void stopRFDiagRecording(String deviceId, String orgId) {
        mistRestApiManager.stopRFDiagRecording(deviceId, orgId);
    }

    public void setCollectionStatus(String collectionStatus){
        // collectionStatus must not be null. "start" and "accuracy" restart the collection
        // counter.
        this.collectionStatus = collectionStatus;
        if (this.collectionStatus.equals("start") || this.collectionStatus.equals("accuracy"))
            this.collectionCounter = 0;
    }

    private double calculateDistance(){
        // Straight-line distance in grid units; for example, (0,0) to (3,4) gives 5.
        return Math.sqrt(Math.abs((this.endX - this.startX)*(this.endX - this.startX) + (this.endY - this.startY)*(this.endY - this.startY)));
    }

    private void calculateVelocity(){
        if (DEBUG) {
            MistLog.d("Mist Debug", "Velocity Start Time: " + this.startTime);
            MistLog.d("Mist Debug", "Velocity End Time: " + this.endTime);
        }
        // With no start or end time, or under a second between them, the divisor is 0.0, so
        // velocity becomes Infinity, or NaN when the distance is also 0.
        this.velocity = calculateDistance()/calculateTotalTimeInSecs();
    }

    private double calculateTotalTimeInSecs(){
        if (this.endTime != null && this.startTime != null) {
            long difference = endTime.getTime() - startTime.getTime();
            // Integer division truncates to whole seconds before the cast, so 2500 ms becomes 2.0
            // and anything under 1000 ms becomes 0.0.
            return (double) (difference / 1000);
        }
        else{
            return 0.0;
        }
    }

    private void calculateSlope() {
        // Equal X values mean a vertical walk; POSITIVE_INFINITY marks it for calculateNextX and
        // calculateNextY. For example, (0,0) to (2,4) gives a slope of 2.
        if (this.endX != this.startX)
            this.slope = (double) (this.endY - this.startY) / (this.endX - this.startX);
        else
            this.slope = Double.POSITIVE_INFINITY;
    }

    /**
     * Moves velocity * t along the line; 1 / sqrt(slope^2 + 1) is the X share of each unit of
     * distance. For example, slope 4/3, velocity 1 and t = 5 give startX + 5 / (5/3) = startX + 3.
     */
    private double calculateNextX(int secondAfterWalking){
        if (this.slope != Double.POSITIVE_INFINITY)
            return this.startX + (this.velocity * secondAfterWalking )/(Math.sqrt((this.slope * this.slope) + 1));
        else
            return this.startX;
    }

    private double calculateNextY(int secondAfterWalking){
        if (this.slope != Double.POSITIVE_INFINITY)
            return this.startY + (this.slope)*(calculateNextX(secondAfterWalking) - this.startX);
        else
            return this.startY + this.velocity*(secondAfterWalking);
    }

    protected int getCollectionCounter(){
        // Reading the counter while stopped also resets it to 0.
        if (this.collectionStatus.equals("stop")) {
            this.collectionCounter = 0;
        }
        return this.collectionCounter;
    }
    ////////////////////////////////////////////////////////////////////////////////
    /*********Comments data collection from the mobile device *********************/
    ////////////////////////////////////////////////////////////////////////////////
    protected void startCommenting(){
        this.isCommentingModeOn = true;
    }

    protected void stopCommenting(){
        this.isCommentingModeOn = false;
    }

    protected void setCommentingLocation(LatLng commentedLocation){
        this.commentedLocation = commentedLocation;
    }

    protected void setComment(String comment){
        this.comment = comment;
    }

    protected void setCommentTime(Date time){
        this.commentTime = time;
    }



    public void setAppInformation(String appName, String appVersion){
            this.appName = appName;
            this.appVersion = appVersion;
    }

    public String getAppName(){
        // isEmpty treats null and "" alike, so either falls back to the name read from the
        // application.
        if(TextUtils.isEmpty(appName)) {
            return MistInfoCollector.getAppName(this.application);
        } else {
            return appName;
        }
    }

    public String getAppVersion(){
        if(TextUtils.isEmpty(appVersion)) {
            return MistInfoCollector.getAppVersion(this.application);
        } else {
            return appVersion;
        }
    }

    /**
     * Failures are only logged, never rethrown, so the caller cannot tell whether the copy
     * happened. dst is truncated once its stream opens; if src cannot be opened, dst is never
     * touched. Closing each channel also closes its stream.
     */
    protected static void copyFile(File src, File dst)
    {
        FileChannel in = null;
        FileChannel out = null;

        try
        {
            in = new FileInputStream(src).getChannel();
            out = new FileOutputStream(dst).getChannel();

            in.transferTo(0, in.size(), out);
        }
        catch (FileNotFoundException fnfe)
        {
            if (ERROR)
                MistLog.e("Mist Error", "File not found: " + fnfe.toString());
        }
        catch (IOException ioe)
        {
            if (ERROR)
                MistLog.e("Mist Error", "IO issue: " + ioe.toString());
        }

        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ioe) {
                    if (ERROR)
                        MistLog.e("Mist Error", "IO issue: " + ioe.toString());
                }
            }

            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ioe) {
                    if (ERROR)
                        MistLog.e("Mist Error", "IO issue: " + ioe.toString());
                }
            }
        }
    }
    ////////////////////////////////////////////////
    /*End of Data Collection*/
    ///////////////////////////////////////////////

    public void setLogLevel(int level){
        logLevel = level;
        // userLogLevel keeps the level the user chose.
        userLogLevel = logLevel;
    }

    public void spottedVbeacon(){
        this.didSpotVbeacon = true;
        this.vbeaconSpotDate = new Date();
    }

    // methods to help with data collection, shouldnt be used anywhere else in the code except for data collection.
    public void incrementStaticX(){
        this.staticX++;
    }

    public void incrementStaticY(){
        this.staticY++;
    }

    public void decrementStaticX(){
        this.staticX--;
    }

    public void decrementStaticY(){
        this.staticY--;
    }

    public String currentStaticLocation(){
        return "(" + this.staticX + " ," +  this.staticY + ")";
    }

    public String getDeviceInformation() {
        if (clientInformation == null) {
            return "Mist ID: " + getMistUUID();
        } else {
            // clientInformation is printed as its JSON text.
            return "Name: " + clientInformation + "\n" +
                    "Mist ID: " + getMistUUID();
        }
    }

    public int getRequestCounter() {
        return requestCounter;
    }

    public int getResponseCounter() {
        return responseCounter;
    }

    public void resetRequestResponseCounter() {
        requestCounter = 0;
        responseCounter = 0;
    }

    private void provideBeaconInfoForDebug(JSONArray passedBeacons) {
        try {
            // The array is copied by reparsing, so adding RSSICount does not alter the caller's
            // array. Each beacon needs an "RSSIs" array, or the whole debug update is skipped.
            JSONArray beacons = new JSONArray(passedBeacons.toString());
            for(int i=0; i < passedBeacons.length(); i++) {
                // Add the RSSI Count
                beacons.getJSONObject(i).put("RSSICount", beacons.getJSONObject(i).getJSONArray("RSSIs").length());
            }

            if(mstCentralManagerDebugListener != null) {
                mstCentralManagerDebugListener.onBeaconsSent(beacons);
                if (DEBUG) {
                    MistLog.d(tag, "Beacon Info for host application: " + beacons.toString());
                }
            }
        } catch (JSONException e) {
            if (ERROR) {
                MistLog.e(tag, "JSON error while creating JsonArray of beacon info for debug. " + e.getMessage());
            }
        }
    }

    private void providePleAndInterceptForDebug(JSONObject receivedPleAndIntercept) {
        try {
            if(receivedPleAndIntercept != null && mstCentralManagerDebugListener != null) {
                // Both keys are required; if either is missing, neither value is reported.
                int ple = receivedPleAndIntercept.getInt("Ple");
                int intercept = receivedPleAndIntercept.getInt("Intercept");
                mstCentralManagerDebugListener.onPleAndInterceptUpdate(ple, intercept);
                if (DEBUG) {
                    MistLog.d(tag, "Ple and Intercept Info for host application ple: " + ple + " intercept: " + intercept);
                }
            }

        } catch (JSONException e) {
            if (ERROR) {
                MistLog.e(tag, "JSON error while extracting Ple and Intercept for debug. " + e.getMessage());
            }
        }
    }

    private void provideSendRateForDebug(long sendRate) {
        if(mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.onSendRateUpdate(sendRate);
            if (DEBUG) {
                MistLog.d(tag, "Send rate Info for host application, send rate in milliseconds :" + sendRate);
            }
        }
    }

    @Override
    public void onRestartScan(long restartScanRate) {
        if(mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.onRestartScanRateUpdate(restartScanRate);
            if (DEBUG) {
                MistLog.d(tag, "Restart scan rate Info for host application, restart scan rate in milliseconds :" + restartScanRate);
            }
        }
    }

    @Override
    public void didBluetoothStateChange(boolean isBluetoothOn) {
        // Alerts go out only on a change of state. With alerts off, isBluetoothAvailable is not
        // updated, so the first report after re-enabling is compared against the last state seen
        // while alerts were on. The flag is static, so all instances share it, and it starts
        // false, so the first "on" report sends "back on".
        if(!isBluetoothAvailable && isBluetoothOn && getIfShouldSendAlerts()) {
            sendAlerts("Bluetooth is back on", "Alert");
            isBluetoothAvailable = true;
        } else if(isBluetoothAvailable && !isBluetoothOn && getIfShouldSendAlerts()) {
            sendAlerts("Bluetooth is switched off", "Alert");
            isBluetoothAvailable = false;
        }
    }

    private void provideRequestInTimeInt(long requestInInt) {
        try {
            if(mstCentralManagerDebugListener != null) {
                // The per-packet callback fires before bucketing, so it is delivered even if the
                // bucketing below throws.
                mstCentralManagerDebugListener.onRequestInTimeInt(requestInInt);
                if (DEBUG) {
                    MistLog.d(tag, "Latency of current packet for host application, in milliseconds :" + requestInInt);
                }
            }

            // Round the latency of packet to one decimal digit and group them together for debugging.
            String latencyString = String.format("%.1f", (float)requestInInt/1000);
            if(Float.valueOf(latencyString) > 2.0) {
                latencyString = Float.toString(2);
            }
            Integer requestCounter = requestInTimeIntsHistoric.get(latencyString);
            // A missing or zero count starts the bucket at 1.
            if(requestCounter == null || requestCounter == 0) {
                requestInTimeIntsHistoric.put(latencyString, 1);
            } else {
                requestCounter += 1;
                requestInTimeIntsHistoric.put(latencyString, requestCounter);
            }
            if(mstCentralManagerDebugListener != null) {
                // The listener receives the live map itself, which keeps growing with each later
                // packet.
                mstCentralManagerDebugListener.onRequestInTimeIntHistoric(requestInTimeIntsHistoric);
                if (DEBUG) {
                    MistLog.d(tag, "Historic Latency of packets grouped together for host application :" + requestInTimeIntsHistoric.toString() );
                }
            }
        } catch (Exception e) {
            if (ERROR) {
                MistLog.e(tag, "Exception while preparing latency info for debug. " + e.getMessage());
            }
        }
    }

    public void setIfShouldSendKeepAlive(boolean flag) {
        // Start or stop runs before the flag is stored.
        if(flag) {
            startImAlive();
        } else {
            stopImAlive();
        }
        shouldSendKeepAlive = flag;
    }

    public void startDRUnitTesting(boolean isDREnabled)
    {
        this.isDRUnitTestModeEnabled = isDREnabled;
    }

    public void isWriteDRResult(boolean writeDRResult)
    {
        this.isWriteDRResultEnabled = writeDRResult;
    }

    public void enableSnapToPathForDR(boolean snapToPath)
    {
        isSnapToPathForDREnabled = snapToPath;
    }

    public boolean getIfShouldSendKeepAlive() {
        return shouldSendKeepAlive;
    }

    public void setIfShouldSendAlerts(boolean flag) {
        shouldSendAlerts = flag;
        if(webSocketManagerProducer != null) {
            webSocketManagerProducer.setIfShouldSendAlerts(shouldSendAlerts);
        }
    }

    public boolean getIfShouldSendAlerts() {
        return shouldSendAlerts;
    }

    void startImAlive() {
        // The old callback and thread are torn down first, so calling this repeatedly leaves only
        // one keep-alive thread running.
        if(keepAliveHandler != null) {
            keepAliveHandler.removeCallbacks(ImAliveTask);
        }
        if(keepAliveHandlerThread != null) {
            keepAliveHandlerThread.quitSafely();
            keepAliveHandlerThread = null;
        }
        keepAliveHandlerThread = new HandlerThread("keepAliveHandlerThread");
        keepAliveHandlerThread.start();
        keepAliveHandler = new Handler(keepAliveHandlerThread.getLooper());
        keepAliveHandler.post(ImAliveTask);
    }

    void stopImAlive() {
        // The thread is quit only when a handler exists; the handler field itself is kept.
        if(keepAliveHandler != null) {
            keepAliveHandler.removeCallbacks(ImAliveTask);
            if(keepAliveHandlerThread != null) {
                keepAliveHandlerThread.quitSafely();
                keepAliveHandlerThread = null;
            }
        }
    }

    void startPrepareDataTask() {
        // This call can be repeated: the task is posted only when the handler is first created, so
        // a second call does not post it twice.
        if(prepareDataHandlerThread == null) {
            prepareDataHandlerThread = new HandlerThread("prepareDataHandlerThread");
            prepareDataHandlerThread.start();
        }
        if(prepareDataHandler == null) {
            prepareDataHandler = new Handler(prepareDataHandlerThread.getLooper());
            prepareDataHandler.post(prepareDataTask);
        }
    }

    void stopPrepareDataTask() {
        if(prepareDataHandler != null) {
            prepareDataHandler.removeCallbacks(prepareDataTask);
            // Both fields are nulled so the next startPrepareDataTask builds a fresh thread and
            // posts the task again.
            prepareDataHandler = null;
        }
        if(prepareDataHandlerThread != null) {
            prepareDataHandlerThread.quitSafely();
            prepareDataHandlerThread = null;
        }
    }
}
