package com.dranotia.android;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.deadReckoning.MistDeadReckoning;
import com.dranotia.android.deadReckoning.filter.LPFilter;
import com.dranotia.android.deadReckoning.filter.averaging.MeanFilter;
import com.dranotia.android.listeners.DetailedDotListener;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLogParameters;
import com.dranotia.android.logging.MistLoggingLevelListener;
import com.dranotia.android_framework.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONArray;
import org.json.JSONObject;

public class MSTCentralManager implements MistWebSocketListener, MistRestApiQueryResponseListener, MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistLoggingLevelListener, MistVirtualBeaconListener {

    public static final String RECORDING_STATUS = "RecordingStatus";
    public static final String RECORDING_IN_PROGRESS = "IN_PROGRESS";
    public static final String RECORDING_COMPLETED = "COMPLETED";

    private static final String kAppModifiedLocationTopic = "ondemand-location-zone";

    private static final String TAG = "MSTCentralManager";
    private static final String TAGFORGO = "GoLogApp";

    /**
     * Milliseconds.
     */
    private static final int INTERNET_DOWN_TOLERANCE = 3000;

    private static final int SEND_DURATION = 1000;

    private static final int NO_RESPONSE_IDLE_TIME = 8;
    protected static double NETWORK_LATENCY_THRESHOLD_MS = 1000;
    /**
     * Background timing is in minutes and is converted to milliseconds where it is compared
     * against System.currentTimeMillis.
     */
    private static final double BACKGROUND_SEND_DURATION = 1; // In minutes
    private static final double BACKGROUND_REST_DURATION = 10; // In minutes


    /**
     * Static and volatile, so the alert flags are shared by all instances and read across threads.
     */
    private static volatile boolean isSentAlertInternetReachable;
    private static volatile boolean isSentAlertBeaconHeard;

    private static int logLevel = 1;
    private static int userLogLevel = 1;
    /**
     * Flag for Log data
     */
    public static boolean ERROR;
    public static boolean WARN;
    public static boolean INFO;
    public static boolean DEBUG;
    public static boolean VERBOSE;

    // Derive the log flags from the initial log level
    static {
        int level = logLevel;
        ERROR = level > 0;
        WARN = level > 1;
        INFO = level > 2;
        DEBUG = level > 3;
        VERBOSE = level > 4;
    }

    /**
     * Static and volatile, so a change made on one thread is seen by the send and prepare threads.
     */
    private static volatile boolean shouldSend = false;

    private String defaultAPHUUID;
    /**
     * Protected and static, so every instance and subclass logs under one shared tag.
     */
    protected static String tag = "MSTCentralManager";
    public final String DATA_COLLECTION_START = "start";
    public final String DATA_COLLECTION_ACCURACY = "accuracy";

    public final String DATA_COLLECTION_STOP = "stop";
    public final String DATA_COLLECTION_NONE = "none";
    /**
     * Defaults to the high-battery, high-accuracy mode until it is changed.
     */
    private volatile BatteryUsage batteryUsage = BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY; // Set it for high battery usage and high accuracy
    private long timeSent = -1;
    // SDK name
    private String sdkName;
    private String sdkVersion;
    public boolean shouldCompressData = true;
    private int beaconSlidingWindow = 1;
    private boolean shouldSendRawRSSIs = true;
    private boolean shouldSendAllSensorInformation = true;
    // Beacons which are not on the map currently active
    private String beaconsNotOnMap = null;
    // Set this flag if we are collecting data in the MIST test lab
    private boolean isInTestingLab = false;
    private boolean isFirstTime;
    private long restStart;
    private long sendStart;
    // Heading/Altitude Old information so that we can check whether we have anything new
    private JSONArray updatedHeading = null;
    private JSONArray updatedAltitude = null;
    private JSONArray updatedGyroscope = null;
    private JSONArray updatedRawAcceleration = null;
    private JSONArray updatedGravity = null;
    private JSONArray updatedMagneticField = null;
    private JSONArray updatedUncalibratedGyroscope = null;
    private JSONArray updatedGeomagneticRotationVector = null;
    private JSONArray updatedRotationVector = null;
    private JSONArray updatedGameRotationVector = null;
    private boolean shouldUpdateAppAboutHeadingAccuracy = false;
    private JSONArray updatedLinearAcceleration = null;
    private JSONArray updatedMagneticHeading = null;
    private String hostname;
    private String hostUri;

