package com.dranotia.android;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLogParameters;
import com.dranotia.android.logging.MistLoggingLevelListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.Lock;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSTCentralManager implements MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistWebSocketListener, MistRestApiQueryResponseListener, MistLoggingLevelListener, MistVirtualBeaconListener {
    private MSTCentralManagerListener mstCentralManagerListener;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;

    private static final String TAG;
    //Feature Manager
    private MistBeaconManager mistBeaconManager;
    private MistWifiManager mistWifiManager;
    private MistLocationManager mistLocationManager;
    private MistSensorManager mistSensorManager;

    // Handler and Runnable section
    private volatile Handler healthHandler;
    private volatile HandlerThread healthHandlerThread;
    private volatile Handler sendMethodHandler;
    private volatile HandlerThread sendMethodHandlerThread;
    private Runnable sendMethodTask;
    Runnable waitForHealthPong;

    private Runnable testLabRunnable;
    private Handler testLabTimer;
    private Runnable testLabRunnable2;
    private Handler testLabTimer2;

    //vars
    private boolean isAppStarted;
    private double lastHealthCheckPass;
    private boolean didReceiveHealthCheckPingResponse;
    protected static String tag;



    private int backgroundSendCounter;

    private MistWebSocketManager webSocketManagerProducer;

    private long sendStart;

    private volatile boolean isConnected;
    private volatile boolean isInternetConnection;
    private boolean isConnectionUnderway;
    private volatile boolean isConnectionToWebSocketInitated;
    private long seqNum;
    private long webSocketCounter;
    private long noBeaconsHeard;
    private long mapChangeCounter;

    private Application application;
    private String sdkName;
    private String mapIdFromLEResult;

    private int webSocketReconnectCounter;
    private ArrayList<JSONObject> noInternetCache;

    private JSONArray mapCache;
    private ArrayList<String> mapIDCache;

    private AppMode appMode;
    private BackgroundState backgroundState;
    private boolean isWifiCollectionOn;
    private boolean isLocationCollectionOn;

    private static volatile boolean isSentAlertInternetReachable;

    private boolean isInTestingLab;
    private int numMessageSentWithNoResponseCounter;

    //health check vars
    private boolean isSendingHealthCheck;
    Date lastInternetReachableAlert;
    Date lastInternetDown;
    private boolean isReconnect;

    private boolean isFirstTime;
    private boolean canShowMarker;

    private ScheduledExecutorService scheduledExecutorServiceHealthCheck;
    private ScheduledFuture scheduledFutureHealthCheck;

    private final Lock lock;

    public static boolean ERROR;
    public static boolean WARN;
    public static boolean INFO;
    public static boolean DEBUG;
    public static boolean VERBOSE;

       /**
        * Three outcomes. With internet, no attempt in flight and not connected, a new connect
        * starts. If an attempt is already in flight, only an alert is sent. In every other case,
        * including no internet, the in-flight flag is cleared so a later call can try again.
        */
       private synchronized void reconnectConnection(){
        if ( isInternetConnection && !isConnectionToWebSocketInitated && !isConnected) {
            // The flag is set before connectToMist so overlapping calls take the second branch
            // instead of opening a second socket. onConnected, onDisconnected and onError clear it
            // again.
            isConnectionToWebSocketInitated = true;
            HashMap<String,String> connectionAttempt = new HashMap<String,String>();
            connectionAttempt.put("Attempting Connection",String.format("%s",new Date()));
            if (getIfShouldSendAlerts()) {
                MistAlertMechanism.sendConnectionStats(connectionAttempt, getMistUUID());
            }

            if (INFO) {
                MistLog.i(tag, "Attempting to reconnect to websocket if possible");
            }
            if (mstCentralManagerListener != null) {
                mstCentralManagerListener.receivedLogMessageForCode("Attempting to reconnect to websocket if possible", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeConnecting);
            }
            if (mstCentralManagerIndoorOnlyListener!=null){
                mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Connecting to web-socket",MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeConnecting);
            }
            isAppStarted = false;
            webSocketReconnectCounter = 0;
            webSocketManagerProducer.connectToMist();
        } else if (isInternetConnection && isConnectionToWebSocketInitated){
            if (INFO) {
                MistLog.i("Mist Info", "Reconnection to websocket initiated already");
            }
            if (getIfShouldSendAlerts()) {
                sendAlerts("Attempting reconnect","Msg");
            }
        } else {
            isConnectionToWebSocketInitated = false;
        }
    }

    /**
     * Pending send and health callbacks are removed before the socket is closed, so a queued task
     * does not run against a disconnected socket. Exceptions are logged and swallowed, so the lock
     * is always released.
     */
    private synchronized void terminateLocationUpdates(){
        lock.lock();
        try {
            if (VERBOSE){
                MistLog.v(sdkName,"Mist Manager Stop");
            }
            mapIdFromLEResult = null;
            if (sendMethodHandler !=null) {
                sendMethodHandler.removeCallbacks(sendMethodTask);
            }

            if (healthHandler!=null) {
                healthHandler.removeCallbacks(waitForHealthPong);
            }

            //Disconnect From Web Socket
            isAppStarted = false;
            System.out.println("Terminate Location Updates -- Disconnect");
            if (webSocketManagerProducer!=null){
                webSocketManagerProducer.disconnect();
            }
            canShowMarker = false;
            stopImAlive();
        } catch(Exception e){
            if (ERROR) {
                MistLog.e(sdkName, "Exception while terminateLocationUpdates");
            }
        } finally {
            lock.unlock();
        }
    }

    private synchronized void stopAllManagers(){
        lock.lock();
        try {

        // WiFi and location managers are stopped only while their collection flag is on. Beacon
        // and sensor managers are stopped and destroyed whenever they exist.
        if (isWifiCollectionOn) {
            if (mistWifiManager != null) {
                mistWifiManager.stop();
                mistWifiManager = null;
                isWifiCollectionOn = false;
            }
        }

        if (mistLocationManager!=null){
            if (isLocationCollectionOn){
                isLocationCollectionOn =false;
                mistLocationManager.stop();
                mistLocationManager =null;
            }
        }

        if (mistBeaconManager!=null){
            mistBeaconManager.stop();
            mistBeaconManager.destroy();
            mistBeaconManager = null;
        }

        if (mistSensorManager!=null){
            mistSensorManager.stop();
            mistSensorManager.destroy();
            mistSensorManager=null;
        }
        } catch (Exception e) {
            if (ERROR) {
                MistLog.e(sdkName, "Exception while stopAllManagers");
            }
        } finally {
            lock.unlock();
        }
    }

    private synchronized void stopForBackground(){
        // stopAllManagers and terminateLocationUpdates lock the same lock again from inside this
        // call. The lock must therefore be reentrant, as the synchronized monitor already is.
        lock.lock();
        try {
            stopAllManagers();
            terminateLocationUpdates();
        } catch (Exception e) {
            if (ERROR) {
                MistLog.e(tag, "Exception in  stopForBackground" + e.getMessage());
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Order matters. Collection managers stop first, then the socket closes, then the handler
     * threads quit. quitSafely lets messages that are already due run before the looper ends. The
     * handlers are nulled so they are recreated on the next start.
     */
    public synchronized void stop(){
        lock.lock();
        try {
            stopAllManagers();
            terminateLocationUpdates();

            stopPrepareDataTask();

            if (sendMethodHandler != null) {
                sendMethodHandler.removeCallbacks(sendMethodTask);
                sendMethodHandler = null;
            }
            if (sendMethodHandlerThread != null) {
                sendMethodHandlerThread.quitSafely();
                sendMethodHandlerThread = null;
            }
            if (healthHandler != null) {
                healthHandler.removeCallbacks(waitForHealthPong);
                healthHandler = null;
            }
            if (healthHandlerThread != null) {
                healthHandlerThread.quitSafely();
                healthHandlerThread = null;
            }
        } catch (Exception e) {
            if (ERROR) {
                MistLog.e(tag, "Exception in  stop" + e.getMessage());
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Calling this again cancels a pending countdown before scheduling a new one. The tests start
     * after 30 one-second ticks, roughly 30 s.
     */
    public void startTestsForDurationInMins(final long duration){
        if (testLabTimer2 != null) {
            if (testLabRunnable2 != null) {
                testLabTimer2.removeCallbacks(testLabRunnable2);
                testLabRunnable2 = null;
            }
            testLabTimer2 = null;
        }

        HandlerThread thread = new HandlerThread("TestLab2");
        thread.start();
        testLabTimer2 = new Handler(thread.getLooper());

        // A one-element array is used so the anonymous Runnable can change the count.
        final int[] counter = {0};
        testLabRunnable2 = new Runnable() {
            public void run() {
                if (counter[0] == 30) {
                    testLabTimer2.removeCallbacks(testLabRunnable2);
                    testLabRunnable2 = null;
                    testLabTimer2 = null;

                    startTestsNowForDurationInMins(duration);
                } else {
                    counter[0]++;
                    testLabTimer2.postDelayed(testLabRunnable2, 1000);
                }
            }
        };
        testLabTimer2.postDelayed(testLabRunnable2, 1000);
    }

    private void startTestsNowForDurationInMins(final long duration){
        // Tests start only if none are running and listOfVBLEs has at least one entry.
        if (!isInTestingLab){
            if ((MistFilterManager.listOfVBLEs!=null) && (MistFilterManager.listOfVBLEs.keySet().size() >0)) {
                startTests(duration);
            } else {
                isInTestingLab = false;
            }
        }
    }

    /**
     * Elements are copied in iteration order. A null element throws on intValue().
     */
    public static Integer[] convertIntegers(ArrayList<Integer> integers)
    {
        Integer[] numbers = new Integer[integers.size()] ;
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < numbers.length; i++)
        {
            numbers[i] = iterator.next().intValue();
        }
        return numbers;
    }

    private void startTests(final long duration){

        // The flag is set before the checks. If the beacon manager is null, the method returns
        // with the flag still set and no timer running.
        isInTestingLab = true;
        if ((MistFilterManager.listOfVBLEs!=null) && (MistFilterManager.listOfVBLEs.size() >0)){

            if (mistBeaconManager != null) {
                mistBeaconManager.setTestLabParametersArray(MistFilterManager.listOfVBLEs);
            }
            else {
                return;
            }

            if (testLabTimer != null) {
                if (testLabRunnable != null) {
                    testLabTimer.removeCallbacks(testLabRunnable);
                    testLabRunnable = null;
                }
                testLabTimer = null;
            }

            HandlerThread thread = new HandlerThread("TestLab");
            thread.start();
            testLabTimer = new Handler(thread.getLooper());

            final int[] counter = {0};
            testLabRunnable = new Runnable() {
                public void run() {
                    // The timer ticks once per second until duration*60 ticks. For example,
                    // duration 5 gives 300 ticks, about five minutes, after which the testing flag
                    // is cleared.
                    if (counter[0] == duration*60) {
                        isInTestingLab = false;
                        testLabTimer.removeCallbacks(testLabRunnable);
                        testLabRunnable = null;
                        testLabTimer = null;
                    } else {
                        counter[0]++;
                        testLabTimer.postDelayed(testLabRunnable, 1000);
                    }
                }
            };
            testLabTimer.postDelayed(testLabRunnable, 1000);
        }
    }

    public boolean checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (cm!=null) {
            activeNetworkInfo = cm.getActiveNetworkInfo();
        }
        isInternetConnection = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        if ((activeNetworkInfo!=null) && (mstCentralManagerDebugListener!=null)){

            // TrafficStats counts bytes since boot, so these are running totals rather than
            // per-call deltas. Dividing by 1024 gives kilobytes, e.g. 2,097,152 bytes becomes
            // 2048.0. Totals cover every interface; the mobile branch covers only cellular.
            if (activeNetworkInfo.getType()!=ConnectivityManager.TYPE_MOBILE){
                /* values reported in kilobytes */
                double received = ((double)(TrafficStats.getTotalRxBytes()))/1024.0;
                double sent = ((double)(TrafficStats.getTotalTxBytes()))/1024.0;
                mstCentralManagerDebugListener.onOSProvidedPacketStatsUpdated(received, sent, new Date());
            } else if (activeNetworkInfo.getType()==ConnectivityManager.TYPE_MOBILE){
                double received = ((double)(TrafficStats.getMobileRxBytes()))/1024.0;
                double sent = ((double)(TrafficStats.getMobileTxBytes()))/1024.0;
                mstCentralManagerDebugListener.onOSProvidedPacketStatsUpdated(received, sent, new Date());
            }
        }
        if (isInternetConnection) {

            if(activeNetworkInfo!=null) {
                if (activeNetworkInfo.getType()!=ConnectivityManager.TYPE_WIFI){
                    // Off WiFi, the alert goes out only if an earlier alert time exists and is
                    // more than 60 s old. For example, 61,000 ms since the last one passes; 59,000
                    // ms does not.
                    if ((lastInternetReachableAlert!=null)&& (((new Date()).getTime() - lastInternetReachableAlert.getTime()) > 60*1000)) {
                        //throttle alerts to once a minute
                        lastInternetReachableAlert = new Date();

                        if (!isSentAlertInternetReachable && getIfShouldSendAlerts()) {
                            sendAlerts("Internet reachable","Msg");
                            isSentAlertInternetReachable = true;
                        }
                    }
                } else {
                    // On WiFi there is no time throttle. The static flag alone limits this to one
                    // alert until the network is next seen as down with alerts enabled.
                    if (!isSentAlertInternetReachable && getIfShouldSendAlerts()) {
                        sendAlerts("Internet reachable","Msg");
                        isSentAlertInternetReachable = true;
                    }
                }
            }
            MistLogParameters.getLoggingLevel();
        }  else {
            if (getIfShouldSendAlerts()) {
                isSentAlertInternetReachable = false;
                sendAlerts("Internet not reachable","Alert");
            }
            if (lastInternetDown==null) {
                lastInternetDown = new Date();
            }
            // The gap is measured from the first time the network was seen down. The socket is
            // closed only once that gap reaches 3000 ms and a connection is still open, so shorter
            // drops keep the socket.
            long diff = System.currentTimeMillis() - lastInternetDown.getTime();
            if (diff >= (3*1000) && isConnected) {
                System.out.println("Internet blip -- Disconnect");
                webSocketManagerProducer.disconnect();
                isConnected=false;
            }
        }
        Log.v(TAG,"isInternetConnection:"+ isInternetConnection);
        return isInternetConnection;
    }

    public boolean isInternetAvailable()
    {
        try
        {
            // This starts an external ping process and blocks until it exits, so it must not run
            // on the main thread. It returns true only for exit code 0, and any exception gives
            // false.
            Process ipProcess = Runtime.getRuntime().exec("ping -c 1 www.google.com");
            int     exitValue = ipProcess.waitFor();
            return (exitValue == 0);
        }
        catch (Exception e) {e.getMessage();}

        return false;
    }

    private String transformStringToUUIDFormat(String str){
        // The input must be at least 24 characters or charAt throws. A 32-character string such as
        // 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef. Input
        // already dashed at 8, 13, 18 and 23 is returned unchanged.
        if (str.charAt(8) == '-' && str.charAt(13) == '-' && str.charAt(18) == '-' && str.charAt(23) == '-'){
            return str;
        }
        String str1 = str.substring( 0, 8 );
        String str2 = str.substring( 8, 12 );
        String str3 = str.substring( 12, 16 );
        String str4 = str.substring( 16, 20 );
        String str5 = str.substring( 20 );

        if (str.charAt(8) != '-'){
            str1 = str1+"-";
        }
        if (str.charAt(13) != '-'){
            str2 = str2+"-";
        }
        if (str.charAt(18) != '-'){
            str3 = str3+"-";
        }
        if (str.charAt(23) != '-'){
            str4 = str4+"-";
        }

        return str1+str2+str3+str4+str5;
    }

    @Override
    public void onConnected(WebSocket conn) {
        isConnectionUnderway = false;
        if (DEBUG){
            MistLog.d(tag, "Connected to Mist Systems");
        }
        System.out.println("SDK To Mist Cloud Connection Check: Connected");
        MistLog.i(tag, "Connected to Mist Systems");

        if (mstCentralManagerListener!=null) {
            mstCentralManagerListener.receivedLogMessageForCode("Connected", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeConnected);
        }
        if (mstCentralManagerIndoorOnlyListener!=null){
            mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Connected", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeConnected);
        }
        isConnected = true;

        // The size is read once, so the loop runs exactly once per message cached when the
        // connection opened. Each resend carries its stored TimeMs, or 0 if the field is missing,
        // and takes the next seqNum.
        if (noInternetCache!=null && noInternetCache.size() >0) { //send out bodies from cache
            int size = noInternetCache.size();
            for (int i = 0; i < size; i++) {
                JSONObject lastJSONObjectDidNotReceive = popFromNoInternetCache();
                lastJSONObjectDidNotReceive = addFlagToRequestsInCache(lastJSONObjectDidNotReceive);

                long timeMs = 0;
                try {
                    timeMs = lastJSONObjectDidNotReceive.getLong("TimeMs");
                } catch (JSONException e) {
                    if (ERROR) {
                        MistLog.e(tag, "JSON Exception " + e.getMessage());
                    }
                }

                webSocketManagerProducer.sendCompressedData(MistCompression.getCompressedStream(lastJSONObjectDidNotReceive), seqNum, webSocketCounter, true, timeMs);
                seqNum += 1;
            }
            if (noInternetCache==null){
                noInternetCache = new ArrayList<JSONObject>();
            }
        }

        mapCache = null;
        mapIDCache = null;
        if (appMode == AppMode.BACKGROUND) {
            backgroundState = BackgroundState.Sending;
            backgroundSendCounter = 0;
            sendStart = 0;
        }
        mapIdFromLEResult = null;
        if (VERBOSE){
            MistLog.v(tag, String.format(Locale.US, "Map cache is null"));
        }
        numMessageSentWithNoResponseCounter = 0;
        // seqNum is reset only after the cached messages have gone out, so new traffic on this
        // connection restarts at 1.
        seqNum = 1;
        noBeaconsHeard = 0;
        mapChangeCounter = 0;
        webSocketCounter += 1;
        // isFirstTime is false only when an earlier disconnect with code 998 or 999 set
        // isReconnect.
        if (!isReconnect) {
            isFirstTime = true;
        } else {
            isFirstTime = false;
        }
        isConnectionToWebSocketInitated = false;
    }


    @Override
    public void onDisconnected(WebSocket conn, int code, String reason) {
        isConnectionUnderway = false;
        System.out.println("health: Disconnected from Mist Systems " + reason +  " Code" + code);
        if (DEBUG){
            MistLog.d(tag, "Disconnected from Mist Systems " + reason + " Code" + code);
        }
        // Both 998 and 999 mark the next connection as a reconnect, which makes onConnected set
        // isFirstTime to false.
        if (code == 998) {
            if (ERROR) {
                MistLog.e ("Mist Health Check", "Ping to the websocket failed");
            }
            isReconnect = true;
        } else if (code == 999) {
            if (ERROR) {
                MistLog.e (tag, "Ping to the websocket failed");
            }
            isReconnect = true;
        } else if (WARN) {
            MistLog.w(tag, "Disconnected from Mist Systems " + reason + " Code" + code);
        }

        // Both flags are cleared so reconnectConnection can start a fresh attempt.
        isConnected=false;
        isConnectionToWebSocketInitated = false;
        MistLog.i(tag, "Disconnected from Mist cloud");
        if (mstCentralManagerListener!=null) {
            mstCentralManagerListener.receivedLogMessageForCode("Disconnected", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDisconnected);
        }

        if (mstCentralManagerIndoorOnlyListener!=null){
            mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Disconnected", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDisconnected);
        }

    }
    @Override
    public void onHealthCheck(WebSocket conn, String msg) {
        //response to a health check ping
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        System.out.println("Socket: HEALTH CHECK CLEARED: Received health check response");
        if (mstCentralManagerListener!=null) {
            mstCentralManagerListener.receivedLogMessageForCode("Health check passed", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeHealthCheck);
        }

        if (mstCentralManagerIndoorOnlyListener!=null){
            mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Health check passed", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeHealthCheck);
        }
        isSendingHealthCheck = false;
        // Cancelling with true interrupts the pending health-check task if it is already running.
        // Both references are then dropped.
        if (scheduledFutureHealthCheck!=null) {
            scheduledFutureHealthCheck.cancel(true);
        }
        scheduledFutureHealthCheck = null;
        scheduledExecutorServiceHealthCheck = null;
    }

    @Override
    public void onReceivedTime(WebSocket conn, String msg) {
        // A time message also counts as proof the socket is alive.
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
    }

    @Override
    public void onError(Exception ex) {
        isConnectionUnderway = false;
        // The in-flight and connected flags are cleared so a later reconnectConnection call is not
        // blocked by the failed attempt.
        isConnectionToWebSocketInitated = false;
        String stacktrace = MistExceptionUtils.exceptionStackTraceToString(ex);
        MistLog.d(tag, "onError: stacktrace = '"+ stacktrace +"'");

        ex.printStackTrace();

        isConnected=false;
    }

}
