package com.dranotia.android;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLoggingLevelListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSTCentralManager implements MistWebSocketListener,
        MistRestApiQueryResponseListener,
        MistBeaconManagerListener,
        MistCommonManagerListener,
        MistSensorManagerListener,
        MistLoggingLevelListener,
        MistVirtualBeaconListener {

    protected static String tag;

    private static final String TAG;

    private MistBeaconManager mistBeaconManager;

    public static boolean DEBUG = false;
    public static boolean ERROR = false;

    private JSONObject messageObject;
    private boolean shouldStopAndDisconnect;

    private long seqNum = 0;
    private String sdkVersion;
    private String sdkName;

    private boolean useOffset = false;
    private int compassOffset = 0;
    private boolean dDead = false;
    private String mistUUID;
    private String clientName;
    private String topic;
    private long currentTimeInMilliseconds;

    private long webSocketCounter = 0;
    private long totalRequests = 0;
    private long totalResponses = 0;

    private boolean isSending;

    /*
     * Android application specific details
     */
    private Application application;

    private long mapChangeCounter = 0;
    private String mapIdFromLEResult;
    private double appModifiedLocationX;
    private double appModifiedLocationY;
    private LatLng appModifiedLocationLatLong;
    long noInternet = 0;
    private double lastX;
    private double lastY;
    private long noBeaconsHeard = 0;
    private long restStart;
    private long sendStart;
    private BackgroundState backgroundState;
    private double sendDurationInBackgroundInMins;
    private double restDurationInBackgroundInMins;
    private AppMode appMode;
    private int backgroundSendCounter;
    public boolean shouldEnableDebugInfo;
    private Date currentDateTime;
    private SimpleDateFormat df;
    private TimeZone tz;
    private boolean didAppModifiedLocationXY;
    private boolean isWriteDRResultEnabled;

    /**
     * Static, so all instances share one send flag. volatile makes a write from the
     * packet-building thread visible to other threads.
     */
    private static volatile boolean shouldSend = false; //flags whether data should be sent
    private volatile static boolean isSentAlertBeaconHeard = false; //flag for Beam, VBLE lost or clear
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;

    public boolean shouldCompressData;

    private final Lock lock;

    /**
     * Bounded to 30 entries by addToNoInternetCache.
     */
    private ArrayList<JSONObject> noInternetCache;


    /**
     * Builds one outgoing packet. The local messageObject shadows the field, so this method never
     * touches the field. On any exception the partly filled object is still returned.
     */
    private JSONObject preparePacketToSend(JSONArray beaconInformationArray) {

        JSONArray beaconArray = beaconInformationArray;
        JSONObject messageObject = new JSONObject();

        try {
            JSONObject device = basicDeviceInfo();
            if (DEBUG) MistLog.d(tag, "Sending data to Mist Cloud: UUID = " + getMistUUID());
            try {

                // Created once and reused. Locale.US keeps digits ASCII on any device locale, and
                // UTC matches the literal 'Z' in the pattern.
                if (df == null) {
                    df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
                    tz = TimeZone.getTimeZone("UTC");
                    df.setTimeZone(tz);
                }
                long diffTime = 0;

                Date date = new Date();

                // The first packet reports a diffTime of 0 because there is no previous send time.
                if (currentDateTime != null) {
                    diffTime = date.getTime() - currentDateTime.getTime();
                }

                currentDateTime = date;
                currentTimeInMilliseconds = System.currentTimeMillis();

                provideSendRateForDebug(diffTime);

                basicInformation(messageObject, device);

                backgroundInformation(messageObject);

                checkIfDebugInfoToSend(messageObject);

                getLinearAcceleration();
                getMagneticHeading();
                getSensorDataToSend(messageObject);
                getMapDataToSend(messageObject);
                getLatencyDataToSend(messageObject);
                getAppModifiedLocationToSend(messageObject);
                getTestDataToSendIfApplicable(messageObject);

                // A stats failure is logged but does not abort the rest of the packet.
                try {
                    JSONObject stats = packetStats();

                    if (stats != null) {
                        messageObject.put("Stats", stats);
                    }

                } catch (JSONException jex) {

                    if (ERROR)
                        MistLog.e(tag, "JSONException in getting the packet Stats " + jex.getMessage());

                }

                // With collection off or no beacon manager, an empty Beacon array is sent and
                // shouldSend is false. noBeaconsHeard is left unchanged.
                if (mistBeaconManager != null && mistBeaconManager.isBeaconCollectionOn()) {

                    if (appMode == AppMode.BACKGROUND) {

                        if (backgroundState == BackgroundState.Sending) {

                            if (sendStart > 0) {

                                // The sending window is one minute longer than configured. For
                                // example, with sendDurationInBackgroundInMins = 2 the switch to
                                // Resting happens more than 180,000 ms after sendStart. A
                                // sendStart of 0 skips the check entirely.
                                if (System.currentTimeMillis() - sendStart > 60 * (sendDurationInBackgroundInMins + 1) * 1000) {

                                    backgroundState = BackgroundState.Resting;

                                    restStart = System.currentTimeMillis();

                                    shouldStopAndDisconnect = true;
                                }
                            }

                        }//end if backgroundState

                    } //end if AppMode

                    if (beaconArray != null) {

                        if (beaconArray.length() > 0) {

                            noBeaconsHeard = 0;

                        } else {

                            noBeaconsHeard++;

                        }//end if-else Beacon array length

                        // Up to 20 consecutive empty scans are still sent with shouldSend true.
                        // The 21st turns sending off until any non-empty array resets the counter
                        // to 0.
                        if (noBeaconsHeard <= 20) { //keep sending while VBLE/beams/other beacons are heard

                            onlyTopBeams(beaconArray);

                            shouldSend = true;

                            messageObject.put("Beacon", beaconArray);

                            String beaconTypesInfo = null;
                            JSONArray beaconFramesInfo = null;

                            if (mistBeaconManager != null) {

                                beaconTypesInfo = mistBeaconManager.getBeaconTypesInformation();

                                beaconFramesInfo = mistBeaconManager.getBeaconFrameInformation();
                            }

                            if (beaconTypesInfo != null) {

                                messageObject.put("BeaconType", beaconTypesInfo);

                            } else {

                                messageObject.put("BeaconType", "");
                            }


                            if (beaconFramesInfo != null) {

                                messageObject.put("BeaconFrame", beaconFramesInfo);

                            } else {

                                messageObject.put("BeaconFrame", new JSONArray());
                            }

                            //alert to user (if enabled) when beam gets turned back on
                            if (!isSentAlertBeaconHeard && getIfShouldSendAlerts()) {

                                sendAlerts("Started hearing VBLEs/beams/third party beacons again", "Clear");
                                isSentAlertBeaconHeard = true;

                            }
                        } else { //if no VBLE/beam/other beacons heard for more than 20 times, then don't send request

                            shouldSend = false;

                            beaconArray = new JSONArray();
                            messageObject.put("Beacon", beaconArray);

                            //Send alert that Beam turned off (if alert enables)
                            if (getIfShouldSendAlerts()) {

                                isSentAlertBeaconHeard = false;

                                sendAlerts("No VBLEs/Beams/Third party beacons are heard", "Alert");
                            }
                        } //end if-else noBeacons heard

                        provideBeaconInfoForDebug(beaconArray);

                    } else { // if beacon array is null

                        // Unlike an empty array, a null array gets no 20-scan grace. Sending stops
                        // at once, but it still counts toward the restart check below.
                        shouldSend = false;

                        noBeaconsHeard += 1;

                        messageObject.put("Beacon", new JSONArray());
                        //Send alert that Beam turned off (if alert enabled)
                        if (getIfShouldSendAlerts()) {

                            isSentAlertBeaconHeard = false;

                            sendAlerts("No VBLEs/Beams/Third party beacons are heard", "Alert");
                        }
                    }//end if-else Beacon array is null

                } else { // beacon collection is stopped

                    shouldSend = false;
                    messageObject.put("Beacon", new JSONArray());
                }//end if-else beaconCollection is on

                //reset beacon scanning after every 20 sends without beacons
                if (noBeaconsHeard > 0 && (noBeaconsHeard % 20 == 0) && mistBeaconManager != null) {
                    mistBeaconManager.restart();
                }
            } catch (JSONException jex) {

                if (ERROR)
                    MistLog.e(tag, "JSON Extraction error while sending location request. " + jex.getMessage());

            }

        } catch (Exception e) {

            // This logs regardless of the ERROR flag and uses TAG rather than tag.
            MistLog.e(TAG, "Exception while preparing paccket for sending. " + e.getMessage());
        }


        return messageObject;
    }

    /**
     * Keeps at most 30 entries. At the limit, the oldest entry (index 0) is evicted before the new
     * one is added. It stores the field messageObject, and noInternetCache must be non-null here.
     */
    private void addToNoInternetCache(){

        if(noInternetCache.size() >= 30){

            popFromNoInternetCache();
            noInternetCache.add(messageObject);

        }else {

            noInternetCache.add(messageObject);
        }
    }

    /**
     * Removes and returns the oldest cached entry. Returns null when the cache is null or empty.
     */
    private JSONObject popFromNoInternetCache(){

        if(noInternetCache != null){

            if(noInternetCache.size() > 0){

                JSONObject toSend = noInternetCache.get(0);
                return noInternetCache.remove(0);
            }

        } else{

            return null;
        }
        return null;
    }

    /**
     * Marks the cached object in place. It returns null only if the put fails.
     */
    private JSONObject addFlagToRequestsInCache(JSONObject toSend){

        try{
            toSend.put("isRetry", true);
            return toSend;
        }catch (JSONException e){
            if(ERROR) MistLog.e(tag,"JSONException in addFlagToRequestsInCache");
        }
        return null;
    }

    private synchronized void send(boolean locationOn) {

        isSending = true;

        JSONObject device = basicDeviceInfo();
        sendInformation(locationOn, device);

    }

    /**
     * The toString round trip gives a copy, so edits for dead reckoning do not change
     * messageObject. The copy always carries a "Debug" key, as an empty object when none was
     * present.
     */
    private JSONObject getFullMessageObjectForDR() throws JSONException{

        JSONObject obj = new JSONObject(messageObject.toString());
        if(obj.has("Debug")){
            JSONObject debugObj = obj.getJSONObject("Debug");
            obj.put("Debug", debugObj);
        }else{
            obj.put("Debug", new JSONObject());
        }

        return obj;
    }

    private void logMapInfoForDebug(JSONObject detailsToSend){
        MistLog.i("GoLogApp", "calling storeMapInfo with data :  ");
        MistLog.i("GoLogApp", detailsToSend.toString());
        if(detailsToSend.has("wayfinding")) {
            try {
                JSONObject obj = detailsToSend.getJSONObject("wayfinding");
                JSONObject obj2 = obj.getJSONObject("micello");
                MistLog.i("GoLogApp", "wayfinding -> micello : " + obj2.toString());
            } catch (Exception e) {
                MistLog.e("GoLogApp", "error while getting wayfinding from map data " + e.toString());
            }
        }
    }

    /**
     * These hold the last Client and Backend estimates. They keep their previous values when a
     * response lacks LocationEstimates.
     */
    JSONObject drDotEstimate, leDotEstimate;
    private void calculateDeadReckoningEstimatesAndAppendResults(JSONObject toSend) {
        try {
            JSONObject responseToCallingLibraryFunc = LocalCloud.getInstance().getDrEstimates(toSend);

            // The recording runs before the null check. A null response fails inside saveFile's
            // try block and is only logged.
            if(isWriteDRResultEnabled){
                saveFile("dr_response_recording.txt", responseToCallingLibraryFunc);
            }

            Log.i(TAG, responseToCallingLibraryFunc != null ? responseToCallingLibraryFunc.toString() : "respMsgObj is null");
            // LocationEstimates is put on toSend before Client and Backend are read. If either is
            // missing, the exception skips DrParams and DRVersion, but LocationEstimates stays on
            // toSend.
            if (responseToCallingLibraryFunc != null && responseToCallingLibraryFunc.has("LocationEstimates")) {
                MistLog.i("GoLogApp", "Go response");
                MistLog.i("GoLogApp", responseToCallingLibraryFunc.getJSONObject("LocationEstimates").toString());
                toSend.put("LocationEstimates", responseToCallingLibraryFunc.getJSONObject("LocationEstimates"));

                drDotEstimate = responseToCallingLibraryFunc.getJSONObject("LocationEstimates").getJSONObject("Client");
                leDotEstimate = responseToCallingLibraryFunc.getJSONObject("LocationEstimates").getJSONObject("Backend");
            }

            if(responseToCallingLibraryFunc != null && responseToCallingLibraryFunc.has("DrParams")){
                toSend.put("DrParams", responseToCallingLibraryFunc.getJSONObject("DrParams"));
            }

            if(responseToCallingLibraryFunc != null && responseToCallingLibraryFunc.has("DRVersion")) {
                toSend.put("DRVersion", responseToCallingLibraryFunc.getString("DRVersion"));
            }

        } catch (JSONException e){
            e.printStackTrace();
        }

        MistLog.e(tag, "called local cloud dr estimate function");
    }

    /**
     * Appends content as one JSON line to a file under the external storage "Mist" folder,
     * creating the folder and file when absent.
     */
    public void saveFile(String filName, JSONObject content){

        String path = "";

        try {
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mist/");
            if (!folder.exists()) {
                folder.mkdirs();
                path = folder.getAbsolutePath();
            }else  if(folder.exists()){
                path = folder.getAbsolutePath();
            }
        }catch (Exception e){
            Log.e(TAG, "error while creating folder");
            e.printStackTrace();
        }

        BufferedWriter bw = null;
        FileWriter fw = null;

        try{
            File log = new File(path + File.separator+ filName);

            if(!log.exists()){
                log.createNewFile();
            }

            fw = new FileWriter(log.getAbsoluteFile(), true);
            bw = new BufferedWriter(fw);

            bw.write(content.toString());
            bw.write("\n");

            bw.close();
        } catch (Exception e){
            Log.e(TAG, "file not found");
            e.printStackTrace();
        } finally{
            // A second close after a successful close has no effect on BufferedWriter. This close
            // matters when write threw before the first close.
            if(bw != null){

                try{

                    bw.close();

                }catch (IOException ioe){

                    Log.e(TAG, "IOException while saving file");
                    ioe.printStackTrace();
                }

            }

        }


    }

    /**
     * Sends at most one app-adjusted position per packet, under lock so the read and the reset
     * happen together. LatLng wins over X/Y. Both are one-shot and cleared once sent.
     */
    private void getAppModifiedLocationToSend(JSONObject obj) throws JSONException {

        try{
            lock.lock();

            if (appModifiedLocationLatLong != null) {

                JSONObject appModifiedLatLong = new JSONObject();

                appModifiedLatLong.put("Lat", appModifiedLocationLatLong.latitude);
                appModifiedLatLong.put("Long", appModifiedLocationLatLong.longitude);

                obj.put("ModifiedEstimateLatLong_App", appModifiedLatLong);
                appModifiedLocationLatLong = null;

            } else {

                if (didAppModifiedLocationXY) {

                    JSONObject appModifiedLocation = new JSONObject();

                    appModifiedLocation.put("X", appModifiedLocationX);
                    appModifiedLocation.put("Y", appModifiedLocationY);

                    obj.put("ModifiedEstimate_App", appModifiedLocation);

                    didAppModifiedLocationXY = false;

                } else {

                    // With no adjustment pending, -1/-1 is sent and also written back into the X/Y
                    // fields.
                    appModifiedLocationX = -1;
                    appModifiedLocationY = -1;
                    JSONObject appModifiedLocation = new JSONObject();

                    appModifiedLocation.put("X", appModifiedLocationX);
                    appModifiedLocation.put("Y", appModifiedLocationY);

                    obj.put("ModifiedEstimate_App", appModifiedLocation);
                    didAppModifiedLocationXY = false;

                }
            }
        } finally {
            lock.unlock();
        }

    }

    /**
     * Keeps the first 100 entries and drops the rest from the end. For example, 130 beacons lose
     * the last 30. The lock is taken only when the array has 100 or more entries.
     */
    private void onlyTopBeams(JSONArray beacons){

        if(beacons.length() >= 100){
            try{
                lock.lock();

                // drop entries from the end until at most 100 remain
                while(beacons.length() > 100) {

                    if(DEBUG)
                        MistLog.d(tag, String.format(Locale.US, "Dropping %s since beam limit reached", beacons.get(beacons.length()-1)));

                    beacons.remove(beacons.length() - 1);

                }
            }catch (JSONException e){
                if(ERROR)
                    MistLog.e(tag, String.format(Locale.US, "JSONException %s in onlyTopBeacons", e.getMessage()));
            }finally {
                lock.unlock();
            }
        }


    }

    /**
     * Runs after basicInformation has written its own "Debug" object, so this one replaces it and
     * adds NoInternet, Connection and Battery. Moving this call before basicInformation would lose
     * those three keys.
     */
    private void checkIfDebugInfoToSend(JSONObject obj) throws JSONException{
        if (shouldEnableDebugInfo) {

            JSONObject debugInfo = new JSONObject();

            debugInfo.put("NoBeacon", noBeaconsHeard);
            debugInfo.put("MapChange", mapChangeCounter);
            debugInfo.put("LastX", lastX);
            debugInfo.put("LastY", lastY);
            debugInfo.put("NoInternet", noInternet);
            if(mapIdFromLEResult != null && mapIdFromLEResult.length() > 0){
                debugInfo.put("MapID", mapIdFromLEResult);
            } else {
                debugInfo.put("MapID", "");
            }
            debugInfo.put("Connection", MistInfoCollector.getConnectionType(application));
            debugInfo.put("Battery", MistInfoCollector.getBatteryLevel(application));


            if(obj != null){
                obj.put("Debug", debugInfo);
            }

        }
    }

    /**
     * Byte counts divided by 1024 are labelled "kbps". For example, 2048 becomes "2.0kbps". The
     * listener gets the compressed figure when compression is on, and the uncompressed one
     * otherwise.
     */
    private JSONObject packetStats() throws JSONException {

        double uncompressedLength = MistCompression.uncompressedLength / 1024.0;
        double compressedLength = MistCompression.compressedLength / 1024.0;

        JSONObject obj = new JSONObject();

        String uncompressedLengthString = uncompressedLength + "kbps";
        String compressedLengthString = compressedLength + "kbps";

        obj.put("Uncompressed", uncompressedLengthString);
        obj.put("Compressed", compressedLengthString);
        if(shouldCompressData){
            obj.put("Compression", "T");
        }
        else{
            obj.put("Compression", "F");
        }

        if(shouldCompressData){

            //publish compressedLength
            if(mstCentralManagerDebugListener != null){
                mstCentralManagerDebugListener.onPacketsEgressUpdated(compressedLength, new Date());
            }

        } else {

            //publish uncompressedLength
            if(mstCentralManagerDebugListener != null){
                mstCentralManagerDebugListener.onPacketsEgressUpdated(uncompressedLength, new Date());
            }

        }

        return obj;
    }

    /**
     * A null clientName is replaced by "Anonymous" in the field itself, so later packets keep it.
     * MAC is omitted when null or empty. application must be non-null.
     */
    private JSONObject basicDeviceInfo(){
        JSONObject device = null;

        try {
            device = new JSONObject();
            device.put("UniqueID", mistUUID);

            if(clientName==null)
                clientName = "Anonymous";

            device.put("Name", clientName);
            device.put("Model", MistInfoCollector.getModelInfo());
            device.put("OS", MistInfoCollector.getOSInfo());
            device.put("Version", MistInfoCollector.getVersion());

            String clientMAC = MistDeviceInfoManager.getClientMAC(application.getApplicationContext());
            if(clientMAC != null && !clientMAC.equals("")){
                device.put("MAC", clientMAC);
            }

        }catch (JSONException jex){
            if(ERROR) MistLog.e(tag,"JSONException getting basic device information");
        }

        return device;

    }

    /**
     * Returns an empty object when onlyBasicInformation is true. df and currentDateTime must
     * already be set, or the date format call fails. Its Debug object lacks NoInternet, Connection
     * and Battery.
     */
    private JSONObject basicInformation(JSONObject device, boolean onlyBasicInformation) throws JSONException {
        JSONObject basicInformation = new JSONObject();

        if(!onlyBasicInformation){ //otherwise an empty object is returned
            basicInformation.put("Topic", topic);
            basicInformation.put("Hashkey", mistUUID);
            String dateString = df.format(currentDateTime);
            basicInformation.put("Date", dateString);
            basicInformation.put("TimeMs", this.currentTimeInMilliseconds);
            basicInformation.put("MistID", mistUUID);
            basicInformation.put("TestID", sdkName.concat("-beacon-restart-fix-mark-v2"));
            basicInformation.put("SDKVersion", sdkVersion);
            basicInformation.put("App", getAppName());
            basicInformation.put("SeqNum", seqNum);
            basicInformation.put("WebsocketNum", webSocketCounter);
            basicInformation.put("TotalReqs", totalRequests);
            basicInformation.put("TotalRsps", totalResponses);

            System.out.println("Socket: TotalReqs: " + totalRequests + " TotalRsps: " + totalResponses + " ∆: " + (totalRequests - totalResponses));

            if(mstCentralManagerDebugListener != null){
                mstCentralManagerDebugListener.onLocationPacketStatsUpdated(totalRequests, totalResponses, dateString);
            }

            basicInformation.put("CompassOffset", compassOffset);
            basicInformation.put("UseOffset", useOffset);
            basicInformation.put("DDead", dDead);

            if (shouldEnableDebugInfo) {

                JSONObject debugInfo = new JSONObject();

                debugInfo.put("NoBeacon", noBeaconsHeard);
                debugInfo.put("MapChange", mapChangeCounter);
                debugInfo.put("LastX", lastX);
                debugInfo.put("LastY", lastY);
                if(mapIdFromLEResult != null && mapIdFromLEResult.length() > 0){
                    debugInfo.put("MapID", mapIdFromLEResult);
                } else {
                    debugInfo.put("MapID", "");
                }

                basicInformation.put("Debug", debugInfo);
            }

            basicInformation.put("Device", device);
        }
        return basicInformation;
    }

    /**
     * Writes into the caller's object rather than building a new one. Same df and currentDateTime
     * precondition, with a different TestID suffix.
     */
    private void basicInformation(JSONObject basicInformation, JSONObject device) throws JSONException {
        basicInformation.put("Topic", topic);
        basicInformation.put("Hashkey", mistUUID);
        String dateString = df.format(currentDateTime);
        basicInformation.put("Date", dateString);
        basicInformation.put("TimeMs", this.currentTimeInMilliseconds);
        basicInformation.put("MistID", mistUUID);
        basicInformation.put("TestID", sdkName.concat("-production"));
        basicInformation.put("SDKVersion", sdkVersion);
        basicInformation.put("App", getAppName());
        basicInformation.put("SeqNum", seqNum);
        basicInformation.put("WebsocketNum", webSocketCounter);
        basicInformation.put("TotalReqs", totalRequests);
        basicInformation.put("TotalRsps", totalResponses);

        System.out.println("Socket: TotalReqs: " + totalRequests + " TotalRsps: " + totalResponses + " ∆: " + (totalRequests - totalResponses));

        if(mstCentralManagerDebugListener != null){
            mstCentralManagerDebugListener.onLocationPacketStatsUpdated(totalRequests, totalResponses, dateString);
        }

        basicInformation.put("CompassOffset", compassOffset);
        basicInformation.put("UseOffset", useOffset);
        basicInformation.put("DDead", dDead);

        if (shouldEnableDebugInfo) {

            JSONObject debugInfo = new JSONObject();

            debugInfo.put("NoBeacon", noBeaconsHeard);
            debugInfo.put("MapChange", mapChangeCounter);
            debugInfo.put("LastX", lastX);
            debugInfo.put("LastY", lastY);
            if(mapIdFromLEResult != null && mapIdFromLEResult.length() > 0){
                debugInfo.put("MapID", mapIdFromLEResult);
            } else {
                debugInfo.put("MapID", "");
            }

            basicInformation.put("Debug", debugInfo);
        }

        basicInformation.put("Device", device);

    }

    /**
     * The background budget is 60 sends per minute of the window. For example, 2 minutes with a
     * backgroundSendCounter of 45 gives RemSendCount 75.0.
     */
    private void backgroundInformation(JSONObject obj) throws JSONException{
        if (appMode == AppMode.BACKGROUND) {

            JSONObject background = new JSONObject();

            double maxSendCount = 60.0 * sendDurationInBackgroundInMins;

            background.put("RemSendCount", maxSendCount - backgroundSendCounter);

            String restInfo = "";

            background.put("RestInfo", restInfo);

            background.put("SendIntMins", sendDurationInBackgroundInMins);
            background.put("RestIntMins", restDurationInBackgroundInMins);

            obj.put("Background", background);
        } else if(backgroundSendCounter > 0) {
            backgroundSendCounter = 0;
        }
    }

}