    private MistBeaconManager mistBeaconManager;

    private HashMap<String, HashMap<Integer, Integer[]>> vBLEList;

    private MistCommonManager mistCommonManager;

    private MistSensorManager mistSensorManager;

    private MistLocationManager mistLocationManager;

    private MistWifiManager mistWifiManager;

    private MSTOrgCredentialsManager mistOrgCredentialsManager;

    MistLoggingMetricsHub mistLoggingMetricsHub;

    private MSTMap mstMap;

    private MistRestApiManager mistRestApiManager;
    private boolean shouldSendKeepAlive;
    Handler keepAliveHandler;
    HandlerThread keepAliveHandlerThread;

    private MistVirtualBeaconManager mistVirtualBeaconManager;
    private Date vbeaconSpotDate;

    private volatile Handler sendMethodHandler;
    private volatile HandlerThread sendMethodHandlerThread;

    private volatile Handler prepareDataHandler;
    private volatile HandlerThread prepareDataHandlerThread;

    private Date startTime;
    private Date endTime;
    private Date currentDateTime;
    private TimeZone tz;
    private volatile boolean isInternetConnection = false;
    private volatile boolean isConnectionToWebSocketInitated = false;
    private boolean isMapRequested = false;
    private boolean isStoreSiteMapListToLocalCloudCalled = false;

    private int webSocketReconnectCounter = 0;
    private String staticCollectionTopic;
    private String logTopic;

    /**
     * Background Work.
     */
    private boolean shouldWorkInBackground = false;
    private boolean isInBackground = false;
    private ScheduledExecutorService backgroundScheduledExecutorService;
    private ScheduledFuture backgroundScheduledFuture;

    private double sendDurationInBackgroundInMins = BACKGROUND_SEND_DURATION;
    private double restDurationInBackgroundInMins = BACKGROUND_REST_DURATION;
    private AppMode appMode = AppMode.FOREGROUND;
    private BackgroundState backgroundState = BackgroundState.Unknown;
    private boolean didJustMoveBackToForeground = false;
    private ScheduledFuture scheduledFutureHealthCheck;
    private ScheduledExecutorService scheduledExecutorServiceHealthCheck;
    private int sensorScanningRate = -1;
    public boolean shouldSwitchToOSLocation;
    private int backgroundSendCounter = 0;
    private boolean shouldStopAndDisconnect = false;
    private boolean didReceiveLocationResponse = false;
    private String appName;

    private String appVersion;

    private String clientName;
    private JSONObject clientInformation;

    private boolean isAppStarted;
    private boolean isConnectionUnderway;

    private boolean isUpdateTime = false;

    /** Object for Lock **/
    private final Lock lock = new ReentrantLock();

    // A container object
    private JSONObject messageObject = new JSONObject();
    // The JSON Object Queue

    public static final int NO_INTERNET_CACHE_MAX_SIZE = 30;
    /**
     * Bounded at 30 entries. Once it is full, offer returns false and add throws, so a caller must
     * choose how overflow is handled.
     */
    private ArrayBlockingQueue<JSONObject> messageObjectBlockingQueue = new ArrayBlockingQueue<>(NO_INTERNET_CACHE_MAX_SIZE);
    private volatile Handler healthHandler;
    private volatile HandlerThread healthHandlerThread;
    public static final int HEALTH_CHECK_PING_COUNT = 3;
    private int sentCount = 0;
    private int counterSinceLastRestRequest = 0;
    private boolean didGetBeacons = false;
    public boolean shouldEnableDebugInfo = true;
    private boolean isReconnect = false;
    public boolean shouldSendLocationResponseAlways = true;

    private boolean isSendingHealthCheck = false;
    private boolean isLastKnownLocationResponsePossible = false;
    private boolean didReceiveHealthCheckPingResponse = false;

    /**
     * Tick budget for the pong wait. At 100 ms per tick, 500 is about 50 s.
     */
    private int healthCheckCounter = 500;

    private double pressure = 0;

    private ArrayList<JSONObject> noInternetCache = new ArrayList<>();
    long noInternet;
    private long noBeaconsHeard;

    private double lastHealthCheckPass;

    /**
     * Health-check and dead-reckoning thresholds are static, so every instance shares them.
     */
    private static int HEALTH_CHECK_THRESHOLD = 8;
    private static int DEAD_RECKONING_THRESHOLD = 2;

    /**
     * Below variables are added for debugging purpose.
     */
    private long timeOfLastEpResponse = 0;
    private long lastSeqNumber = 0;
    private double lastEpRequestMagneticHeading = 0;
    private double lastOffset = 0;
    private double lastSpeed = 0;

    private double lastTimeDeadReckoningEstimateCalculated = 0;

    private String environment = "Production";
    private long responseLatency = -1;
    private double backendLatency = -1;
    private long responseSeqNum = -1;
    private long totalRequests;
    private long totalResponses;
    private long unansweredRequests = -1;
    private long timedOutRequests = -1;
    private long responseWebsocketCounter = -1;

    private long webSocketCounter;
    private String mapIdFromLEResult = "";
    /**
     * Protected and static, so subclasses in the package can change these thresholds for all
     * instances.
     */
    protected static int TCP_SOCKET_RESTART_THRESHOLD = 5;
    protected static int NULL_MAP_THRESHOLD = 8;
    private static int OS_LOCATION_THRESHOLD = 8;

    private Handler testLabTimer;
    private Runnable testLabRunnable;
    private Handler testLabTimer2;
    private Runnable testLabRunnable2;
    protected String testString;
    protected String responseString;
    private ArrayList<String> mapIDCache;
    private JSONArray mapCache;
    private long mapChangeCounter;

    private static final int NUM_OF_SIGNIFICANT_DIGITS = 3;
    private static final String FILENAME = "walkabout_test_results";
    private static final int FILTER_VALUE = 5;

    private String[] beaconArray;
    private String[] siteIdArray;
    private String comment = "";
    private boolean isCommentingModeOn;
    private int commentCounter;
    private int startX;
    private int startY;
    private LatLng location;
    private DetailedDotListener detailedDotListener;
    private Date commentTime;
    private SimpleDateFormat df;

    private boolean dDead;
    private LatLng mapOrigin;
    private int endX = -1;
    private int endY = -1;
    private boolean enableDebugLogging;
    private int staticX = 0;
    private int staticY = 0;
    private boolean didSpotVbeacon = false;
    private boolean isDataCollectionOn;
    private boolean isLocationCollectionOn;
    private boolean isWifiCollectionOn;
    private boolean isSmoothingOn;
    private int walkSecondsCounter = 0;
    private String walkToolTopic;
    private boolean hasStartedWriting = false;
    private String collectionStatus = "none";
    private LatLng commentedLocation;
    private int collectionCounter = 0;
    private String rfRecordingId;
    private String waypointName;
    private String walkComment = "";
    private boolean canShowMarker;
    private String dateMarkerVisited;
    private boolean isFileContentsForWalkAlreadySent = true;

    public static final String WAYPOINT_NODE_NAME = "WaypointName";

    private static final int SEND_REST_REQUEST = 28800;
    Date lastInternetDown;
    private double velocity;
    private double slope;

    private boolean didAppModifiedLocationXY;
    private boolean useOffset;
    private boolean isDeadReckoning;
    private double lastX;
    private double lastY;
    private int compassOffset;
    Date lastInternetReachableAlert = new Date();
    private String topic ;
    public boolean shouldSendPressure = true;
    private double appModifiedLocationX = -1;
    private double appModifiedLocationY = -1;
    private LatLng appModifiedLocationLatLong;
    private ArrayList<Double> xPrevious;
    private ArrayList<Double> yPrevious;
    private MSTPoint relativeLocation;
    private int numMessageSentWithNoResponseCounter;
    private long currentTimeInMilliseconds;
    JSONObject leDotEstimate;
    JSONObject drDotEstimate;
    private boolean isDRUnitTestModeEnabled = false;
    private boolean isWriteDRResultEnabled = false;
    private boolean isSnapToPathForDREnabled = false;
    private static final int PRUNE_LIMIT = 100;
    /**
     * Built once per manager with a 12-sample mean filter on the offset and a 0.8 low-pass filter
     * on the magnetic input.
     */
    private MistDeadReckoning mistDeadReckoning = new MistDeadReckoning().setOffsetFilter(new MeanFilter(12)).setMagneticFilter(new LPFilter(0.8));

    private int siteSurveySelectedIndex = -1;
    private boolean snappedDR = true;

    private static int CACHE_USAGE_COUNTER = 10;
    private volatile boolean isConnected;

    /**
     * Runs every 100 ms while healthHandler is set and sends a ping on each tick. It stops when
     * the counter drops below zero or a pong has been seen. From the initial 500 that is about 501
     * ticks, roughly 50 s.
     */
    Runnable waitForHealthPong = new Runnable() {
        @Override
        public void run() {
            // The next tick is posted before the counter is checked, so clearing healthHandler is
            // what ends the loop. The end condition below does not stop it.
            if (healthHandler != null) {
                healthHandler.postDelayed(this, 100);
            }
            healthCheckCounter--;
            // Responsibility of send Ping each time, to ensure pong message received or not

            sendHealthCheckPings();

            // The countdown ends here with one of two results. Without a pong the producer socket
            // is closed and isConnected is cleared. With a pong the pass time is recorded and both
            // listeners are told.
            if ((healthCheckCounter < 0) || didReceiveHealthCheckPingResponse) {

                System.out.println("Socket: CANCEL as didReceiveHealthCheckPingResponse = " + (didReceiveHealthCheckPingResponse ? "true" : "false"));
                // ok to kill the healthCheck Thread.
                if (scheduledFutureHealthCheck !=null) {
                    scheduledFutureHealthCheck.cancel(true);
                }
                scheduledFutureHealthCheck = null;
                scheduledExecutorServiceHealthCheck = null;

                isSendingHealthCheck = false;
                if (!didReceiveHealthCheckPingResponse) {
                    webSocketManagerProducer.disconnect();
                    isConnected = false;
                } else {
                    lastHealthCheckPass = System.currentTimeMillis();
                    if (mstCentralManagerListener !=null) {
                        mstCentralManagerListener.receivedLogMessageForCode("Health check passed", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeHealthCheck);
                    }
                    if (mstCentralManagerIndoorOnlyListener !=null) {
                        mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Health check passed", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeHealthCheck);
                    }
                }
            } else if (healthCheckCounter % 800 == 0 ) {
                if (!didReceiveHealthCheckPingResponse) {
                    System.out.println("Socket: HealthCheckCounter: " + healthCheckCounter);
                    if (webSocketManagerProducer != null) {
                        webSocketManagerProducer.flushOutStream();
                    }
                }
            }
        }
    };

    // Repeats every second while the send handler is alive
    private Runnable sendMethodTask = new Runnable() {
        @Override
        public void run() {
            // Reposting only while the handler is set means setting it to null stops the
            // one-second loop after the current run.
            if (sendMethodHandler != null) {
                sendMethodHandler.postDelayed(this, 1000);
                sendMethod();
            }
        }
    };

    // Repeats every second while the prepare-data handler is alive
    private Runnable prepareDataTask = new Runnable() {
        @Override
        public void run() {
            // Same rule as the send loop: a null handler ends the loop.
            if (prepareDataHandler != null) {
                prepareDataHandler.postDelayed(this, 1000);
                prepareData();
            }
        }
    };

    // Stops the managers on entering rest and resumes updates once the rest duration has passed
    private Runnable backgroundRunnableTask = new Runnable() {
        @Override
        public void run() {
            if (backgroundState == BackgroundState.Resting) {
                // The first tick after entering rest tears the managers down. Clearing the flag
                // first keeps later ticks from stopping them again.
                if (shouldStopAndDisconnect) {
                    if (VERBOSE) {
                        MistLog.v(tag, "Just entering rest. Need to terminate managers");
                    }
                    shouldStopAndDisconnect = false;
                    System.out.println("Terminate Location Updates -- Resting");
                    stopForBackground();
                } else {
                    if (VERBOSE) {
                        MistLog.v(tag, "Continuing to rest");
                    }
                    // The rest length is kept in minutes. With the default 10, rest ends once 10 *
                    // 60 * 1000 = 600000 ms have passed since restStart.
                    if (System.currentTimeMillis() - restStart > restDurationInBackgroundInMins * 60.0 * 1000.0) {
                        if (VERBOSE) {
                            MistLog.v(tag, "Rest duration is over");
                        }
                        // Moving out of Resting before resuming means later ticks skip this
                        // branch. Updates are therefore resurrected only once per rest period.
                        backgroundState = BackgroundState.Transition;
                        ressurectLocationUpdates();
                    }
                }
            }
        }
    };

    // Sends a heartbeat every second while the keep-alive handler is alive
    final Runnable ImAliveTask = new Runnable() {
        @Override
        public void run() {
            if (keepAliveHandler != null) {
                // The repost happens whether or not a heartbeat was sent. Switching keep-alive
                // back on resumes heartbeats without restarting the task.
                if (getIfShouldSendKeepAlive()) {
                    MistAlertMechanism.sendHeartBeatwithMistID(getMistUUID());
                }
                keepAliveHandler.postDelayed(MSTCentralManager.this.ImAliveTask, 1000);
            }
        }
    };
    private long seqNum;
    private int responseCounter;
    private int noResponseIdleTimeCounter;
    private int requestCounter;
    private HashMap<String, Integer> requestInTimeIntsHistoric;
    private boolean shouldSendMetricsNow;
    private int receivedHandle;
    private String receivedMessage;

    private String mistUUID;

    /**
     * To decide to send alert or not
     */
    private HashMap<Integer, Integer[]> majorMinorMap;
    private static volatile boolean shouldSendAlerts;

    /**
     * Identifier to tell the iBeacon product for this app.
     */
    private String orgId;

    /**
     * Secret to identify the ibeaon company for this app.
     */
    private String orgSecret;

    /**
     * Web Socket Manager with connection to the server.
     */
    private MistWebSocketManager webSocketManagerProducer;

    /**
     * Android Application context
     */
    private Application application;

    /**
     * Pointer to callback interface to pass on all the alerts received by the MIST
     * server.
     */
    private MSTCentralManagerListener mstCentralManagerListener;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;

    /**
     * Private, so instances are created only from inside this class. The application must not be
     * null, because its context is read right away.
     */
    private MSTCentralManager(Application application, String orgId, String orgSecret) {
        this.orgId = orgId;
        this.orgSecret = orgSecret;
        Context context = application.getApplicationContext();

        if (VERBOSE) {
            MistLog.d(tag, "batteryUsage: " + getBatteryUsage());
        }
        /**
         * Set APH UUID
         */
        defaultAPHUUID = orgId;

        this.application = application;

        String sdkName = "Production-SDK-v4.0.1." + "-App-";

        mapIdFromLEResult = "";

        // The version suffix is optional. A missing package is only logged, and construction goes
        // on.
        try {
            sdkName += context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            if (ERROR)
                MistLog.e(tag, "NameNotFoundException while getting version. "
                        + e.getMessage());
        }

        this.sdkName = sdkName;

        this.mistUUID = MistIDGenerator.getMistUUID(application.getApplicationContext());
        try {
            // Falls back to "1.3.0" whenever the resource cannot be read, so sdkVersion is never
            // left null here.
            this.sdkVersion = application.getApplicationContext().getString(R.string.mist_sdk_version);
        } catch (Exception e) {
            if (ERROR)
                MistLog.e(tag, "Error in fetching SDK version " + e.getMessage());
            this.sdkVersion = "1.3.0";
        }
        // The log parameters get the device id before any debug output below. This instance
        // becomes their level listener before the constructor has finished.
        MistLogParameters.setUUID(mistUUID);
        MistLogParameters.setLogListener(this);

        // Marks the first pass so later code can tell a fresh start from a repeat.
        this.isFirstTime = true;

        if (DEBUG) {
            MistLog.d(tag, String.format(Locale.US, "*** MIST ID = %s ***", this.mistUUID));
            MistLog.d(tag, String.format(Locale.US, "*** ORG ID = %s ***", this.orgId));
        }
        initializeLatencyDebugData();

        // getDefaultAdapter returns null on a device without Bluetooth. In that case the static
        // flag keeps its default of false.
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            isBluetoothAvailable = BluetoothAdapter.getDefaultAdapter().isEnabled();
        }


    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    private boolean isSending = false;
    /**
     * Static, so every instance shares one Bluetooth state. The last constructor to run sets it.
     */
    private static volatile boolean isBluetoothAvailable;

}
