/*
 * Runs an Android indoor-location client on two looper threads that each tick once a second.
 * prepareData snapshots the beacon scan and the buffered sensor samples into a JSON packet and
 * publishes it as messageObject. sendMethod checks connectivity, takes that packet and hands it to
 * MistWebSocketManager, compressed or as plain JSON, or caches it while offline. Location replies
 * arrive through the socket and REST listener callbacks; receiveLocationData parses them, converts
 * map x/y to latitude and longitude around the map origin and informs the listeners. REST answers
 * chain from sites to beacons, and a chosen map leads to a virtual beacon query. Sensor callbacks
 * append to JSONArray buffers under a shared ReentrantLock that the packet builders also take when
 * they swap those buffers out, and a count of unanswered packets can start a ping loop that closes
 * the socket when nothing answers.
 */
package com.dranotia.android;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.deadReckoning.MistDeadReckoning;
import com.dranotia.android.deadReckoning.filter.LPFilter;
import com.dranotia.android.deadReckoning.filter.averaging.MeanFilter;
import com.dranotia.android.deadReckoning.path.Utility;
import com.dranotia.android.listeners.DetailedDotListener;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLogParameters;
import com.dranotia.android.logging.MistLoggingLevelListener;
import com.dranotia.android.model.AppModeParams;
import com.dranotia.android.util.MapImageDownloader;
import com.dranotia.android.util.Utils;
import com.dranotia.android_framework.R;
import com.google.android.gms.maps.model.LatLng;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the central class for the library.<br>
 * The MSTCentralManager aggregates all the other underlying activities and provides the user interface for the API through various listener interfaces.
 *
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
 *
 * Central manager class. Handles logging level changes, beacon and location callbacks,
 * background scheduling, and the sensor data buffers that are collected into JSON arrays.
 *
 * Central hub for WebSocket, REST query, beacon and logging callbacks; every inbound message or
 * query result also marks the connection health check as passed.
 *
 * Receives callbacks from the socket, REST, beacon, sensor, logging and virtual-beacon managers
 * through the listener interfaces it implements.
 */
public class MSTCentralManager implements MistWebSocketListener, MistRestApiQueryResponseListener, MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistLoggingLevelListener, MistVirtualBeaconListener {

    /**
     * Key and values of the recording-status entry in a Marker object. getMarkerJSONObject writes
     * the same texts as literals, so a change here has to be made there as well.
     */
    public static final String RECORDING_STATUS = "RecordingStatus";
    public static final String RECORDING_IN_PROGRESS = "IN_PROGRESS";
    public static final String RECORDING_COMPLETED = "COMPLETED";

    /**
     * Same text that sendAppModifiedLocation and sendAppModifiedLocationXY produce by replacing
     * "mobile-client" in topic; for example, "mobile-client-staging" becomes
     * "ondemand-location-zone-staging".
     */
    private static final String kAppModifiedLocationTopic = "ondemand-location-zone";

    private static final String TAG = "MSTCentralManager";
    private static final String TAGFORGO = "GoLogApp";

    /**
     * Milliseconds the network may stay down before checkInternetConnection closes a live socket.
     * The clock starts at lastInternetDown, so an outage still at 2 s leaves the socket open, and
     * one that reaches 3 s disconnects it.
     */
    private static final int INTERNET_DOWN_TOLERANCE = 3000;

    /**
     * Delay in milliseconds between runs of sendMethodTask, also used for its first run in
     * startServicesAndUpdate. sendMethod itself also skips a send when less than 900 ms have
     * passed since timeSent.
     */
    private static final int SEND_DURATION = 1000;

    /**
     * Number of null location messages in a row, counted by receiveLocationData, after which a
     * health ping burst is tried and the count starts again from zero.
     */
    private static final int NO_RESPONSE_IDLE_TIME = 8;
    protected static double NETWORK_LATENCY_THRESHOLD_MS = 1000;
    /**
     * Default background send window in minutes. backgroundInformation and sendInformation
     * multiply it by 60 to get a packet allowance, so 1 minute allows 60 packets before resting.
     */
    private static final double BACKGROUND_SEND_DURATION = 1; // In minutes
    /**
     * Default rest window in minutes. backgroundRunnableTask compares it, times 60000, with the
     * milliseconds elapsed since restStart.
     */
    private static final double BACKGROUND_REST_DURATION = 10; // In minutes


    /**
     * Static, so every instance shares it. checkInternetConnection sends the "Internet reachable"
     * alert only while this is false and then sets it; the unreachable branch clears it, so the
     * next recovery alerts again.
     */
    private static volatile boolean isSentAlertInternetReachable;
    //flag for Beam, VBLE lost or clear
    private static volatile boolean isSentAlertBeaconHeard;

    // Log Level shared between all modules
    private static int logLevel = 1;
    /**
     * Level stored by setLogLevel. The ERROR to VERBOSE flags are derived from logLevel, not from
     * this field.
     */
    private static int userLogLevel = 1;
    // Indicating what logs to display
    /**
     * Flag for Log data
     * These flags are static, so setting a log level affects every instance. Each log call below
     * is guarded by the matching flag.
     */
    /**
     * Show errors if set to true
     */
    public static boolean ERROR;
    /**
     * Show warnings and above if set to true
     */
    public static boolean WARN;
    /**
     * Show info and above if set to true
     */
    public static boolean INFO;
    /**
     * Show debug and above if set to true
     */
    public static boolean DEBUG;
    /**
     * Show verbose debugging if set to true
     */
    public static boolean VERBOSE;

    // Derive the log flags from the initial log level
    static {
        // With the initial logLevel of 1 only ERROR is true. Each higher level turns on one more
        // flag, so level 4 gives ERROR, WARN, INFO and DEBUG but not VERBOSE. updateDebug repeats
        // this mapping at run time.
        int level = logLevel;
        ERROR = level > 0;
        WARN = level > 1;
        INFO = level > 2;
        DEBUG = level > 3;
        VERBOSE = level > 4;
    }

    //flags whether data should be sent
    /**
     * Static and volatile, so a change made on one thread is seen by the send and prepare threads.
     * This flag is static, so all instances share it. It is read on every send pass and passed to
     * send as it stands at that moment.
     */
    private static volatile boolean shouldSend = false;

    /**
     * Copied from orgId in the constructor and handed to MistBeaconManager when initiateManagers
     * first creates it.
     */
    private String defaultAPHUUID;
    // Tag for identifying the logs
    protected static String tag = "MSTCentralManager";
    /**
     * Values that collectionStatus is compared against. The collection code tests the same literal
     * strings, and "start" and "accuracy" both count as a running collection.
     */
    public final String DATA_COLLECTION_START = "start";
    public final String DATA_COLLECTION_ACCURACY = "accuracy";

    public final String DATA_COLLECTION_STOP = "stop";
    public final String DATA_COLLECTION_NONE = "none";
    /**
     * Read when initiateManagers creates or restarts the beacon manager. A change made later takes
     * effect only on the next initiateManagers run, for example when the app moves back to the
     * foreground.
     */
    private volatile BatteryUsage batteryUsage = BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY; // Set it for high battery usage and high accuracy
    /**
     * Wall-clock milliseconds of the last send attempt, or -1 before the first. sendMethod skips
     * any pass that comes less than 900 ms after it.
     */
    private long timeSent = -1;
    // SDK name
    private String sdkName;
    /**
     * Resource string read in the constructor, with "1.3.0" as the fallback when the lookup
     * throws. It is sent as SDKVersion in every packet header.
     */
    private String sdkVersion;
    /**
     * Selects MistCompression streams or plain JSON in sendInformation and in the
     * app-modified-location senders, and packetStats reports it as "T" or "F". Packets replayed
     * from noInternetCache in onConnected are always sent compressed.
     */
    public boolean shouldCompressData = true;
    /**
     * A value of 1 or more makes initiateManagers use the MistBeaconManager constructor that takes
     * this window and shouldSendRawRSSIs. A value of 0 or less uses the shorter constructor.
     */
    private int beaconSlidingWindow = 1;
    private boolean shouldSendRawRSSIs = true;
    /**
     * When false, getSensorDataToSend thins any linear acceleration array longer than 10 samples
     * instead of sending it whole.
     */
    private boolean shouldSendAllSensorInformation = true;
    // Beacons which are not on the map currently active
    private String beaconsNotOnMap = null;
    // Set this flag if we are collecting data in the MIST test lab
    private boolean isInTestingLab = false;
    /**
     * Set in the constructor, and again by onConnected unless isReconnect is set. The first
     * connected sendMethod pass then starts the location and sensor managers, queries sites and
     * client information, and clears it.
     */
    private boolean isFirstTime;
    /**
     * Milliseconds when the current rest window began. It is set together with backgroundState =
     * Resting, in preparePacketToSend or in sendInformation.
     */
    private long restStart;
    // Indicates when we start sending the data in background
    private long sendStart;
    // Heading/Altitude Old information so that we can check whether we have anything new
    private JSONArray updatedHeading = null;
    /**
     * Pressure samples appended by updateAltitude under the lock. getAltitudeInformation swaps in
     * a new array and averages the old one.
     */
    private JSONArray updatedAltitude = null;
    // Sensor readings
    private JSONArray updatedGyroscope = null;
    /**
     * Raw accelerometer samples. getRawAcceleration moves the whole array into the packet and
     * starts an empty one under the same lock, so each sample is sent once.
     */
    private JSONArray updatedRawAcceleration = null;
    private JSONArray updatedGravity = null;
    private JSONArray updatedMagneticField = null;
    /**
     * Filled by didUpdateUncalibratedGyroscope. getGyroscope empties it for each packet without
     * putting it in the packet, which keeps it from growing between sends.
     */
    private JSONArray updatedUncalibratedGyroscope = null;
    /**
     * Filled by didUpdateGeomagneticRotationVector and emptied for each packet by
     * getGeomagneticRotationVector, without being sent.
     */
    private JSONArray updatedGeomagneticRotationVector = null;
    /**
     * Filled by didUpdateRotationVector and emptied for each packet by getRotationVector, without
     * being sent.
     */
    private JSONArray updatedRotationVector = null;
    /**
     * Four-component samples that getGameRotationVector sends under the Quaternion key.
     */
    private JSONArray updatedGameRotationVector = null;
    /**
     * Set by shouldIntimateAppAboutHeadingAccuracy when the heading accuracy drops below 2. It is
     * cleared at 2 or above, or after getCompassInformation has shown the calibration prompt once.
     */
    private boolean shouldUpdateAppAboutHeadingAccuracy = false;
    /**
     * Replaced, not appended to, on every packet: getLinearAcceleration assigns the sensor
     * manager's array, using an empty array when the manager returns null.
     */
    private JSONArray updatedLinearAcceleration = null;
    /**
     * Heading samples moved out of updatedHeading by getMagneticHeading and sent as Compass by
     * getCompassInformation.
     */
    private JSONArray updatedMagneticHeading = null;
    private String hostname;
    //Web Socket Production Host
    // Host Address for the Websocket connectivity.
    private String hostUri;

    //===========================================================================================================
    //			PRIVATE Variable Section
    //===========================================================================================================
    //Feature Manager
    // Mist Beacon Manager
    private MistBeaconManager mistBeaconManager;

    /**
     * UUID to major to minor numbers, merged across every onBeaconsQuery call and handed to the
     * beacon manager and the listeners. For a UUID and major already present, the minors are
     * unioned, not replaced.
     */
    private HashMap<String, HashMap<Integer, Integer[]>> vBLEList;

    /**
     * Created once by initWebSocket and shared with the socket manager. onLocationResponse records
     * reply handles on it.
     */
    private MistCommonManager mistCommonManager;

    // Mist Sensor Manager
    private MistSensorManager mistSensorManager;

    // Mist Location Manager
    private MistLocationManager mistLocationManager;

    /**
     * Only stopped and cleared by stopAllManagers. ressurectLocationUpdates sets
     * isWifiCollectionOn to false, so that stop path runs only if something else sets it to true.
     */
    private MistWifiManager mistWifiManager;

    private MSTOrgCredentialsManager mistOrgCredentialsManager;

    /**
     * Created by ressurectLocationUpdates on the first start. sendMetrics, sendLogs,
     * updateBatteryLevel and the error path of receiveLocationData dereference it, so they rely on
     * start() having run.
     */
    MistLoggingMetricsHub mistLoggingMetricsHub;

    // MSTMap object containing map metadata
    private MSTMap mstMap;

    // Instance of REST Api Manager class
    private MistRestApiManager mistRestApiManager;
    /**
     * Read by ImAliveTask on every tick. setIfShouldSendKeepAlive also starts or stops the
     * keep-alive thread.
     */
    private boolean shouldSendKeepAlive;
    /**
     * Looper handler of keepAliveHandlerThread. ImAliveTask reschedules itself only while this is
     * non-null.
     */
    Handler keepAliveHandler;
    HandlerThread keepAliveHandlerThread;

    // Instance of Virtual Beacon Manager Class
    private MistVirtualBeaconManager mistVirtualBeaconManager;
    /**
     * Time of the last spottedVbeacon call; it is cleared once a packet reports the sighting.
     */
    private Date vbeaconSpotDate;

    // Handler and Runnable section
    private volatile Handler sendMethodHandler;
    /**
     * Thread whose looper runs sendMethodTask. It is created once and quit only by stop().
     */
    private volatile HandlerThread sendMethodHandlerThread;

    /**
     * Handler for prepareDataTask. stopPrepareDataTask sets it to null, which ends the
     * once-a-second chain.
     */
    private volatile Handler prepareDataHandler;
    private volatile HandlerThread prepareDataHandlerThread;

    private Date startTime;
    private Date endTime;
    /**
     * Time of the packet being built. preparePacketToSend sets it before basicInformation formats
     * it, so basicInformation needs at least one earlier preparePacketToSend.
     */
    private Date currentDateTime;
    private TimeZone tz;
    // To check for internet connectivity.
    private volatile boolean isInternetConnection = false;
    /**
     * Set when reconnectConnection starts a connect, so later passes don't start another one. It
     * is cleared by onConnected, onDisconnected and onError, and when the network is lost.
     */
    private volatile boolean isConnectionToWebSocketInitated = false;
    // Flag to determine whether trying to obtain maps information from backend
    private boolean isMapRequested = false;
    /**
     * Makes storeSiteMapListToLocalCloud hand the site's map list to LocalCloud at most once per
     * instance, even when the map changes later.
     */
    private boolean isStoreSiteMapListToLocalCloudCalled = false;

    private int webSocketReconnectCounter = 0;
    /**
     * Topic names chosen by initWebSocket from environment. logTopic also gives the metrics topic,
     * by replacing "logs" with "stats".
     */
    private String staticCollectionTopic;
    private String logTopic;

    /**
     * Background Work.
     */
    // To know whether the SDK should work in background or not
    private boolean shouldWorkInBackground = false;
    private boolean isInBackground = false;
    /**
     * Pool created by startBackground and shut down by stopBackground. It runs
     * backgroundRunnableTask once a minute.
     */
    private ScheduledExecutorService backgroundScheduledExecutorService;
    private ScheduledFuture backgroundScheduledFuture;

    /**
     * Background window lengths in minutes. setAppMode may set them to 0.0; a send window of 0
     * gives an allowance of 0 packets, so the cycle goes straight to rest.
     */
    private double sendDurationInBackgroundInMins = BACKGROUND_SEND_DURATION;
    private double restDurationInBackgroundInMins = BACKGROUND_REST_DURATION;
    /**
     * In FOREGROUND every pass may send. In BACKGROUND sending is limited to the Sending windows
     * of backgroundState.
     */
    private AppMode appMode = AppMode.FOREGROUND;
    /**
     * Background cycle: onConnected and startBackground set Sending, the packet or time limit
     * switches to Resting, and backgroundRunnableTask moves Resting to Transition once the rest is
     * over.
     */
    private BackgroundState backgroundState = BackgroundState.Unknown;
    // check to know if we were just moved back from background to foreground
    private boolean didJustMoveBackToForeground = false;
    /**
     * Pending health-check future; both the end branch of the health loop and onHealthCheck clear
     * it.
     */
    private ScheduledFuture scheduledFutureHealthCheck;
    private ScheduledExecutorService scheduledExecutorServiceHealthCheck;
    /**
     * -1 means the sensor manager is built at its default rate. A positive value is passed to its
     * constructor.
     */
    private int sensorScanningRate = -1;
    /**
     * Together with shouldSendLocationResponseAlways, enables the OS-location fallbacks in
     * reportInvalidLocationResponse and in the ConcurrentModificationException path of
     * sendInformation.
     */
    public boolean shouldSwitchToOSLocation;
    // Indicates the number of times we have sent the sensor publish data in background
    private int backgroundSendCounter = 0;
    // Indicates whether the SDK should stop and disconnect from websocket
    private boolean shouldStopAndDisconnect = false;
    // Flag to see whether a location response was received.
    private boolean didReceiveLocationResponse = false;
    /**
     * Set by setAppInformation. getAppName falls back to MistInfoCollector when it is empty.
     */
    private String appName;

    private String appVersion;

    // Client name pulled from backend
    private String clientName;
    /**
     * Last client information object that had a name key; getDeviceInformation prints it whole.
     */
    private JSONObject clientInformation;

    //vars
    private boolean isAppStarted;
    private boolean isConnectionUnderway;

    /**
     * When true, the next onSitesQuery clears the current map id, requests maps for all sites and
     * clears this flag.
     */
    private boolean isUpdateTime = false;

    /** Object for Lock **/
    // Used to make shared resources thread safe
    /**
     * Guards the sensor sample buffers that the get* methods swap out.
     * This lock must be reentrant. ressurectLocationUpdates holds it while it calls initWebSocket,
     * initiateManagers and startServicesAndUpdate, and each of those takes it again.
     */
    private final Lock lock = new ReentrantLock();

    // A container object
    private JSONObject messageObject = new JSONObject();
    // The JSON Object Queue

    public static final int NO_INTERNET_CACHE_MAX_SIZE = 30;
    private ArrayBlockingQueue<JSONObject> messageObjectBlockingQueue = new ArrayBlockingQueue<>(NO_INTERNET_CACHE_MAX_SIZE);
    /**
     * Handler on HealthCheckHandlerThread, where waitForHealthPong ticks every 100 ms. stop() sets
     * it to null, which also ends a running loop.
     */
    private volatile Handler healthHandler;
    private volatile HandlerThread healthHandlerThread;
    /**
     * Each burst from sendHealthCheckPings repeats a ping, a time request and a client-information
     * query this many times, so one burst is 9 requests.
     */
    public static final int HEALTH_CHECK_PING_COUNT = 3;
    /**
     * Packets sent since the last drop. A dropped packet resets it to 0, and sendMethod then logs
     * "No Packet".
     */
    private int sentCount = 0;
    /**
     * Connected sendMethod passes since the last periodic sites query. At SEND_REST_REQUEST
     * (28800) a new query is sent, about every 8 hours at one pass a second, and that pass sends
     * no packet.
     */
    private int counterSinceLastRestRequest = 0;
    /**
     * Set once onBeaconsQuery has run; it only decides which first-time log line sendInformation
     * writes.
     */
    private boolean didGetBeacons = false;
    public boolean shouldEnableDebugInfo = true;
    /**
     * Set when a disconnect comes with code 998 or 999. onConnected then leaves isFirstTime false,
     * so the first-time setup in sendMethod is not repeated.
     */
    private boolean isReconnect = false;
    public boolean shouldSendLocationResponseAlways = true;

    //health check vars
    private boolean isSendingHealthCheck = false;
    /**
     * False after start(). receiveLocationData sets it on the first non-null message, in the same
     * call that creates relativeLocation, which the last-known report then reads.
     */
    private boolean isLastKnownLocationResponsePossible = false;
    // Flag if the central manager did receive a response, used for health checks
    private boolean didReceiveHealthCheckPingResponse = false;

    /**
     * Ticks left in the health loop. Each tick is 100 ms, so 500 ticks give up after about 50
     * seconds.
     */
    private int healthCheckCounter = 500;

    /**
     * Average of the last pressure buffer, or 0 when sending pressure is off or no samples
     * arrived.
     */
    private double pressure = 0;

    /**
     * Packets kept while offline or disconnected, oldest first, capped at
     * NO_INTERNET_CACHE_MAX_SIZE. onConnected replays and empties it, and start() clears it.
     */
    private ArrayList<JSONObject> noInternetCache = new ArrayList<>();
    /**
     * Length in seconds of the last outage, measured by sendMethod once the socket is usable
     * again. It is reported as NoInternet and reset to 0 after each successful send.
     */
    long noInternet;
    /**
     * Packets in a row built with an empty or null beacon scan. A non-empty scan resets it, and so
     * does onConnected.
     */
    private long noBeaconsHeard;

    // Time in milliseconds of the last response received, used for health checks
    private double lastHealthCheckPass;

    /**
     * Used twice in checkIfCorrectiveActionNeedsToBeTaken: the health loop needs more than 8
     * unanswered packets and also more than 8 seconds since the last health pass.
     */
    private static int HEALTH_CHECK_THRESHOLD = 8;
    /**
     * Upper bound for the last-known report. With the lower bound of more than 1, only a count of
     * exactly 2 unanswered packets triggers it.
     */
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

    /**
     * Read only when initWebSocket first builds the socket manager, so setEnvironment must run
     * before start() to change the host and topics. The value is matched ignoring case.
     */
    private String environment = "Production";
    // The last latency found on the socket
    private long responseLatency = -1;
    /**
     * Backend latency taken from InfoFromTerminator in the last location reply. -1 means nothing
     * new, and getLatencyDataToSend sends a value once and then resets it.
     */
    private double backendLatency = -1;
    // The last sequence number received from server for PUBLISH response
    private long responseSeqNum = -1;
    /**
     * Packets handed to the socket and location messages received. Both go out in every packet
     * header as TotalReqs and TotalRsps.
     */
    private long totalRequests;
    private long totalResponses;
    // Gives the current number of requests that are waiting for response from the remote server
    private long unansweredRequests = -1;
    // Gives the number of requests that have timed out
    private long timedOutRequests = -1;
    // The last websocket counter received from server for PUBLISH response
    private long responseWebsocketCounter = -1;

    /**
     * Incremented on each onConnected and sent as WebsocketNum with every packet header and every
     * send call.
     */
    private long webSocketCounter;
    // Received map id from Location Engine (LE), the id contained in the socket payload from LE.
    private String mapIdFromLEResult = "";
    protected static int TCP_SOCKET_RESTART_THRESHOLD = 5;
    protected static int NULL_MAP_THRESHOLD = 8;
    /**
     * reportInvalidLocationResponse switches to OS location once more than OS_LOCATION_THRESHOLD +
     * 2, that is 10, packets are unanswered.
     */
    private static int OS_LOCATION_THRESHOLD = 8;

    private Handler testLabTimer;
    private Runnable testLabRunnable;
    private Handler testLabTimer2;
    private Runnable testLabRunnable2;
    protected String testString;
    protected String responseString;
    /**
     * Map IDs gathered by extractMapIDList; cleared on each onConnected.
     */
    private ArrayList<String> mapIDCache;
    // Site map list cache
    private JSONArray mapCache;
    /**
     * Times changeMapIfRequired switched to a different map id since the last connect; sent as
     * Debug.MapChange.
     */
    private long mapChangeCounter;

    /**
     * Decimal places kept for originX and originY in getMapDataToSend.
     */
    private static final int NUM_OF_SIGNIFICANT_DIGITS = 3;
    private static final String FILENAME = "walkabout_test_results";
    private static final int FILTER_VALUE = 5;

    // Contains the beacon information for the site
    private String[] beaconArray;
    // The site ids
    private String[] siteIdArray;
    /**
     * Text of the current note, sent in Notes while commenting mode is on.
     */
    private String comment = "";
    private boolean isCommentingModeOn;
    /**
     * Packets that have carried the current note. At 5 the commenting mode turns off.
     */
    private int commentCounter;
    /**
     * Marker start point. setMarkerInformation also copies it into staticX and staticY.
     */
    private int startX;
    private int startY;
    // The current GPS location
    private LatLng location;
    private DetailedDotListener detailedDotListener;
    private Date commentTime;
    private SimpleDateFormat df;

    /**
     * Sent as DDead in every packet header; set by setdDead.
     */
    private boolean dDead;
    // Origin of the map
    private LatLng mapOrigin;
    /**
     * Walk destination. -1 in either coordinate means no destination, which gives the marker a
     * Motion of 0.
     */
    private int endX = -1;
    private int endY = -1;
    private boolean enableDebugLogging;
    /**
     * Static-collection position, moved one step at a time by the increment and decrement methods
     * and sent as Current, StaticX and StaticY.
     */
    private int staticX = 0;
    private int staticY = 0;
    /**
     * Set by spottedVbeacon and cleared once a packet has reported the sighting.
     */
    private boolean didSpotVbeacon = false;
    /**
     * Set when collectionStatus is "start" or "accuracy". While it is on, the walk comment is
     * added to markers.
     */
    private boolean isDataCollectionOn;
    private boolean isLocationCollectionOn;
    private boolean isWifiCollectionOn;
    private boolean isSmoothingOn;
    private int walkSecondsCounter = 0;
    private String walkToolTopic;
    private boolean hasStartedWriting = false;
    /**
     * One of "start", "accuracy", "stop" or "none". "stop" produces one last marker and then
     * becomes "none".
     */
    private String collectionStatus = "none";
    private LatLng commentedLocation;
    /**
     * Send attempts made while collectionStatus is "start". setCollectionStatus resets it, and
     * getCollectionCounter resets it on "stop".
     */
    private int collectionCounter = 0;
    /**
     * When non-empty, markers carry RecordingId, WaypointName and, on start or stop,
     * RecordingStatus.
     */
    private String rfRecordingId;
    private String waypointName;
    private String walkComment = "";
    private boolean canShowMarker;
    private String dateMarkerVisited;
    private boolean isFileContentsForWalkAlreadySent = true;

    /**
     * Marker key under which waypointName is sent.
     */
    public static final String WAYPOINT_NODE_NAME = "WaypointName";

    /**
     * sendMethod passes between periodic sites queries; see counterSinceLastRestRequest.
     */
    private static final int SEND_REST_REQUEST = 28800;
    /**
     * Set when the network is first seen down and cleared once the outage length is computed.
     * checkInternetConnection and sendMethod both set it only when it is null, so it keeps the
     * start of the outage.
     */
    Date lastInternetDown;
    private double velocity;
    private double slope;

    /**
     * Pending flag for the X/Y given to sendAppModifiedLocationXY. getAppModifiedLocationToSend
     * puts those values into one packet and clears the flag.
     */
    private boolean didAppModifiedLocationXY;
    private boolean useOffset;
    /**
     * Checked before a last-known location is reported; when true, that report is skipped.
     */
    private boolean isDeadReckoning;
    /**
     * Last x and y parsed from a location reply, sent back as Debug.LastX and Debug.LastY.
     */
    private double lastX;
    private double lastY;
    /**
     * Sent as CompassOffset in every packet header.
     */
    private int compassOffset;
    /**
     * Time of the last reachable alert on a non-WiFi network. checkInternetConnection sends
     * another one only after 60 seconds.
     */
    Date lastInternetReachableAlert = new Date();
    // Topic for the Websocket connectivity.
    private String topic ;
    /**
     * When false, getAltitudeInformation still gives the listeners the average but puts 0 into
     * MilliBars.
     */
    public boolean shouldSendPressure = true;
    /**
     * -1 means no app-modified X/Y. getAppModifiedLocationToSend resets both to -1 when nothing is
     * pending.
     */
    private double appModifiedLocationX = -1;
    private double appModifiedLocationY = -1;
    /**
     * App-modified position waiting for the next packet; it is written and cleared under the lock.
     */
    private LatLng appModifiedLocationLatLong;
    /**
     * History for the five-point moving averages; it is dropped whenever smoothing is off.
     */
    private ArrayList<Double> xPrevious;
    private ArrayList<Double> yPrevious;
    // Received RSSI based location in current session
    private MSTPoint relativeLocation;
    /**
     * Packets sent since the last location message or connect. It drives both the health check and
     * the last-known reports.
     */
    private int numMessageSentWithNoResponseCounter;
    /**
     * Milliseconds of the packet being built. It is sent as TimeMs and read back as the replay
     * time of cached packets.
     */
    private long currentTimeInMilliseconds;
    /**
     * Latest Backend and Client estimates from LocalCloud; publishCurrentDeadReckoningEstimates
     * needs both to be non-null.
     */
    JSONObject leDotEstimate;
    JSONObject drDotEstimate;
    /**
     * When true, receiveLocationData does not pass replies to LocalCloud.storeEpResponse.
     */
    private boolean isDRUnitTestModeEnabled = false;
    /**
     * When true, each dead-reckoning response is appended to dr_response_recording.txt.
     */
    private boolean isWriteDRResultEnabled = false;
    private boolean isSnapToPathForDREnabled = false;
    /**
     * Number of beacon entries onlyTopBeams keeps; longer arrays lose entries from the end.
     */
    private static final int PRUNE_LIMIT = 100;
    private MistDeadReckoning mistDeadReckoning = new MistDeadReckoning().setOffsetFilter(new MeanFilter(12)).setMagneticFilter(new LPFilter(0.8));

    private int siteSurveySelectedIndex = -1;
    private boolean snappedDR = true;

    private static int CACHE_USAGE_COUNTER = 10;
    // To check for Websocket connectivity.
    private volatile boolean isConnected;

    /**
     * Health loop body, run every 100 ms on the health handler. It decrements the counter, lets
     * sendHealthCheckPings send a burst on multiples of 100, and ends either when any reply has
     * set didReceiveHealthCheckPingResponse or when the counter drops below 0.
     */
    Runnable waitForHealthPong = new Runnable() {
        @Override
        public void run() {
            // The next tick is posted before the counter is checked. The end condition below
            // removes it again, and clearing healthHandler also ends the loop.
            if (healthHandler != null) {
                healthHandler.postDelayed(this, 100);
            }
            // From 500 the counter reaches 400, 300, 200, 100 and 0. Together with the caller's
            // own burst at 500, up to six bursts go out before the counter hits -1, on about the
            // 501st tick.
            healthCheckCounter--;
            // Responsibility of send Ping each time, to ensure pong message received or not

            sendHealthCheckPings();

            // A reply that arrives meanwhile ends the loop early. Reaching -1 without a reply ends
            // it as a failure.
            if ((healthCheckCounter < 0) || didReceiveHealthCheckPingResponse) {

                System.out.println("Socket: CANCEL as didReceiveHealthCheckPingResponse = " + (didReceiveHealthCheckPingResponse ? "true" : "false"));
                // ok to kill the healthCheck Thread.
                if (healthHandler != null) {
                    healthHandler.removeCallbacks(this);
                }
                if (scheduledFutureHealthCheck !=null) {
                    scheduledFutureHealthCheck.cancel(true);
                }
                // Clearing these fields and isSendingHealthCheck lets
                // checkIfCorrectiveActionNeedsToBeTaken start a fresh loop later.
                scheduledFutureHealthCheck = null;
                scheduledExecutorServiceHealthCheck = null;

                isSendingHealthCheck = false;
                if (!didReceiveHealthCheckPingResponse) {
                    // No reply within about 50 seconds: the socket is closed and marked down, so
                    // the next sendMethod pass goes down its reconnect path.
                    webSocketManagerProducer.disconnect();
                    isConnected = false;
                } else {
                    // Recording the pass time keeps the health loop from starting again for at
                    // least 8 seconds.
                    lastHealthCheckPass = System.currentTimeMillis();
                    if (mstCentralManagerListener !=null) {
                        mstCentralManagerListener.receivedLogMessageForCode("Health check passed", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeHealthCheck);
                    }
                    if (mstCentralManagerIndoorOnlyListener !=null) {
                        mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Health check passed", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeHealthCheck);
                    }
                }
            } else if (healthCheckCounter % 800 == 0 ) {
                // The counter is between 0 and 499 here, and only 0 is a multiple of 800, so the
                // stream is flushed once, on the last tick before a failure.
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
            // The next run is queued before sendMethod runs, so runs are a second apart from start
            // to start. stop() sets sendMethodHandler to null, which ends the chain at the next
            // run.
            if (sendMethodHandler != null) {
                sendMethodHandler.postDelayed(this, SEND_DURATION);
                sendMethod();
            }
        }
    };

    // Repeats every second while the prepare-data handler is alive
    private Runnable prepareDataTask = new Runnable() {
        @Override
        public void run() {
            // Same self-rescheduling pattern; stopPrepareDataTask removes the queued run and sets
            // the handler to null.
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
            // Runs once a minute from the background executor and acts only during a rest.
            if (backgroundState == BackgroundState.Resting) {
                // First run after preparePacketToSend or sendInformation has entered rest: the
                // managers are stopped and the socket is closed, once.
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
                    // Rest length check. With 10 minutes, 600000 ms must pass, and since this runs
                    // once a minute the rest can end up to a minute later than that.
                    if (System.currentTimeMillis() - restStart > restDurationInBackgroundInMins * 60.0 * 1000.0) {
                        if (VERBOSE) {
                            MistLog.v(tag, "Rest duration is over");
                        }
                        backgroundState = BackgroundState.Transition;
                        // Transition marks the restart. onConnected moves the state to Sending
                        // once the new socket is up.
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
                // The flag is read on every tick, so turning keep-alive off stops the heartbeats
                // at once, while the loop keeps ticking until stopImAlive.
                if (getIfShouldSendKeepAlive()) {
                    MistAlertMechanism.sendHeartBeatwithMistID(getMistUUID());
                }
                keepAliveHandler.postDelayed(MSTCentralManager.this.ImAliveTask, 1000);
            }
        }
    };
    /**
     * Packet sequence number. It is reset to 1 on connect and increased after each packet taken
     * for sending and after each cached packet replayed.
     */
    private long seqNum;
    private int responseCounter;
    /**
     * Null location messages in a row; see NO_RESPONSE_IDLE_TIME.
     */
    private int noResponseIdleTimeCounter;
    /**
     * Packets sent; the app can read it with getRequestCounter and reset it with
     * resetRequestResponseCounter.
     */
    private int requestCounter;
    /**
     * Latency histogram keyed by seconds with one decimal, built by provideRequestInTimeInt.
     */
    private HashMap<String, Integer> requestInTimeIntsHistoric;
    /**
     * Copied from the metrics hub when the hub is created. While true, the next metrics sent carry
     * Baseline, and then it is cleared.
     */
    private boolean shouldSendMetricsNow;
    private int receivedHandle;
    // Last location message received over the socket
    private String receivedMessage;

    /**
     * Device identifier from MistIDGenerator, used as UniqueID, Hashkey and MistID in packets and
     * alerts.
     */
    private String mistUUID;

    /**
     * To decide to send alert or not
     */
    private HashMap<Integer, Integer[]> majorMinorMap;
    /**
     * Static, so calling setIfShouldSendAlerts on one instance turns alerts on or off for all of
     * them.
     */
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

    // Listeners

    /**
     * Pointer to callback interface to pass on all the alerts received by the MIST
     * server.
     */
    // General Purpose Listener (indoor & outdoor)
    private MSTCentralManagerListener mstCentralManagerListener;
    // Indoor Only Listener
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
    // RF Debugging Listener
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;

    /**
     * Shared setup for every public constructor. Listeners are assigned afterwards, so nothing
     * logged here reaches them.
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

        // The package versionName is appended below; for example, "2.1" gives
        // "Production-SDK-v4.0.1.-App-2.1". If the lookup fails, the name ends in "-App-".
        String sdkName = "Production-SDK-v4.0.1." + "-App-";

        mapIdFromLEResult = "";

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
            this.sdkVersion = application.getApplicationContext().getString(R.string.mist_sdk_version);
        } catch (Exception e) {
            if (ERROR)
                MistLog.e(tag, "Error in fetching SDK version " + e.getMessage());
            this.sdkVersion = "1.3.0";
        }
        // Registers this manager as the MistLogParameters listener, which is how
        // onLoggingLevelChanged gets called.
        MistLogParameters.setUUID(mistUUID);
        MistLogParameters.setLogListener(this);

        this.isFirstTime = true;

        if (DEBUG) {
            MistLog.d(tag, String.format(Locale.US, "*** MIST ID = %s ***", this.mistUUID));
            MistLog.d(tag, String.format(Locale.US, "*** ORG ID = %s ***", this.orgId));
        }
        // Creates the histogram map that provideRequestInTimeInt updates; it has to exist before
        // the first latency callback.
        initializeLatencyDebugData();

        // getDefaultAdapter returns null on devices without Bluetooth, which leaves the static
        // flag false. Otherwise the adapter's enabled state seeds the change alerts in
        // didBluetoothStateChange.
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

    /**
     * True while send() is handing off a packet; a sendMethod pass that finds it set skips
     * sending.
     */
    private boolean isSending = false;
    /**
     * Static, so shared by all instances; only the constructor and didBluetoothStateChange change
     * it.
     */
    private static volatile boolean isBluetoothAvailable;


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

    // constructors
    public MSTCentralManager(Application application, String orgId, String orgSecret, MSTCentralManagerListener listener) {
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

    /**
     * Indoor-only variant. Calls to onLocationUpdated go only to the general listener, so this
     * listener never receives them.
     */
    public MSTCentralManager(Application application, String orgId, String orgSecret, MSTCentralManagerIndoorOnlyListener listener){
        this(application, orgId, orgSecret);
        this.mstCentralManagerIndoorOnlyListener = listener;

    }

    public MSTCentralManager(Application application, String orgId, String orgSecret, MSTCentralManagerListener listener, MSTCentralManagerDebugListener mstCentralManagerDebugListener) {
        this(application, orgId, orgSecret, listener);
        this.mstCentralManagerDebugListener = mstCentralManagerDebugListener;
    }

    /**
     * Java resolves this call to the indoor-only four-argument constructor, and the debug listener
     * is stored afterwards.
     */
    public MSTCentralManager(Application application, String orgId, String orgSecret, MSTCentralManagerIndoorOnlyListener listener, MSTCentralManagerDebugListener mstCentralManagerDebugListener) {
        this(application, orgId, orgSecret, listener);
        this.mstCentralManagerDebugListener = mstCentralManagerDebugListener;
    }

    /**
     * Also fixes the beacon sliding window and the raw-RSSI choice that initiateManagers passes to
     * MistBeaconManager.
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

    /**
     * Replaces the latency histogram with an empty map; calling it again discards the counts
     * gathered so far.
     */
    public void initializeLatencyDebugData() {
        requestInTimeIntsHistoric = new HashMap<>();
    }

    /**
     * Finds a resource id by reflection on packageName.R. It scans the nested classes, matches the
     * part of each name after '$' against className, and reads the static int field called name.
     * For className "string" and a field present there, that field's value comes back; any miss or
     * reflection error returns 0.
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

    /**
     * Forwards to the metrics hub, which exists only after start().
     */
    public void updateBatteryLevel(double batteryLevel) {
        mistLoggingMetricsHub.updateBatteryLevel(batteryLevel);
    }

    /**
     * Updates the beacon sliding window size.
     * @param slidingWindowSize
     */
    public void updateSlidingWindowSize(int slidingWindowSize) {
        // Has no effect before initiateManagers has built the beacon manager. It does not change
        // beaconSlidingWindow, which a rebuilt manager would use.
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
        // Takes effect at the next location reply: off drops the averaging history, on starts
        // averaging over up to five replies.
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
        // Null until a reply converts to a non-zero latitude and longitude, and set back to null
        // whenever a reply converts to 0.
        return location;
    }

    /**
     * Returns X and Y coordinates of the location
     *
     * @return
     */
    public MSTPoint getCurrentRelativeLocation() {
        // Null until the first location message. After that it is a new MSTPoint per message,
        // which the last-known report changes in place.
        return relativeLocation;
    }

    /**
     * Returns Location of Map Origin
     *
     * @return
     */
    public LatLng getMapOrigin() {
        // getMapDetailsFromCache assigns mapOrigin only for maps of type google that have
        // latlng_tl.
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
        // The id chosen from beacons by changeMapIfRequired. It is empty at construction and null
        // after a connect or a stop, until a map is chosen again.
        if (DEBUG)
            MistLog.d(tag, "Map ID is " + mapIdFromLEResult);
        return mapIdFromLEResult;
    }

    /**
     * Sends the metrics object once the hub says metrics are due. The topic comes from logTopic,
     * so "mobile-logs-production" becomes "mobile-stats-production". sendInformation then passes
     * the same object to sendLogs, which overwrites Topic but keeps the other fields added here.
     */
    private void sendMetrics(JSONObject metricsLog, String logMessage) {
        if (mistLoggingMetricsHub.shouldSendMetrics()) {
            if (logMessage != null) {
                try {
                    metricsLog.put("Topic", logTopic.replace("logs", "stats"));
                    if (getAppName() != null && getAppVersion() != null && !getAppName().equalsIgnoreCase("Unknown")) {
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
                    shouldSendMetricsNow = false;
                    mistLoggingMetricsHub.shouldSendMetricsNow = false;
                } catch (JSONException e) {
                    if (ERROR)
                        MistLog.e(tag, "JSONException sendMetrics. " + e.getMessage());
                }
            }
            // Reset whenever metrics were due, even when logMessage was null and nothing was sent.
            mistLoggingMetricsHub.metricsCounter = 0;
        }

    }

    /**
     * Sends one log record when the hub has flagged one. The flag is cleared afterwards, so each
     * flagged message goes out once, and beaconsNotOnMap is cleared with it.
     */
    private void sendLogs(JSONObject log, String logMessage) {
        if (mistLoggingMetricsHub.shouldLoggingOccur) {
            if (logMessage != null) {
                try {
                    log.put("Topic", logTopic);
                    if (getAppName() != null && getAppVersion() != null && !getAppName().equalsIgnoreCase("Unknown")) {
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
            mistLoggingMetricsHub.shouldLoggingOccur = false;
            beaconsNotOnMap = null;
        }
    }

    /**
     * Mean magnitude of X/Y/Z samples: (3,4,0) and (0,0,5) both have magnitude 5, so the result is
     * 5. Entries that fail to parse still count in the divisor, and an empty array gives 0/0,
     * which is NaN.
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

        return acc / length;
    }

    /**
     * Called for every packet sendInformation takes. Based on the number of unanswered packets, it
     * either starts the health loop or reports a last-known location.
     */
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
            // Worked case: 9 unanswered packets with the last pass 12 seconds ago start the loop,
            // while 9 unanswered with a pass 5 seconds ago do not.
            System.out.println("Socket: numMessageSentWithNoResponseCounter > " + HEALTH_CHECK_THRESHOLD);
            // Only one health loop runs at a time; the flag is cleared when the loop ends or when
            // onHealthCheck arrives.
            if (!isSendingHealthCheck) {
                isSendingHealthCheck = true;
                // A fresh 500-tick budget and a cleared reply flag, then an immediate burst,
                // because 500 is a multiple of 100, before the loop is posted.
                healthCheckCounter = 500;
                System.out.println("Socket: RESETTTING!!! Resetting health check counter. Unanswered: "
                        + numMessageSentWithNoResponseCounter);
                didReceiveHealthCheckPingResponse = false;
                sendHealthCheckPings();
                waitForSometimeForHealthResponse();
            }
        } else if (numMessageSentWithNoResponseCounter <= DEAD_RECKONING_THRESHOLD
                && numMessageSentWithNoResponseCounter > 1) {
            // A few unanswered requests: report the last known location
            if (DEBUG)
                MistLog.d(tag, "Sending the last known location");
            // Reports only after at least one real reply and with a non-zero x and y.
            // relativeLocation is reused, so its type and latency change for every later reader as
            // well.
            if (!isDeadReckoning && isLastKnownLocationResponsePossible && relativeLocation.x != 0.0
                    && relativeLocation.y != 0.0 && mstMap != null) {
                MSTMap[] maps = {mstMap};
                if (DEBUG)
                    MistLog.d(tag, "DEBUG:Last known x = " + relativeLocation.x + ", y = " + relativeLocation.y
                            + ". motion = " + (relativeLocation.hasMotion ? "true" : "false"));
                relativeLocation.mstPointType = MSTPointType.LastKnown;
                // Latency grows by 1000 with each last-known report on the same point, so a point
                // reported twice shows its first latency plus 2000.
                relativeLocation.latency += 1000.0;
                Date date = new Date();
                if (mstCentralManagerListener != null) {
                    mstCentralManagerListener.onRelativeLocationUpdated(relativeLocation, maps, date);
                    // Integer division gives whole seconds, so the test passes at 0, 1 and 2
                    // seconds. Within that time, and with a debug listener set, the relative
                    // location is delivered a second time.
                    if ((System.currentTimeMillis() - timeOfLastEpResponse) / 1000L < 2.2
                            && mstCentralManagerDebugListener != null) {
                        mstCentralManagerListener.onRelativeLocationUpdated(relativeLocation, new MSTMap[]{mstMap}, new Date());
                    }
                    // location may be null here when the last reply did not convert to a latitude
                    // and longitude.
                    mstCentralManagerListener.onLocationUpdated(location, maps, SourceType.LASTKNOWN, date);
                }
                if (mstCentralManagerIndoorOnlyListener != null)
                    mstCentralManagerIndoorOnlyListener.onRelativeLocationUpdated(relativeLocation, maps, date);
            }
        }
    }

    /**
     * Switches the listeners to OS location once more than 10 packets are unanswered, and only
     * when both fallback flags are on.
     */
    private void reportInvalidLocationResponse() {
        if (shouldSendLocationResponseAlways && shouldSwitchToOSLocation) {
            if (numMessageSentWithNoResponseCounter > OS_LOCATION_THRESHOLD + 2) {
                if (mstCentralManagerListener != null) {
                    mstCentralManagerListener.onMistErrorReceived("No response from Mist. Switching to OS Location", new Date());

                    mstCentralManagerListener.onLocationUpdated(getCurrentOSLocation(), null, SourceType.OS, new Date());

                }
                if (mstCentralManagerIndoorOnlyListener != null)
                    mstCentralManagerIndoorOnlyListener.onMistErrorReceived("No response from Mist. Switching to OS Location", new Date());
            }
        }

    }

    /**
     * Sends a burst only when healthCheckCounter is a multiple of 100: at 500 or 0 it fires, at
     * 373 or -1 it does nothing. The idle path of receiveLocationData depends on the counter's
     * current value for the same reason.
     */
    private void sendHealthCheckPings() {
        if (healthCheckCounter % 100 == 0) {
            for (int i = 0; i < HEALTH_CHECK_PING_COUNT; i++) {
                webSocketManagerProducer.sendHealthCheckPing();
                webSocketManagerProducer.sendTimeRequest();
                getClientInformation();
            }
        }
    }

    /**
     * Posts the health loop to the health handler. That handler exists between
     * startServicesAndUpdate and stop; outside that span nothing is posted.
     */
    private synchronized void waitForSometimeForHealthResponse() {
        if (INFO)
            MistLog.i(tag, "Sent health check ping, waiting");
        if (mstCentralManagerListener != null) {
            mstCentralManagerListener.receivedLogMessageForCode("Sent health check ping, waiting", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeHealthCheck);
        }
        if (mstCentralManagerIndoorOnlyListener != null) {
            mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Sent health check ping, waiting", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeHealthCheck);
        }
        if (healthHandler != null) {
            healthHandler.post(waitForHealthPong);
        }
    }

    /**
     * Stores the app-chosen position so that the next prepared packet also carries it, and sends
     * it at once on the on-demand topic when the socket is up and a map is known. It needs df and
     * currentDateTime from an earlier preparePacketToSend, and a NullPointerException is only
     * logged.
     */
    public void sendAppModifiedLocation(LatLng modifiedLocation) {
        try {
            lock.lock();

            appModifiedLocationLatLong = modifiedLocation;

            JSONObject basicLogInfo = basicDeviceInfo();
            if (isConnected && mstMap != null && mstMap.mapId != null && appModifiedLocationLatLong != null) {
                try {
                    JSONObject logInfo = basicInformation(basicLogInfo, false);

                    // The topic swap turns "mobile-client-production" into
                    // "ondemand-location-zone-production".
                    logInfo.put("Topic", topic.replace("mobile-client", "ondemand-location-zone"));
                    logInfo.put("Type", "BLE");
                    logInfo.put("MapName", mstMap.mapId);

                    logInfo.put("Latitude", modifiedLocation.latitude);
                    logInfo.put("Longitude", modifiedLocation.longitude);

                    JSONObject estimateObject = new JSONObject();

                    // X and Y are derived from the mapOrigin field; when it is null, both are 0.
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

    /**
     * X/Y counterpart that runs without the lock. The pending flag makes the next packet carry
     * these values once; if a LatLng is also pending, getAppModifiedLocationToSend sends that
     * first and these wait for the following packet.
     */
    public void sendAppModifiedLocationXY(double x, double y) {
        JSONObject basicLogInfo = basicDeviceInfo();
        appModifiedLocationX = x;
        appModifiedLocationY = y;
        didAppModifiedLocationXY = true;

        // Same conditions for an immediate send as the LatLng variant.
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


    /**
     * Builds one packet: header and Debug, background, sensor, map origin, latency echoes,
     * app-modified position, collection markers and stats, then the beacon section, which decides
     * the static shouldSend flag. The local messageObject hides the field, and prepareData
     * publishes the result.
     */
    private JSONObject preparePacketToSend(JSONArray beaconInformationArray) {

        JSONArray beaconArray = beaconInformationArray;
        JSONObject messageObject = new JSONObject();

        try {
            JSONObject device = basicDeviceInfo();
            if (DEBUG) MistLog.d(tag, "Sending data to Mist Cloud: UUID = " + getMistUUID());
            try {

                // Created on first use. It prints UTC with four fraction digits, so 123 ms appears
                // as .0123.
                if (df == null) {
                    df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
                    tz = TimeZone.getTimeZone("UTC");
                    df.setTimeZone(tz);
                }
                long diffTime = 0;

                Date date = new Date();

                // Milliseconds since the previous packet, 0 for the first, reported to the debug
                // listener as the send rate.
                if (currentDateTime != null) {
                    diffTime = date.getTime() - currentDateTime.getTime();
                }

                currentDateTime = date;
                currentTimeInMilliseconds = System.currentTimeMillis();

                provideSendRateForDebug(diffTime);

                basicInformation(messageObject, device);

                backgroundInformation(messageObject);

                checkIfDebugInfoToSend(messageObject);

                // These two fill updatedLinearAcceleration and updatedMagneticHeading, which
                // getSensorDataToSend reads next.
                getLinearAcceleration();
                getMagneticHeading();
                getSensorDataToSend(messageObject);
                getMapDataToSend(messageObject);
                getLatencyDataToSend(messageObject);
                getAppModifiedLocationToSend(messageObject);
                getTestDataToSendIfApplicable(messageObject);

                try {
                    JSONObject stats = packetStats();

                    if (stats != null) {
                        messageObject.put("Stats", stats);
                    }

                } catch (JSONException jex) {

                    if (ERROR)
                        MistLog.e(tag, "JSONException in getting the packet Stats " + jex.getMessage());

                }

                if (mistBeaconManager != null && mistBeaconManager.isBeaconCollectionOn()) {

                    if (appMode == AppMode.BACKGROUND) {

                        if (backgroundState == BackgroundState.Sending) {

                            // sendStart is set by the first background send. A 1-minute window
                            // ends once more than 120000 ms have passed, one minute longer than
                            // the send window itself.
                            if (sendStart > 0) {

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

                        // Up to 20 empty scans in a row still send. On the 21st, with
                        // noBeaconsHeard at 21, sending stops until a non-empty scan resets the
                        // count.
                        if (noBeaconsHeard <= 20) { //keep sending while VBLE/beams/other beacons are heard

                            onlyTopBeams(beaconArray);

                            // Static flag that sendMethod passes into send; false makes
                            // sendInformation drop the packet it takes.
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

                                // The flag lets this alert go out once each time beacons return;
                                // the silent branches clear it.
                                sendAlerts("Started hearing VBLEs/beams/third party beacons again", "Clear");
                                isSentAlertBeaconHeard = true;

                            }
                        } else { //if no VBLE/beam/other beacons heard for more than 20 times, then don't send request

                            shouldSend = false;

                            beaconArray = new JSONArray();
                            messageObject.put("Beacon", beaconArray);

                            //Send alert that Beam turned off (if alert enables)
                            if (getIfShouldSendAlerts()) {

                                // Cleared on every silent pass, so the "Alert" message repeats
                                // with each such packet while alerts are on.
                                isSentAlertBeaconHeard = false;

                                sendAlerts("No VBLEs/Beams/Third party beacons are heard", "Alert");
                            }
                        } //end if-else noBeacons heard

                        // The debug listener gets a copy with an RSSICount per beacon. An entry
                        // without RSSIs stops the copy, with a logged JSONException.
                        provideBeaconInfoForDebug(beaconArray);

                    } else { // if beacon array is null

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
                    // noBeaconsHeard keeps counting, so scanning restarts at 20, 40, 60 and so on.
                    // The restart at 20 happens while that packet is still sent.
                    mistBeaconManager.restart();
                }
            } catch (JSONException jex) {

                if (ERROR)
                    MistLog.e(tag, "JSON Extraction error while sending location request. " + jex.getMessage());

            }

        } catch (Exception e) {

            MistLog.e(TAG, "Exception while preparing paccket for sending. " + e.getMessage());
        }


        return messageObject;
    }

    /**
     * Adds the field messageObject, the latest prepared packet, once per offline sendMethod pass.
     * At 30 entries the oldest is removed first, so the cache keeps the newest 30.
     */
    private void addToNoInternetCache(){

        if(noInternetCache.size() >= NO_INTERNET_CACHE_MAX_SIZE){

            popFromNoInternetCache();
            noInternetCache.add(messageObject);

        }else {

            noInternetCache.add(messageObject);
        }
    }

    /**
     * Removes and returns the oldest cached packet, or null when the cache is empty.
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
     * Marks a replayed packet with isRetry and returns the same object; it returns null only if
     * the put fails.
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

    /**
     * The argument is the static shouldSend as sendMethod read it. Device info is built here and
     * passed on as the object for metrics and logs.
     */
    private synchronized void send(boolean locationOn) {

        isSending = true;

        JSONObject device = basicDeviceInfo();
        sendInformation(locationOn, device);

    }

    /**
     * Deep copy by a string round trip, with a Debug object guaranteed present; an existing Debug
     * is put back unchanged.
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

    /**
     * Logs the map data and, when there is a wayfinding entry, its micello part. A wayfinding
     * without micello is logged as an error.
     */
    private void logMapInfoForDebug(JSONObject detailsToSend){
        MistLog.i("GoLogApp", "calling storeMapInfo with data :  ");
        MistLog.i("GoLogApp", detailsToSend.toString());
        if(detailsToSend.has("wayfinding")) {
            try {
                JSONObject obj = detailsToSend.getJSONObject("wayfinding");
                JSONObject micello = obj.getJSONObject("micello");
                MistLog.i("GoLogApp", "wayfinding -> micello : " + micello.toString());
            } catch (Exception e) {
                MistLog.e("GoLogApp", "error while getting wayfinding from map data " + e.toString());
            }
        }
    }
    /**
     * Runs the packet through LocalCloud and copies LocationEstimates, DrParams and DRVersion into
     * it. The Client and Backend entries are kept for publishCurrentDeadReckoningEstimates. If
     * Client is absent both keep their previous values, and if only Backend is absent the DR
     * estimate is new while the LE one is old.
     */
    private void calculateDeadReckoningEstimatesAndAppendResults(JSONObject toSend) {
        try {
            JSONObject responseToCallingLibraryFunc = LocalCloud.getInstance().getDrEstimates(toSend);

            // Recording appends the raw response before any field is copied.
            if(isWriteDRResultEnabled){
                saveFile("dr_response_recording.txt", responseToCallingLibraryFunc);
            }

            Log.i(TAG, responseToCallingLibraryFunc != null ? responseToCallingLibraryFunc.toString() : "respMsgObj is null");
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
     * Appends the content plus a newline to a file in the Mist folder on external storage, so
     * across calls the file holds one JSON object per line.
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

            // true opens the file in append mode.
            fw = new FileWriter(log.getAbsoluteFile(), true);
            bw = new BufferedWriter(fw);

            bw.write(content.toString());
            bw.write("\n");

            bw.close();
        } catch (Exception e){
            Log.e(TAG, "file not found");
            e.printStackTrace();
        } finally{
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
     * Adds the app-modified position to a packet. A pending LatLng wins and is cleared; otherwise
     * a pending X/Y is sent and its flag cleared; otherwise X and Y are reset to -1 and sent as
     * -1. Every packet therefore carries ModifiedEstimate_App unless it carries a LatLng.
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
     * Caps the beacon array at PRUNE_LIMIT by removing from the end: 130 entries lose the last 30,
     * and exactly 100 are left untouched.
     */
    private void onlyTopBeams(JSONArray beacons){

        if(beacons.length() >= PRUNE_LIMIT){
            try{
                lock.lock();

                // drop entries from the end until at most 100 remain
                while(beacons.length() > PRUNE_LIMIT) {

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
     * Replaces the Debug object that basicInformation put earlier into the same packet with one
     * that also has NoInternet, Connection and Battery.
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
     * Sizes come from the static counters of MistCompression, divided by 1024 and suffixed with
     * "kbps", so 2048 bytes prints as "2.0kbps". The debug listener gets whichever size matches
     * the compression setting.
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
     * Device block for packets. clientName is "Anonymous" until onClientInformation supplies a
     * name, and MAC is left out when it is empty.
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
     * With true, returns an empty object. With false, builds the header used by the
     * app-modified-location senders; it formats currentDateTime with df, so it needs an earlier
     * preparePacketToSend, and its TestID suffix differs from the one in the packet header.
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
     * Fills the given packet in place with header, counters, offsets, Debug and Device.
     * checkIfDebugInfoToSend later replaces the Debug put here.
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
     * Only in background: RemSendCount is the send window times 60 minus the packets already sent,
     * so a 1-minute window after 12 sends gives 48. In foreground a leftover counter is reset.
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

    private void sendInformation(boolean shouldSend, JSONObject metrics) {
        JSONObject theObject = new JSONObject();
        // The packet taken here is sent only if the shouldSend value passed in was true.
        boolean canSend = false;
        try {
            // Take the gathered object and put a fresh one in its place while holding this
            // manager's monitor, which prepareData also takes when it publishes a packet.
            // Later writers fill the new object, and the one taken is sent exactly once.
            synchronized (this) {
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

        // Cleared as soon as the packet has been taken and before it is sent, so a slow socket
        // does not block the next sendMethod pass.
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

                // Foreground always sends. Background sends while in Sending and under the
                // allowance, for example 60 packets for a 1-minute window.
                if (appMode == AppMode.FOREGROUND || (backgroundState == BackgroundState.Sending && backgroundSendCounter < sendDurationInBackgroundInMins * 60)) {
                    if (appMode == AppMode.BACKGROUND) {
                        backgroundSendCounter++;
                        // The first background packet starts the window timer that
                        // preparePacketToSend checks.
                        if (backgroundSendCounter == 1)
                            sendStart = System.currentTimeMillis();
                    }

                    if (shouldCompressData) {
                        ++totalRequests;
                        // seqNum and webSocketCounter travel with the packet. seqNum is increased
                        // only afterwards, so the current value is the one sent.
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
                        // The uncompressed length is recorded only on this path.
                        MistCompression.uncompressedLength = bytes.length;
                    }
                } else if (backgroundState == BackgroundState.Sending && backgroundSendCounter >= sendDurationInBackgroundInMins * 60) {
                    backgroundState = BackgroundState.Resting;
                    restStart = System.currentTimeMillis();
                    shouldStopAndDisconnect = true;
                }
                // Runs for every packet taken, including one held back by the background
                // allowance.
                checkIfCorrectiveActionNeedsToBeTaken();

                if (collectionStatus.equals("start") || collectionStatus.equals("accuracy")) {
                    sendStaticData(theObject);
                    sendDataCollectionData(theObject);
                }

                // Increased even when the background allowance held the packet back.
                seqNum += 1;

                if (DEBUG)
                    MistLog.d(tag, String.format(Locale.US, "Sending packet %s with seq number %d and websocket counter %d", theObject.toString(), seqNum, webSocketCounter));
                sentCount++;
                String date = new Date().toString();

                // Here the date string only serves as the non-null message that both methods
                // check.
                sendMetrics(metrics, date);

                sendLogs(metrics, date);


            } catch (ConcurrentModificationException e) {
                if (WARN)
                    MistLog.w(tag, String.format(Locale.US, "Dropping the packet with seq number %d and websocket counter %d", seqNum, webSocketCounter));
                // A ConcurrentModificationException while sending drops the packet. With both
                // fallback flags on, the general listener gets the OS location instead.
                sentCount = 0;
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
            // Dropping resets sentCount, which sendMethod then reports as "No Packet".
            sentCount = 0;
        }
    }

    /**
     * Asks LocalCloud for the map id of the current beacon scan. The same id as the current map
     * ends here. With no map cache yet but known sites, one maps query is sent and marked;
     * otherwise the id is adopted, looked up in the cache and counted as a map change.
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
                                // isMapRequested stays set until getMapDetailsFromCache finds the
                                // map, so repeated passes do not send the query again.
                                mistRestApiManager.sendMapsQuery(siteIdArray);
                            }
                            return;
                        } else {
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
     * Hands all cached maps of the current site to LocalCloud once per instance. An exception, for
     * example from a null mstMap, is logged.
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
     * Filters mapCache by site_id. It returns null for a null or empty id and needs mapCache to be
     * non-null.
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
     * Adds marker, vbeacon and note entries while data collection is active. "start" turns
     * collection on in the beacon manager, "accuracy" turns it off there but still marks, and
     * "stop" sends a last marker and then resets the status to "none". Absent fields or a null
     * beacon manager are caught and logged.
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

            if (didSpotVbeacon && metrics != null) {
                metrics.put("Vbeacon", "Spotted a vbeacon at " + vbeaconSpotDate.toString());
                didSpotVbeacon = false;
                vbeaconSpotDate = null;
            }

            // Notes go into five packets; the sixth pass resets the counter and turns commenting
            // off.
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
     * Marker with start, destination and static positions. Motion is 1 only when there is a
     * destination, which also restarts walkSecondsCounter. With a recording id, RecordingStatus is
     * IN_PROGRESS on "start", COMPLETED on "stop", and absent on "accuracy".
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

        if (endX != -1 && endY != -1) {
            marker.put("Motion", 1);
            // Moving to a new destination resets the walk counter
            walkSecondsCounter = 0;
        } else {
            marker.put("Motion", 0);
        }

        if (!TextUtils.isEmpty(rfRecordingId)) {
            marker.put("RecordingId", rfRecordingId);
            marker.put(WAYPOINT_NODE_NAME, waypointName);
            if (collectionStatus.equalsIgnoreCase("start")) {
                marker.put("RecordingStatus", "IN_PROGRESS");
            } else if (collectionStatus.equalsIgnoreCase("stop")) {
                marker.put("RecordingStatus", "COMPLETED");
            }
        }

        return marker;
    }

    /**
     * Map origin divided by pixels per unit and rounded to three places: originX 1000 with ppm 3
     * gives 333.333... and is sent as 333.333.
     */
    private void getMapDataToSend(JSONObject metrics) throws JSONException {
        if (mstMap != null && mstMap.ppm > 0 && metrics != null) {
            metrics.put("originX", Math.round(mstMap.originX / mstMap.ppm * Math.pow(10, NUM_OF_SIGNIFICANT_DIGITS)) / Math.pow(10, NUM_OF_SIGNIFICANT_DIGITS));
            metrics.put("originY", Math.round(mstMap.originY / mstMap.ppm * Math.pow(10, NUM_OF_SIGNIFICANT_DIGITS)) / Math.pow(10, NUM_OF_SIGNIFICANT_DIGITS));
        }
    }

    /**
     * Each latency echo goes out once and is reset to -1. The first four also count as a health
     * pass, because each one came from a reply.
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

    /**
     * A squared magnitude above 0.007 counts as moving: (0.05, 0.05, 0.05) gives 0.0075, so one
     * such sample makes the result true. Null or empty input gives false.
     */
    private boolean calculateMotion(JSONArray linearAcceleration) {
        try {
            lock.lock();
        } finally {
            lock.unlock();
        }
        int movedCount = 0;
        if (linearAcceleration != null && linearAcceleration.length() > 0) {
            boolean[] motionArray = new boolean[linearAcceleration.length()];
            for (int i = 0; i < linearAcceleration.length(); i++) {
                JSONObject theJsonObject = null;
                try {
                    theJsonObject = linearAcceleration.getJSONObject(i);
                    double magnitude = Math.pow(theJsonObject.getDouble("X"), 2) + Math.pow(theJsonObject.getDouble("Y"), 2) + Math.pow(theJsonObject.getDouble("Z"), 2);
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

    /**
     * Fills the sensor keys only while sensor collection is on. A NullPointerException in any
     * getter skips the rest and is logged.
     */
    private void getSensorDataToSend(JSONObject metrics) throws JSONException {
        try {
            if (mistSensorManager != null && mistSensorManager.isSensorCollectionOn()) {

                if (currentDateTime == null) metrics.put("LinearAcc", new JSONArray());
                else {
                    JSONArray linearAcceleration;
                    try {
                        lock.lock();
                        linearAcceleration = updatedLinearAcceleration;
                    } finally {
                        lock.unlock();
                    }
                    sensorAverage(linearAcceleration);

                    // Keep every sixth reading of long arrays, otherwise the last ten
                    if (!shouldSendAllSensorInformation && linearAcceleration.length() > 10) {
                        JSONArray tempLinearAcceleration = new JSONArray();
                        // With 60 or more samples, indexes 5, 11, 17 and so on are kept, 10 out of
                        // 60. With 11 to 59 samples the last ten are kept, for example indexes 15
                        // to 24 out of 25.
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
                // Compass and altitude come first. The remaining getters empty their buffers, so
                // each sample goes into only one packet.
                getCompassInformation(metrics);
                getAltitudeInformation(metrics);
                getGyroscope(metrics);
                getGameRotationVector(metrics);
                getDisplayOrientation(metrics);
                // These two empty their buffers without adding anything to the packet.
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
     * Puts in the heading samples swapped out by getMagneticHeading. If the accuracy flag is set,
     * both listeners get the calibration prompt once and the flag is cleared.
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
     * Moves the raw acceleration buffer into the packet and starts a new one under the lock, so a
     * sample from a callback lands either in this packet or in the next one.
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
     * Same swap for the magnetic field samples.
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


    // Puts the buffered gravity samples into the given object and starts a new buffer.
    private void getGravity(JSONObject orientation) throws JSONException {
        try {
            lock.lock();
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
            updatedUncalibratedGyroscope = new JSONArray();
        } finally {
            lock.unlock();
        }
    }

    // Averages the buffered pressure samples, notifies the listeners and puts the result into the given object.
    private void getAltitudeInformation(JSONObject altitude) throws JSONException {
        // Worked example: buffered values 1000 and 1002 average to 1001. The listeners are told
        // whenever a buffer existed, even an empty one, which yields 0.
        JSONArray localUpdatedAltitude;
        try {
            lock.lock();
            localUpdatedAltitude = updatedAltitude;
            updatedAltitude = new JSONArray();
        } finally {
            lock.unlock();
        }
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


    /**
     * Map y to latitude. y divided by 6378137 is taken as radians, turned into degrees and
     * subtracted from the origin, so y grows southward; y = 100 gives about 0.000898 degrees. The
     * result is rounded to five places, and 0 comes back when there is no origin.
     */
    private double convertedLatitude(double y) {
        if (getMapOrigin() != null) {
            return ((double)Math.round(100000d * (getMapOrigin().latitude - (y / 6378137d) * (180d / Math.PI)))) / 100000d;
        }
        else {
            return 0;
        }
    }

    /**
     * Map x to longitude in the same way, divided by the cosine of the origin latitude, so one
     * unit of x covers more degrees farther from the equator; at 60 degrees the step doubles.
     */
    private double convertedLongitude(double x) {
        if (getMapOrigin() != null) {
            return ((double)Math.round(100000d * (getMapOrigin().longitude + (x / 6378137d) * (180d / Math.PI) / Math.cos(Math.toRadians(getMapOrigin().latitude))))) / 100000d;
        }
        else {
            return 0;
        }
    }

    /**
     * Inverse of convertedLongitude around the given origin, rounded to a whole number; 0 when
     * there is no origin.
     */
    private double getXWithMapOrigin(LatLng mapOrigin, LatLng mapLocation) {
        if (mapOrigin != null) {
            return Math.round((mapLocation.longitude - mapOrigin.longitude) * Math.cos(Math.toRadians(mapOrigin.latitude)) * 6378137 / (180 / Math.PI));
        } else {
            return 0;
        }
    }

    /**
     * Inverse of convertedLatitude, positive south of the origin and rounded; 0 when there is no
     * origin.
     */
    private double getYWithMapOrigin(LatLng mapOrigin, LatLng mapLocation) {
        if (mapOrigin != null) {
            return Math.round(6378137 * (mapOrigin.latitude - mapLocation.latitude) / (180 / Math.PI));
        }
        else {
            return 0;
        }
    }

    /**
     * Handles one socket message. A non-null message resets the no-response counters, parses
     * position, angle, motion and backend latency, smooths x and y if enabled, converts them to
     * latitude and longitude and informs the listeners. A null message falls back to OS location
     * and tries health pings on every eighth null in a row.
     */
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
                    LocalCloud.getInstance().storeEpResponse(jsonObject, responseLatency);
                }

                // Only messages with all four keys are parsed. Others still count as a reply and
                // go on below with x and y at 0.
                if (jsonObject.has("ReplyPath") && jsonObject.has("XFloat") && jsonObject.has("YFloat") && jsonObject.has("MapName")) {
                    // Also needs Ple and Intercept; without them an error is only logged and
                    // parsing continues.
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
                    // Negative angles are moved into the range 0 to 360, so -90 becomes 270.
                    angle += (angle < 0) ? 360 : 0;

                    if (VERBOSE) {
                        MistLog.v(tag, String.format(Locale.US, "Location response: id %s, timestamp %s, x %f, y %f map %s", id, timestamp, x, y, mapName));
                    }

                    lastX = x;
                    lastY = y;
                    // Motion, Radius and Probability are required. An absent one throws, and x, y
                    // and the angle keep the values already read.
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
               // Five-point moving averages of x and y; see averageX.
               x = averageX(x);
               y = averageY(y);
                // Rounded to two places only for the display string; x and y keep full precision.
                responseString = "X " + (Math.round(x * 100) / 100.0) + " Y " + (Math.round(y * 100) / 100.0);
                if (DEBUG) {
                    MistLog.d(tag,"Response " + responseString);
                }
            }

            ArrayList<MSTMap> arrListMaps = new ArrayList<MSTMap>();
            if (mstMap != null) {
                arrListMaps.add(mstMap);
            }
            MSTMap[] maps = null;
            if (arrListMaps.size() > 0) {
                int mapsArrLength = arrListMaps.size();
                maps = new MSTMap[mapsArrLength];
                maps = arrListMaps.toArray(maps);
            }
            String locationLabel = null;
            Date now = new Date();
            // Counted for every non-null message, whether it was parsed or not.
            totalResponses ++;

            // Convert the relative x/y to latitude/longitude around the map origin
            double latitude = convertedLatitude(y);
            double longitude = convertedLongitude(x);
            if (VERBOSE) {
                MistLog.d(tag, String.format(Locale.US, "Converted latitude=%f, longitude=%f", latitude, longitude));
            }
            // The conversions return 0 when there is no origin, and any zero coordinate gives the
            // listener a null location.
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

            // A latency above 1000 marks the reply as laggy and exactly 0 as unknown lag. -1,
            // which is left when no latency came with this message, stays MIST.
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
            // A new point for each reply, tagged Cloud and carrying this reply's latency;
            // checkIfCorrectiveActionNeedsToBeTaken reuses it later.
            relativeLocation = new MSTPoint(x,y,hasMotion,MSTPointType.Cloud,responseLatency, angle, isAngleSet);



            String bluedotString = "BLUEDOT: Using LE (x=" + x + ", y=" + y + ", hasMotion=" + (hasMotion ? "1" : "0") + ", latency=" + responseLatency +", Type=0)";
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
            // Null message: no marker, and the OS location goes to the general listener when one
            // is available.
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
            if(noResponseIdleTimeCounter==NO_RESPONSE_IDLE_TIME ) {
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
        if (xPrevious==null) {
            xPrevious = new ArrayList<>();
        }
        // With 1, 2, 3, 4 and 5 held, a new 10 drops the 1, and 2, 3, 4, 5 and 10 average to 4.8.
        // Before five values have arrived, the mean covers whatever is held.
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
        // Same as averageX, for y and with its own history.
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

    /**
     * Remote logging through MistLog. onLoggingLevelChanged calls this with the device id as the
     * path argument.
     */
    public void enableRemoteLogging(String remoteLogPath) {
        MistLog.enableRemoteLogging(application.getApplicationContext(), remoteLogPath);
    }

    public void disableRemoteLogging() {
        MistLog.disableRemoteLogging();
    }

    public void enableDebugLogging() {
        this.enableDebugLogging = true;
    }

    /**
     * Also deletes the logcat file that errorLogging writes.
     */
    public void disableDebugLogging() {
        this.enableDebugLogging = false;
        File file = new File(Environment.getExternalStorageDirectory() + "/logfile.log");

        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Recreates logfile.log on external storage and starts a logcat process writing to it; the
     * process is neither kept nor stopped here.
     */
    protected void errorLogging() {
        try {
            File file = new File(Environment.getExternalStorageDirectory() + "/logfile.log");
            if (file.exists()) {
                file.delete();
            }

            file.createNewFile();

            String cmd = "logcat -f " + file.getAbsolutePath();
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            if (ERROR) {
                MistLog.e(tag, "IOException in error logging. " + e.getMessage());
            }
        }
    }

    /**
     * Both this and getClientInformation need mistRestApiManager, which initiateManagers creates
     * on start; replies arrive in onClientInformation.
     */
    public void saveClientInformation(String clientInformation) {
        mistRestApiManager.saveClientInformation(clientInformation);
    }

    public void getClientInformation() {
        mistRestApiManager.sendClientInformationQuery();
    }

	/**
	 * Starts initialization and location updates of the device.
	 * <p>Requires OS level 21 or higher; on lower levels an error is reported to the listeners instead.</p>
	 */
	public synchronized void start() {
		// A new start drops packets cached in an earlier session.
		if(noInternetCache != null && noInternetCache.size() > 0){
			noInternetCache = new ArrayList<JSONObject>();
		}
		// Below API 21 nothing starts, and both listeners get an error.
		if(Build.VERSION.SDK_INT>=21) {
			if (INFO)
				MistLog.i(tag, "OS version is at or higher than level 21. Mist Location will function as expected");
			isLastKnownLocationResponsePossible = false;
			isAppStarted = true;
			// The send loop starts inside ressurectLocationUpdates. The prepare loop starts after
			// it, and only once per handler.
			ressurectLocationUpdates();
			startPrepareDataTask();
		}

		else {
			MistLog.a(tag, "OS version is lower than Level 20. Mist location will not function as expected");
			if(mstCentralManagerListener != null) {mstCentralManagerListener.onMistErrorReceived("OS version is lower than Level 21. Mist location will not function as expected", new Date());}
			if(mstCentralManagerIndoorOnlyListener != null) {mstCentralManagerIndoorOnlyListener.onMistErrorReceived("OS version is lower than Level 21. Mist location will not function as expected", new Date());}

		}
	}

	 /**
     * Initializes the web socket, the managers and the metrics hub, then starts the send and health services.
     */
    private void ressurectLocationUpdates() {

        // Builds or restarts everything needed for sending while holding the reentrant lock, which
        // the called init methods take again. Any exception is logged and skips the rest of the
        // sequence.
        try {
            lock.lock();

            if (DEBUG)
                MistLog.d(tag, "Starting MSTCentralManager: ");

            //========================= ERROR LOGGING
            if (enableDebugLogging)
	            errorLogging();


            // Initializing Socket Manager
            initWebSocket();

            // Initializing managers
            initiateManagers();

            // Created once; later starts keep the same hub and its counters.
            if (mistLoggingMetricsHub == null) {
                mistLoggingMetricsHub = new MistLoggingMetricsHub();
                shouldSendMetricsNow =  mistLoggingMetricsHub.shouldSendMetricsNow;
            }

            isLocationCollectionOn = false;


            isWifiCollectionOn = false;
            // Debug logging applies to one start only: errorLogging ran above, and the flag is
            // cleared here.
            enableDebugLogging = false;
            shouldSendLocationResponseAlways = true;

            if(VERBOSE) {
                MistLog.v(sdkName, "Mist Manager Start");
            }

            if (DEBUG) {
                MistLog.d(tag, "Connecting to");
                MistLog.d(tag, hostUri);
                MistLog.d(tag, topic);
            }

            startServicesAndUpdate();

        } catch (Exception exp) {

        	if(ERROR)
        		MistLog.e(tag, "Exception in  ressurectLocationUpdates" + exp.getMessage());
        } finally {

            lock.unlock();

        }
    }


    /**
     * Creates the REST manager once, creates the beacon manager or restarts it with the current
     * battery setting, and creates the location, sensor and virtual beacon managers if they are
     * absent.
     */
    private synchronized void initiateManagers() {

        try {
            lock.lock();

            if (mistRestApiManager == null){
                mistRestApiManager = new MistRestApiManager(webSocketManagerProducer, this);
                mistRestApiManager.setRestListener();
            }

           if(mistBeaconManager == null)
            {
	            String sdkName = this.sdkName;
                if(beaconSlidingWindow>=1)
                {
                    mistBeaconManager = new MistBeaconManager(this, application, sdkName, sdkName, this, getBatteryUsage(), beaconSlidingWindow, shouldSendRawRSSIs);
                }
                else
                {
                    mistBeaconManager = new MistBeaconManager(this, application, sdkName, sdkName, this, getBatteryUsage());
                }
                mistBeaconManager.defaultAPHUUID=defaultAPHUUID;
                mistBeaconManager.start();
            }

            else {
           	// An existing beacon manager is stopped, given the current battery usage and started
           	// again.
           	mistBeaconManager.stop();
            mistBeaconManager.setBatteryUsage(getBatteryUsage());
            mistBeaconManager.start();
            }


            if (mistLocationManager == null) {
                mistLocationManager = new MistLocationManager(this, application, this.sdkName);
            }

            if (mistSensorManager == null) {
                startMistSensorManager();
            }

            if (mistVirtualBeaconManager == null) {
                mistVirtualBeaconManager = new MistVirtualBeaconManager(this);
            }
        } catch (Exception exp) {

        	if(ERROR)
	        MistLog.e(tag, "Exception in  initiateManagers" + exp.getMessage());
        } finally {

            lock.unlock();
        }
    }


	/**
	 * Creates and starts the sensor manager only when there is none, using sensorScanningRate when
	 * it is positive.
	 */
	private void startMistSensorManager() {
		if(mistSensorManager==null)
        {
        	if(sensorScanningRate > 0)
				mistSensorManager = new MistSensorManager(this,application,sdkName, this, sensorScanningRate);
        	else
				mistSensorManager = new MistSensorManager(this,application,sdkName, this);

			mistSensorManager.start();
        }
	}

	/**
	 * Creates the common manager and, on the first call only, picks the host and topics from
	 * environment and builds the socket manager with the current alert setting. An unknown
	 * environment keeps the production host and topics but leaves the walk and static topics null.
	 */
	private void initWebSocket() {
        try {
            lock.lock();

            if (mistCommonManager == null){
                mistCommonManager = new MistCommonManager(this);
            }

            if (webSocketManagerProducer == null) {

                hostUri = "wss://client-terminator.sdk-host.example:443/ws";
                topic = "mobile-client-production";
                logTopic = "mobile-logs-production";

                if (environment.equalsIgnoreCase("Production")) {
                    hostUri = "wss://client-terminator.sdk-host.example:443/ws";
                    topic = "mobile-client-production";
                    logTopic = "mobile-logs-production";


                } else if (environment.equalsIgnoreCase("Staging")) {
                    hostUri = "wss://client-terminator-staging.sdk-host.example:443/ws";
                    topic = "mobile-client-staging";
                    logTopic = "mobile-logs-staging";
                } else if (environment.equalsIgnoreCase("Dev")) {
                    hostUri = "wss://client-terminator-dev.sdk-host.example:443/ws";
                    topic = "mobile-client-dev";
                    logTopic = "mobile-logs-dev";

                } else if (environment.equalsIgnoreCase("Kalam")) {
                    hostUri = "wss://client-terminator-kalam.sdk-zone.example:443/ws";
                    topic = "mobile-client-kalam";
                    logTopic = "mobile-logs-kalam";
                }
                // The system property dranotia.websocket.uri, when set, points the client at another
                // terminator (such as a local stand-in); unset, the host above stays.
                hostUri = System.getProperty("dranotia.websocket.uri", hostUri);



                // -----WalkTool Topics

                if (environment.equalsIgnoreCase("Production")){
                    walkToolTopic = "mobile-walk-about-production";
                    staticCollectionTopic = "mobile-static-collection-production";
                }else if (environment.equalsIgnoreCase("Staging")){
                    walkToolTopic = "mobile-walk-about-staging";
                    staticCollectionTopic = "mobile-static-collection-staging";
                }else if (environment.equalsIgnoreCase("Dev")){
                    walkToolTopic = "mobile-walk-about-dev";
                    staticCollectionTopic = "mobile-static-collection-dev";
                }else if (environment.equalsIgnoreCase("Kalam")){
                    walkToolTopic = "mobile-walk-about-kalam";
                    staticCollectionTopic = "mobile-static-collection-kalam";
                }


                webSocketManagerProducer = new MistWebSocketManager(application.getApplicationContext(), this, orgId, orgSecret, hostUri, mistCommonManager);
                webSocketManagerProducer.setIfShouldSendAlerts(getIfShouldSendAlerts());

            }
        } catch (Exception exp) {

        	if(ERROR)
	        MistLog.e(tag, "Exception in  initWebSocket" + exp.getMessage());
        } finally {

            lock.unlock();
        }
    }

 //=======================================================================================
    //  KEEP ALIVE
    //=======================================================================================

    private void startServicesAndUpdate() {

        // Starts the send loop with a one-second delay, makes sure the health thread exists,
        // fetches device info and starts or stops keep-alive to match the flag.
        try {
            lock.lock();

                if (sendMethodHandlerThread == null) {
                    sendMethodHandlerThread = new HandlerThread("sendMethodHandlerThread");
                    sendMethodHandlerThread.start();
                }

                if (sendMethodHandler == null) {
                    sendMethodHandler = new Handler(sendMethodHandlerThread.getLooper());
                }

                // Posted on each call; terminateLocationUpdates and stop remove it again.
                sendMethodHandler.postDelayed(sendMethodTask, SEND_DURATION);


                if(healthHandlerThread == null)
                {
                    healthHandlerThread = new HandlerThread("HealthCheckHandlerThread");
                    healthHandlerThread.start();
                }

                if(healthHandler == null)
                {
                    healthHandler = new Handler(healthHandlerThread.getLooper());
                }

                MistDeviceInfoManager.getDeviceInfoFromAP(application.getApplicationContext());


            if (getIfShouldSendKeepAlive()) {
                startImAlive();
            } else {
                stopImAlive();
            }


        } catch (Exception exp) {

        	if(ERROR)
	        MistLog.e(tag, "Exception in  startServicesAndUpdate" + exp.getMessage());
        } finally {

            lock.unlock();
        }
    }




 /**
  * Half-up rounding through a long: round(2.3456, 2) scales to 234.56, rounds to 235 and gives
  * 2.35. Negative places throw.
  */
 public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Takes the whole linear acceleration array from the sensor manager for this packet; an empty
     * array replaces null.
     */
    private void getLinearAcceleration() throws JSONException {

         try{
            if (mistSensorManager != null && mistSensorManager.isSensorCollectionOn() && currentDateTime!= null) {

                if (mistSensorManager != null) {
                    try {
                        lock.lock();
                        updatedLinearAcceleration = mistSensorManager.getSensorInformation();
	                    if (null == updatedLinearAcceleration) {
		                    updatedLinearAcceleration = new JSONArray();
	                    }
                    } finally {
                        lock.unlock();
                    }

                }

            }

        }catch (NullPointerException ne) {
	        if(ERROR)
		        MistLog.e(tag, "NPE error while getting sensor data to send " + ne.getMessage());
        }

    }

    /**
     * Moves the heading buffer into updatedMagneticHeading and starts a new one, so each heading
     * sample goes into one packet.
     */
    private void getMagneticHeading() throws JSONException {

         try {
             lock.lock();
                         updatedMagneticHeading = new JSONArray();
                         updatedMagneticHeading = updatedHeading;
                         updatedHeading = new JSONArray();
                         if (null == updatedMagneticHeading) {
                             updatedMagneticHeading = new JSONArray();
                         }

        }finally {
             lock.unlock();
        }
    }


	/**
	 * Once a second: reports the beacon scan to the listeners, builds the packet, updates the map,
	 * adds the dead-reckoning results and publishes the dots, then stores a deep copy as
	 * messageObject under the monitor that sendInformation uses. An exception skips the rest and
	 * leaves messageObject unchanged.
	 */
	private void prepareData() {

		try {
			Log.v(TAG, "prepareData START");

			JSONArray tempBeaconInfo = null;

			if (mistBeaconManager != null) {
				tempBeaconInfo = mistBeaconManager.getBeaconInformation();
				if(mstCentralManagerIndoorOnlyListener != null){
					mstCentralManagerIndoorOnlyListener.onBeaconDetected(tempBeaconInfo, new Date());
				}
				if(mstCentralManagerListener != null){
					mstCentralManagerListener.onBeaconDetected(tempBeaconInfo, new Date());
				}

			}
			Log.v(TAG, "prepareData tempBeaconInfo ");

			JSONObject tempJsonObject = preparePacketToSend(tempBeaconInfo);
			Log.v(TAG, "prepareData preparePacketToSend ");

			changeMapIfRequired();
			Log.v(TAG, "prepareData changeMapIfRequired ");

			calculateDeadReckoningEstimatesAndAppendResults(tempJsonObject);
			Log.v(TAG, "prepareData calculateDeadReckoningEstimates ");

			publishCurrentDeadReckoningEstimates();
			Log.v(TAG, "prepareData END");

			// Deep copy, so later changes to the local packet cannot reach the published one.
			JSONObject preparedObject = new JSONObject(tempJsonObject.toString());
			synchronized (this) {
				messageObject = preparedObject;
			}
		} catch (Exception ex) {
			Log.e(TAG, "Exception in prepareData" + ex.getMessage());
		}
	}

	/**
	 * Once a second. With the network and the socket up, it does the first-time setup, the
	 * periodic sites query or a send. With the network up but no socket, it caches the packet and
	 * reconnects. Without a network, it caches the packet and tracks the outage.
	 */
	private void sendMethod(){
		Log.v(TAG, "sendMethod");
		if (webSocketManagerProducer != null){
			webSocketManagerProducer.getSocketDetails();
		}
		/*
		 * Do a sanity check for the network connection.
		 * If the connection is unavailable, then reconnections will be done here
		 */
		if (checkInternetConnection()) { // Internet is available in this case
			if (isConnected) {
				MistLog.i(tag, "Attempting to send packet..  ");


				// Calculate the no internet period if net was down
				if (lastInternetDown != null) {
					// Outage length in whole seconds, so an outage of 42.7 s gives 42. It is
					// reported in Debug and, with alerts on, as a clear alert.
					noInternet = (new Date().getTime() - lastInternetDown
						.getTime()) / 1000;
					MistLog.i(tag, "No internet for " + noInternet);
					lastInternetDown = null;

					if (getIfShouldSendAlerts()){
						String alertMessage = String.format("Internet has " +
								"been down for %d secs", noInternet);
						sendAlerts(alertMessage, "CLEAR");
					}

				}

				if (isFirstTime) {
					if (INFO)
						MistLog.i("Mist Info", "Starting Mist beacon");

					// An existing location manager is started; if there is none, one is only
					// created here.
					if (mistLocationManager != null) {
						mistLocationManager.start();
						isLocationCollectionOn = true;
					} else {
						this.mistLocationManager = new MistLocationManager(
								this, application, sdkName);
					}

					if (mistSensorManager==null)
						startMistSensorManager();

					// The first connected pass fetches sites, which leads on to beacons, and also
					// client information.
					mistRestApiManager.sendSitesQuery();
					if (INFO)
						MistLog.i(tag, "Downloading sites");
					if (mstCentralManagerListener != null)
						mstCentralManagerListener
								.receivedLogMessageForCode(
										"Downloading sites",
										MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);

					if (mstCentralManagerIndoorOnlyListener != null)
						mstCentralManagerIndoorOnlyListener
								.receivedLogMessageForCode(
										"Downloading sites",
										MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);

					mistRestApiManager.sendClientInformationQuery();
					isFirstTime = false;
				}

				if(counterSinceLastRestRequest >= SEND_REST_REQUEST){
					mistRestApiManager.sendSitesQuery();
					if (INFO)
						MistLog.i(tag, "Downloading sites");
					if (mstCentralManagerListener != null)
						mstCentralManagerListener
								.receivedLogMessageForCode(
										"Downloading sites",
										MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);

					if (mstCentralManagerIndoorOnlyListener != null)
						mstCentralManagerIndoorOnlyListener
								.receivedLogMessageForCode(
										"Downloading sites",
										MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
					counterSinceLastRestRequest = 0;
				}
				else{
					counterSinceLastRestRequest ++;


					// Basic, default setting for sending packets
					if (isSending) {
						// a packet is still being sent
					} else {
						// Ticks normally arrive 1000 ms apart and pass the 900 ms gap; a pass that
						// runs 850 ms after the last send is skipped.
						if ((timeSent != -1)
								&& (System.currentTimeMillis() - timeSent < 900)) {
							// last packet was sent too recently
						} else {

							timeSent = System
									.currentTimeMillis();


							if(collectionStatus.equals("start")){
								collectionCounter+=1;
							}
							send(shouldSend);

						}


					}
				}
				if (sentCount == 0) {
					if (WARN)
						MistLog.w("Websocket", "No Packet");
				}
			} else { // Internet is available but we can't connect to web socket
				MistLog.i(tag, "Attempting to reconnect ");
				// The socket is down although the network is up: the latest packet is cached for
				// replay and a reconnect is tried.
				addToNoInternetCache();
				if (INFO)
					MistLog.i("Mist Info",
							"Internet Connection is back");

				reconnectConnection();

			}
			if(mstCentralManagerDebugListener != null)
				mstCentralManagerDebugListener.onNoInternetCountUpdated(0.0);


		} else { // Internet is not available

			MistLog.i(tag, "No internet");
			// Offline: the latest packet is cached, and the in-progress flag is cleared so a
			// reconnect can start once the network returns.
			addToNoInternetCache();


			canShowMarker = false;
			isConnectionToWebSocketInitated = false;

			if (DEBUG)
				MistLog.d(tag, "Connection to websocket is "
						+ (isConnected ? "Up" : "Down"));

			if (WARN)
				MistLog.w(tag, "No Internet Connection");

			// This is the first moment we have lost the net
			if (lastInternetDown == null) {
				lastInternetDown = new Date();
			}
			if(mstCentralManagerDebugListener != null) {
				// Seconds since the outage began, cut to whole seconds by long division before the
				// conversion to double.
				double noInternetSeconds = ((new Date().getTime() - lastInternetDown
						.getTime()) / 1000);
				mstCentralManagerDebugListener.onNoInternetCountUpdated(noInternetSeconds);
			}
		}

	}


	/**
	 * Parses a survey path list, keeps the entries whose nodes array is non-empty and returns the
	 * one at selectedFloorPlanIndex. An index outside the kept list throws a JSONException, which
	 * is logged, and null comes back.
	 */
	private JSONObject getValidSiteSurveyPath(String newSiteSurveyPath, int selectedFloorPlanIndex) {
		JSONObject result = null;
		JSONArray validSiteSurveyPathArray = new JSONArray();

		try {
			if (!TextUtils.isEmpty(newSiteSurveyPath)) {
				JSONArray pathDataArray = new JSONArray(newSiteSurveyPath);

				JSONObject eachObj = null;

				for (int i = 0; i < pathDataArray.length(); i++) {
					if (pathDataArray.opt(i) != null) {
						eachObj = new JSONObject(pathDataArray.opt(i).toString());
					}

					if(eachObj != null)
					{
						JSONArray nodeArray = eachObj.optJSONArray("nodes");
						if (!Utility.isEmpty(nodeArray)) {
							if (nodeArray.length() > 0) {
								validSiteSurveyPathArray.put(eachObj);
							}
						}
					}
				}
			}

			if(validSiteSurveyPathArray.length() > 0)
				result = validSiteSurveyPathArray.getJSONObject(selectedFloorPlanIndex);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * Delivers relativeLocation, which may be null, to the general listener with every packet. The
	 * four detailed dots follow only once both LocalCloud estimates exist and a detailed listener
	 * is set.
	 */
	private void publishCurrentDeadReckoningEstimates() {
		if (mstCentralManagerListener != null) {
			long timeSinceLastEpResponse = (System.currentTimeMillis() - timeOfLastEpResponse) / 1000;

				mstCentralManagerListener.onRelativeLocationUpdated(relativeLocation, new MSTMap[]{mstMap}, new Date());


				if (drDotEstimate == null || leDotEstimate == null) return;
				JSONObject drRaw = drDotEstimate.optJSONObject("Raw");
				JSONObject drSnapped = drDotEstimate.optJSONObject("Snapped");
				JSONObject leRaw = leDotEstimate.optJSONObject("Raw");
				JSONObject leSnapped = leDotEstimate.optJSONObject("Snapped");

				MSTPoint drRawPoint = Utils.getMstPointFromDRJsonBlob(drRaw);
				MSTPoint drSnappedPoint = Utils.getMstPointFromDRJsonBlob(drSnapped);
				MSTPoint leRawPoint = Utils.getMstPointFromDRJsonBlob(leRaw);
				MSTPoint leSnappedPoint = Utils.getMstPointFromDRJsonBlob(leSnapped);

				if (detailedDotListener != null) {
					detailedDotListener.onDRRawDotUpdated(drRawPoint, mstMap, new Date());
					detailedDotListener.onDRSnappedDotUpdated(drSnappedPoint, mstMap, new Date());
					detailedDotListener.onLERawDotUpdated(leRawPoint, mstMap, new Date());
					detailedDotListener.onLESnappedDotUpdated(leSnappedPoint, mstMap, new Date());
				}
		}

	}

       /**
        * Three cases: with the network up and no connect in progress, a connect starts; with the
        * network up and a connect already started, only an alert goes out; with no network, the
        * in-progress flag is cleared so a later chance can connect.
        */
       private synchronized void reconnectConnection(){
        if ( isInternetConnection && !isConnectionToWebSocketInitated && !isConnected) {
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
     * Removes the queued send and health runs, closes the socket and stops keep-alive. The threads
     * stay, so ressurectLocationUpdates can post to them again.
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

    /**
     * Stops and drops the wifi, location, beacon and sensor managers; the location manager only
     * when its collection flag is on. The REST and virtual beacon managers are kept.
     */
    private synchronized void stopAllManagers(){
        lock.lock();
        try {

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

    /**
     * Used on entering rest and on moving to background without background work: managers down and
     * socket closed, while the prepare loop keeps running.
     */
    private synchronized void stopForBackground(){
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
     * Full shutdown: managers, socket and keep-alive first, then the prepare loop, then the send
     * and health handlers and their threads.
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
     * Cancels any earlier countdown, then runs a new 30-tick countdown of one second per tick on a
     * new thread before trying to start the lab tests.
     */
    public void startTestsForDurationInMins(final long duration){
        if (testLabTimer2 != null) {
            if (testLabRunnable2 != null) {
                testLabTimer2.removeCallbacks(testLabRunnable2);
                testLabRunnable2 = null;
            }
            testLabTimer2.getLooper().quitSafely();
            testLabTimer2 = null;
        }

        HandlerThread thread = new HandlerThread("TestLab2");
        thread.start();
        testLabTimer2 = new Handler(thread.getLooper());

        final int[] counter = {0};
        testLabRunnable2 = new Runnable() {
            public void run() {
                if (counter[0] == 30) {
                    testLabTimer2.removeCallbacks(testLabRunnable2);
                    testLabTimer2.getLooper().quitSafely();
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

    /**
     * Tests start only when they are not already running and the VBLE list has entries.
     */
    private void startTestsNowForDurationInMins(final long duration){
        if (!isInTestingLab){
            if ((MistFilterManager.listOfVBLEs!=null) && (MistFilterManager.listOfVBLEs.keySet().size() >0)) {
                startTests(duration);
            } else {
                isInTestingLab = false;
            }
        }
    }

    /**
     * Copies the list into an array in iteration order.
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

    /**
     * Gives the VBLE list to the beacon manager and runs a one-second counter for duration times
     * 60 ticks, so 2 minutes is 120 ticks, after which isInTestingLab is cleared.
     */
    private void startTests(final long duration){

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
                testLabTimer.getLooper().quitSafely();
                testLabTimer = null;
            }

            HandlerThread thread = new HandlerThread("TestLab");
            thread.start();
            testLabTimer = new Handler(thread.getLooper());

            final int[] counter = {0};
            testLabRunnable = new Runnable() {
                public void run() {
                    if (counter[0] == duration*60) {
                        isInTestingLab = false;
                        testLabTimer.removeCallbacks(testLabRunnable);
                        testLabTimer.getLooper().quitSafely();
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

    /**
     * Refreshes isInternetConnection from the active network, reports traffic totals to the debug
     * listener, sends reachable or unreachable alerts, and closes the socket once the network has
     * been down for at least 3 seconds.
     */
    public boolean checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (cm!=null) {
            activeNetworkInfo = cm.getActiveNetworkInfo();
        }
        isInternetConnection = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        if ((activeNetworkInfo!=null) && (mstCentralManagerDebugListener!=null)){

            // TrafficStats totals count from device boot. Non-mobile networks report the
            // device-wide totals and mobile networks the mobile totals.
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
                    // Non-WiFi networks send the reachable alert at most once a minute; WiFi sends
                    // it whenever the reachable flag is clear.
                    if ((lastInternetReachableAlert!=null)&& (((new Date()).getTime() - lastInternetReachableAlert.getTime()) > 60*1000)) {
                        //throttle alerts to once a minute
                        lastInternetReachableAlert = new Date();

                        if (!isSentAlertInternetReachable && getIfShouldSendAlerts()) {
                            sendAlerts("Internet reachable","Msg");
                            isSentAlertInternetReachable = true;
                        }
                    }
                } else {
                    if (!isSentAlertInternetReachable && getIfShouldSendAlerts()) {
                        sendAlerts("Internet reachable","Msg");
                        isSentAlertInternetReachable = true;
                    }
                }
            }
            MistLogParameters.getLoggingLevel();
        }  else {
            // With alerts on, the unreachable alert is sent on every offline call.
            if (getIfShouldSendAlerts()) {
                isSentAlertInternetReachable = false;
                sendAlerts("Internet not reachable","Alert");
            }
            if (lastInternetDown==null) {
                lastInternetDown = new Date();
            }
            long diff = System.currentTimeMillis() - lastInternetDown.getTime();
            if (diff >= INTERNET_DOWN_TOLERANCE && isConnected) {
                System.out.println("Internet blip -- Disconnect");
                webSocketManagerProducer.disconnect();
                isConnected=false;
            }
        }
        Log.v(TAG,"isInternetConnection:"+ isInternetConnection);
        return isInternetConnection;
    }

    /**
     * Runs one ping process to a public host and waits for it, blocking the caller. Exit code 0
     * means reachable; any other code or an exception means not.
     */
    public boolean isInternetAvailable()
    {
        try
        {
            Process ipProcess = Runtime.getRuntime().exec("ping -c 1 www.google.com");
            int     exitValue = ipProcess.waitFor();
            return (exitValue == 0);
        }
        catch (Exception e) {e.getMessage();}

        return false;
    }

    /**
     * Inserts dashes at the UUID positions: "0123456789abcdef0123456789abcdef" becomes
     * "01234567-89ab-cdef-0123-456789abcdef". Input already dashed at 8, 13, 18 and 23 is returned
     * unchanged, and strings shorter than 24 characters throw.
     */
    private String transformStringToUUIDFormat(String str){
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

    /**
     * Socket is up: cached packets are replayed, the map caches are cleared so maps are fetched
     * again, background sending restarts, and the counters are reset for the new connection.
     */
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

        if (noInternetCache!=null && noInternetCache.size() >0) { //send out bodies from cache
            int size = noInternetCache.size();
            // Each replayed packet is compressed, flagged isRetry and sent with its own TimeMs and
            // the running seqNum.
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

        // Clearing the map caches makes the next changeMapIfRequired ask for maps again.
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
        // Numbering restarts at 1 after the replay, whatever numbers the replayed packets used.
        seqNum = 1;
        noBeaconsHeard = 0;
        mapChangeCounter = 0;
        webSocketCounter += 1;
        // After a ping-failure disconnect, the first-time setup is skipped.
        if (!isReconnect) {
            isFirstTime = true;
        } else {
            isFirstTime = false;
        }
        isConnectionToWebSocketInitated = false;
    }


    /**
     * Marks the socket down so that sendMethod reconnects. Codes 998 and 999 are logged as ping
     * failures and mark the next connect as a reconnect.
     */
    @Override
    public void onDisconnected(WebSocket conn, int code, String reason) {
        isConnectionUnderway = false;
        System.out.println("health: Disconnected from Mist Systems " + reason +  " Code" + code);
        if (DEBUG){
            MistLog.d(tag, "Disconnected from Mist Systems " + reason + " Code" + code);
        }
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
    /**
     * A pong ends the health loop on its next tick, since the loop checks the reply flag, and the
     * pass time is recorded.
     */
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
        if (scheduledFutureHealthCheck!=null) {
            scheduledFutureHealthCheck.cancel(true);
        }
        scheduledFutureHealthCheck = null;
        scheduledExecutorServiceHealthCheck = null;
    }

    /**
     * A time reply also counts as a health pass.
     */
    @Override
    public void onReceivedTime(WebSocket conn, String msg) {
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
    }

    /**
     * Any socket error marks the connection down and allows a new connect attempt.
     */
    @Override
    public void onError(Exception ex) {
        isConnectionUnderway = false;
        isConnectionToWebSocketInitated = false;
        String stacktrace = MistExceptionUtils.exceptionStackTraceToString(ex);
        MistLog.d(tag, "onError: stacktrace = '"+ stacktrace +"'");

        ex.printStackTrace();

        isConnected=false;
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        if (VERBOSE)
            MistLog.v(tag, "Received: " + message);
    }

    /**
     * Stores the reply and its handle but does not parse them; parsing happens through
     * didUpdateLatency or onOtherResponse.
     */
    @Override
    public void onLocationResponse(WebSocket conn, String message, int handle) {
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        if (message.contains("ReplyPath")) {
            didReceiveLocationResponse = true;
            receivedMessage = message;
            receivedHandle = handle;
            if (handle > -1) {
                if (mistCommonManager != null) {
                    mistCommonManager.setReceivedResponse( handle, System.currentTimeMillis(), message);
                }
            }
            if (DEBUG)
                MistLog.d(tag, "receivedReplyPath from onMessage: " + message);
        }
    }

    /**
     * Forwards parsed notifications to both listeners and to the virtual beacon manager; other
     * messages are only logged.
     */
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
        // Stores the site ids, requests beacons for them and, when flagged, maps as well. An entry
        // that fails to parse leaves a null slot in siteIdArray.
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
            mapIdFromLEResult = null;
            mistRestApiManager.sendMapsQuery(siteIdArray);
            isUpdateTime = false;
        }
    }


    /**
     * Hands the beacons to MistFilterManager and LocalCloud, merges them into vBLEList by UUID and
     * major, rebuilds the UUID list and the flat major map, and informs the listeners and the
     * beacon manager.
     */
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
                    if (jsonObject.get("major") != null)
                        major = Integer.parseInt(jsonObject.get("major").toString());
                    JSONArray minors = null;
                    if (jsonObject.has("minors"))
                        minors = (JSONArray)jsonObject.get("minors");
                    if (minors == null)
                        continue;

                    if (beaconsNotOnMap == null)
                        beaconsNotOnMap = "";
                    
                    // Save UUID
                    if (vBLEList.keySet().contains(UUID)) {
                        HashMap<Integer, Integer[]> majorToMinorsHashMap = vBLEList.get(UUID);
                        // For a known major the minors are unioned, so [1, 2] plus [2, 3] gives
                        // [1, 2, 3].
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
        beaconArray = new String[vBLEList.keySet().size()];
        beaconArray = vBLEList.keySet().toArray(beaconArray);

        // Flattens all UUIDs into one map, so a major that appears under two UUIDs keeps the
        // minors of the one visited last.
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

    /**
     * Maps have arrived: merge them into the cache, extend the id list, then look up the current
     * map id.
     */
    @Override
    public void onMapQuery( JSONArray mapsArray) {
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();

        if (DEBUG)
            MistLog.d(tag, "onMapQuery: " + mapsArray);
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
        // IDs are appended on every call, so a map listed in two queries appears twice.
        if (mapIDCache == null) {
            mapIDCache = new ArrayList<>();
        }
        for (int i = 0; i < mapCache.length(); i++) {
            try {
                JSONObject jsonObject = mapCache.getJSONObject(i);
                String id = "";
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

        // The first call adopts the given array itself as the cache. Later calls replace entries
        // with the same id, compared ignoring case, by removing and appending them, and append new
        // maps.
        boolean mapIsUpdated = false;

        if (mapCache == null) {
            if (DEBUG)
                MistLog.v(tag, String.format(Locale.US, "Map cache is null"));
            mapCache = mapsArray;
            if (DEBUG)
                MistLog.v(tag, String.format(Locale.US, "Map cache is %s", mapCache.toString()));
        } else {
            if (DEBUG)
                MistLog.v(tag, String.format(Locale.US, "Map cache is %s", mapCache.toString()));

            // First, loop through each map in the array passed and check if map is already in cache
            try {
                for (int i = 0; i < mapsArray.length(); i++) {
                    mapIsUpdated = false;
                    JSONObject mapToUpdate = (JSONObject) mapsArray.get(i);
                    for (int j = 0; j < mapCache.length(); j++) {
                        JSONObject jsonObject = (JSONObject) mapCache.get(j);
                        // If the map in query is already in cache, then update it
                        if (jsonObject.has("id") && mapToUpdate.has("id")) {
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

        // Returns the first cached map whose id equals mapIdFromLEResult, or null. Broken entries
        // are logged and skipped.
        JSONObject jsonObject = null;

        if (mapCache != null) {
            for (int i = 0; i < mapCache.length(); i++) {
                try {
                    jsonObject = mapCache.getJSONObject(i);
                } catch ( JSONException e) {
                    if (ERROR) MistLog.e(tag, "JSON Extraction error in Maps cache Query. " + e.getMessage());
                    jsonObject = null;
                }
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

    /**
     * For each cached map that matches mapIdFromLEResult, builds a new MSTMap, hands the site's
     * maps to LocalCloud, informs the listeners and requests that map's virtual beacons.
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
                        isMapRequested = false;

                        // Map id found! Store map details locally first
                        mstMap = new MSTMap();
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
                                    // ppm is kept at 1.0 or more while mapScale keeps the raw
                                    // value, so ppm 0.5 gives a mapScale of 0.5 and a ppm of 1.0.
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
                                    if (mstMapJsonObject.optJSONObject("sitesurvey_path") != null)
                                    {
                                        JSONArray surveyArray = new JSONArray();
                                        // A single survey object is wrapped as a one-element array
                                        // holding its JSON text; an array is stored as its own
                                        // text.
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
                            // Runs at most once per instance; see
                            // isStoreSiteMapListToLocalCloudCalled.
                            storeSiteMapListToLocalCloud();
                            if (INFO) MistLog.i(tag, "Received maps info from API");
                            if (mstCentralManagerListener != null) {
                                mstCentralManagerListener.receivedLogMessageForCode("Received maps info from API", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                                mstCentralManagerListener.receivedVerboseLogMessage("Received maps info from API");
                                if (INFO) MistLog.i(tag, "onMapUpdated called");
                                mstCentralManagerListener.onMapUpdated(mstMap, new Date());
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
     * Keeps the virtual beacons whose map_id matches the current map, ignoring case. Entries
     * without a required field are logged and skipped, and the result goes to both listeners and
     * the virtual beacon manager.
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

                if (mstVirtualBeaconJsonObject.has("map_id") &&
                        mstVirtualBeaconJsonObject.getString("map_id").equalsIgnoreCase(mstMap.mapId) )
                {
                    // Beacon belongs to the current map
                    MSTVirtualBeacon mstVirtualBeacon = new MSTVirtualBeacon();
                    mstVirtualBeacon.vbid = mstVirtualBeaconJsonObject.optString("id");
                    mstVirtualBeacon.name = mstVirtualBeaconJsonObject.optString("name");
                    mstVirtualBeacon.major = mstVirtualBeaconJsonObject.getInt("major");
                    mstVirtualBeacon.map = mstMap;
                    mstVirtualBeacon.minor = mstVirtualBeaconJsonObject.getInt("minor");
                    mstVirtualBeacon.power = mstVirtualBeaconJsonObject.getString("power");
                    mstVirtualBeacon.uuid = UUID.fromString(mstVirtualBeaconJsonObject.getString("uuid").toLowerCase());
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

    /**
     * Checks the response against the current map and reports either the recording id or the
     * reason for failure to the debug listener.
     */
    @Override
    public void onRFDiagStartResponse(JSONObject rfDiagStart) {

        if (VERBOSE) MistLog.v(tag, String.format("Received RFDiag Start response: %1s", (rfDiagStart != null ? rfDiagStart.toString() : null)));

        try {
            if (rfDiagStart != null && rfDiagStart.has("map_id") && rfDiagStart.getString("map_id").equalsIgnoreCase(mstMap.mapId)) {
                String recordingId = rfDiagStart.optString("id");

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

    /**
     * Same check for the stop response; the duration is read as an int.
     */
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

    /**
     * Stores client information only when it has a name, and that name then replaces "Anonymous"
     * in packets.
     */
    @Override
    public void onClientInformation(JSONObject clientInfoJSONObject) {
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        if(clientInfoJSONObject == null) return;

        try {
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

    /**
     * Also counts as a health pass; shouldRefresh fetches the information again.
     */
    @Override
    public void onClientInformationUpdated(JSONObject clientInfo, boolean shouldRefresh) {
        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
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

    /**
     * Routes responses: anything containing ReplyPath goes to receiveLocationData, and anything
     * containing ZoneID or message goes to the listeners as a notification.
     */
    @Override
    public void onOtherResponse(String response) {

        System.out.println("Socket: OTHER: "+ response);

        didReceiveHealthCheckPingResponse = true;
        lastHealthCheckPass = System.currentTimeMillis();
        if (VERBOSE) MistLog.v(tag, "onOtherResponse: " + response);

        // Check if data contains information of location.
        if (response.contains("ReplyPath")) {
            didReceiveLocationResponse = true;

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



    //region MistLoggingLevelListener
    @Override
    public void onLoggingLevelChanged(int logLevel, boolean isUserSet) {
        // A level that comes from the log parameters is applied and turns remote logging on. A
        // level set by the user turns remote logging off and leaves the current level unchanged.
        if(!isUserSet) {
            MSTCentralManager.logLevel = logLevel;
            MistLog.v(tag, String.format(Locale.US, "Setting the log level to be %d", logLevel));
            updateDebug();
            enableRemoteLogging(mistUUID);
        }
        else {
            MSTCentralManager.userLogLevel = MSTCentralManager.userLogLevel; // in case logLevel is given by user, ignore it
            disableRemoteLogging(); // disable remote logging in case level is set by user.
        }
    }

    /**
     * Same mapping as the static block.
     */
    private void updateDebug() {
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
        // Needs the location manager that initiateManagers creates; returns null when the OS has
        // no fix.
        LatLng latLng = null;
        Location location = mistLocationManager.getCurrentLocation();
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

        // Non-positive send or rest lengths fall back to 1 and 10 minutes. With background work
        // off, the lengths are left unchanged.
        this.shouldWorkInBackground = shouldWorkInBackground;
        if(shouldWorkInBackground) {
            this.sendDurationInBackgroundInMins = sendDurationInBackgroundInMins > 0 ? sendDurationInBackgroundInMins : 1.0;
            this.restDurationInBackgroundInMins = restDurationInBackgroundInMins > 0 ? restDurationInBackgroundInMins : 10.0;
        }
    }

    /**
     * Sets the sensor scan duration and restarts the sensor manager.
     */
    public void setSensorScanningRate(int sensorScanningRate) {
        // Stored for the next sensor manager and applied to a running one, which is then
        // restarted.
        this.sensorScanningRate = sensorScanningRate;
        if(this.mistSensorManager != null) {
            this.mistSensorManager.setScanDuration(sensorScanningRate);
            this.mistSensorManager.restart();
        }
    }

    /**
     * Stores the battery, background and window settings, then switches mode. Moving to foreground
     * after background restarts everything only when the app is not marked as started. Moving to
     * background either starts the send and rest cycle or stops, depending on the background flag.
     */
    public void setAppMode(AppModeParams appModeParams) {
        setBatteryUsage(appModeParams.getBatteryUsage());
        this.shouldWorkInBackground = appModeParams.isShouldWorkInBackground();
        // Unlike setBackgroundParams, non-positive lengths become 0.0 here.
        this.sendDurationInBackgroundInMins = appModeParams.getSendDuration() > 0 ? appModeParams.getSendDuration() : 0.0;
        this.restDurationInBackgroundInMins = appModeParams.getRestDuration() > 0 ? appModeParams.getRestDuration() : 0.0;
        this.appMode = appModeParams.getAppMode();

        switch (appModeParams.getAppMode()) {
            case FOREGROUND:
                if(!isAppStarted && didJustMoveBackToForeground) {
                    stopBackground();
                    Log.d(TAG, "Terminate Location Updates -- Moving to foreground");
                    stopForBackground();
                    ressurectLocationUpdates();
                    didJustMoveBackToForeground = false;
                }
                break;
            case BACKGROUND:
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

    /**
     * If already connected and online, a send window starts at once; otherwise a restart begins.
     * The previous executor is stopped, and a new one runs backgroundRunnableTask immediately and
     * then every minute.
     */
    private void startBackground() {

        if(isConnected && checkInternetConnection()) {
            backgroundState = BackgroundState.Sending;
            backgroundSendCounter = 0;
            sendStart = 0;
        }
        else {
            backgroundState = BackgroundState.Transition;
            ressurectLocationUpdates();
        }
        if (backgroundScheduledExecutorService != null) {
            backgroundScheduledExecutorService.shutdownNow();
        }
        backgroundScheduledExecutorService = Executors.newScheduledThreadPool(4);
        backgroundScheduledFuture = backgroundScheduledExecutorService.scheduleAtFixedRate(this.backgroundRunnableTask, 0, 1, TimeUnit.MINUTES);
    }

    /**
     * Resets the cycle to Unknown and stops the minute task.
     */
    private void stopBackground() {
        shouldStopAndDisconnect = false;
        backgroundSendCounter = 0;
        sendStart = 0;
        backgroundState = BackgroundState.Unknown;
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
    public void didUpdateLatency(final long responseLatency, long responseSeqNum, long responseWebsocketCounter, String message) {
        // The latency fields are set before parsing, so the source type of the reply uses this
        // latency.
        this.responseLatency = responseLatency;
        this.responseWebsocketCounter = responseWebsocketCounter;
        this.responseSeqNum = responseSeqNum;
        receiveLocationData(message);
        provideRequestInTimeInt(responseLatency);
    }

    /**
     * Kept until the next packet reports it once as OutstReqs.
     */
    @Override
    public void didUpdateOverallUnansweredRequestsCount(long unansweredRequests) {
        this.unansweredRequests = unansweredRequests;
        if(DEBUG)
            MistLog.d(tag, String.format(Locale.US, "%s Outstanding requests count: %d", (new Date()).toString(), unansweredRequests));
        if(mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.onUnansweredCountUpdated(unansweredRequests, new Date());
        }
    }

    /**
     * Reported once as TimeOutReqs in the next packet.
     */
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
        // Updates the calibration-prompt flag from the accuracy, then buffers the heading.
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

    /**
     * Appends one gyroscope sample. An array of the wrong length still adds an empty object, and
     * Time is the timestamp divided by 1000.
     */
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
                gyroObject.put("Time", timeStamp / 1000.0d);
            }
            catch(JSONException exception){
                if(ERROR)
                    MistLog.e(tag, "JSONException in didUpdateGyroscope");
            }
        }
        try{
            lock.lock();
            updatedGyroscope.put(gyroObject);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Same pattern for raw acceleration, with a wrong-length array adding an empty object.
     */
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

    /**
     * Same pattern for magnetic field samples.
     */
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

    /**
     * Same pattern for gravity samples, which getGravity sends under the Gravity key.
     */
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

    /**
     * The quaternion sample requires exactly four values.
     */
    @Override
    public void didUpdateGameRotationVector(float[] floats, double timeStamp) {
        if(updatedGameRotationVector == null){
            updatedGameRotationVector = new JSONArray();
        }
        JSONObject gameRotationVectorObject = new JSONObject();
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

    /**
     * Needs three or more values; getGyroscope empties this buffer without sending it.
     */
    @Override
    public void didUpdateUncalibratedGyroscope(float[] uncalibratedGyroscopeValues, double timeStamp) {
        if(updatedUncalibratedGyroscope == null){
            updatedUncalibratedGyroscope = new JSONArray();
        }
        JSONObject gyroObject = new JSONObject();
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

    /**
     * Heading sample with geomagnetic components, 0.0 where the values are null or too short, and
     * a wall-clock Time in seconds.
     */
    private void updateHeadingArray(double trueHeading, int accuracy, float[] values){
        if(updatedHeading == null){
            updatedHeading = new JSONArray();
        }
        JSONObject headingObject = new JSONObject();
        try{
            headingObject.put("magnetic", trueHeading);
            headingObject.put("accuracy", accuracy);
            headingObject.put("GeoX", (values != null && values.length >= 1) ? values[0] : 0.0d);
            headingObject.put("GeoY", (values != null && values.length >= 2) ? values[1]: 0.0d);
            headingObject.put("GeoZ", (values != null && values.length >= 3) ? values[2] : 0.0d);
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
        // Buffers only the first argument; getAltitudeInformation averages the buffer and sends
        // the average as MilliBars.
        try {
            lock.lock();
            if (updatedAltitude == null) {
                updatedAltitude = new JSONArray();
            }
            JSONObject altitudeObject = new JSONObject();
            try {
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
     * The argument is the accuracy passed from didUpdateHeading. A value below 2 sets the flag and
     * 2 or above clears it, so a sensor that stays at 1 sets it again after each prompt clears it.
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

    /**
     * Needs at least five values; the buffer is emptied with each packet without being sent.
     */
    @Override
    public void didUpdateGeomagneticRotationVector(float[] geomagneticRotationVectorValues, double timeStamp) {
        if(updatedGeomagneticRotationVector == null){
            updatedGeomagneticRotationVector = new JSONArray();
        }

        JSONObject geomagneticRotationVectorObject = new JSONObject();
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

    /**
     * Same five-value rule and the same per-packet emptying for the rotation vector.
     */
    @Override
    public void didUpdateRotationVector(float[] rotationVectorValues, double timeStamp) {
        if(updatedRotationVector == null){
            updatedRotationVector = new JSONArray();
        }

        JSONObject rotationVectorObject = new JSONObject();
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
        // Reports the socket state as last recorded by the connect, disconnect and error
        // callbacks.
        if(DEBUG)
            MistLog.d(tag, "Connection Status: " + isConnected);
        return this.isConnected;
    }

    protected boolean apiSites() {
        if(siteIdArray != null) {
            if(DEBUG)
                MistLog.d(tag, "Site Array Size: " + siteIdArray.length);
            if(siteIdArray != null && siteIdArray.length > 0)
                return true;
        }
        return false;
    }

    protected boolean apiBeacons() {
        if(beaconArray != null) {
            if(DEBUG)
                MistLog.d(tag, "Beacon Array Size: " + beaconArray.length);
            if(beaconArray != null && beaconArray.length > 0)
                return true;
        }
        return false;
    }

    protected boolean locationResponse() {
        if(location != null && DEBUG)
            MistLog.d(tag, "Latitude: " + location.latitude + " Longitude: " + location.longitude);
        return (location != null);
    }

    /**
     * This and the next two dereference their manager directly, so a manager that does not exist
     * yet throws a NullPointerException.
     */
    protected boolean beaconInformation() throws Exception {
        Date date = new Date();
        return (mistBeaconManager.getBeaconInformation() != null);
    }

    protected boolean locationInformation() throws Exception {
        Date date = new Date();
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
        // Returns the last result of checkInternetConnection without checking again.
        return isInternetConnection;
    }

    protected boolean checkBeaconInformation() {
        return (mistBeaconManager.getBeaconInformation() != null);
    }

    /**
     * initWebSocket overwrites both when it first builds the socket manager, so values set before
     * start() are replaced.
     */
    protected void setHostUriAndTopic(String hostUri, String topic) {
        if(DEBUG)
            MistLog.d(tag, "Host: " + hostUri + " Topic: " + topic);
        this.hostUri = hostUri;
        this.topic = topic;
    }

    /**
     * UTC timestamp with four fraction digits, so 123 ms prints as .0123.
     */
    private String getDateString() {
        String dateInString = null;
        Date date = new Date();
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
        simpleDateFormat.setTimeZone(timeZone);
        dateInString = simpleDateFormat.format(date);

        return (dateInString);
    }

    /**
     * UTC timestamp with an underscore and dashes in place of T and colons, passed to the RF
     * recording start.
     */
    private String getDateStringForRFRecording() {

        //Set the date
        String dateInString = null;
        Date date = new Date();
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        simpleDateFormat.setTimeZone(timeZone);
        dateInString = simpleDateFormat.format(date);

        return (dateInString);
    }

    /**
     * Puts marker, vbeacon and note entries into the messageObject field, which sendInformation
     * has already replaced with a new object. Without a destination, "start" or "accuracy" ends in
     * a caught NullPointerException.
     */
    private void sendDataCollectionData(JSONObject trace){
        JSONObject traceWrapper = new JSONObject();
        try {
            JSONObject markerObject = null;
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
                if (this.walkComment != null && markerObject != null) {
                    markerObject.put("Comment", this.walkComment.replace("\n",""));
                }
            }



            if (markerObject != null && this.messageObject != null)
                this.messageObject.put("Marker", markerObject);


            /********Sending data about vbeacon spot *********/
            if (this.didSpotVbeacon){
                this.messageObject.put("Vbeacon", "Spotted a vbeacon at " + vbeaconSpotDate.toString());
                this.didSpotVbeacon = false;
                this.vbeaconSpotDate = null;

            }

            /********Sending comment info from production side when under data collection *********/
            if (this.isCommentingModeOn){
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


            if (this.endX != -1 && this.endY != -1 && (this.collectionStatus.equals("start") || this.collectionStatus.equals("accuracy"))) {

                traceWrapper.put("topic", this.walkToolTopic);
                traceWrapper.put("Request", trace);
                traceWrapper.put("hashkey", "");
                traceWrapper.put("Date", getDateString());
                traceWrapper.put("MistID", getMistUUID());
                traceWrapper.put("TestID", this.sdkName);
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

    /**
     * Marker with a destination. It also resets the static position to the start and clears the
     * recording id and waypoint.
     */
    protected void setMarkerInformation(String dateMarkerVisited, int startX, int startY, int endX, int endY, String walkComment){
        this.dateMarkerVisited = dateMarkerVisited;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.walkComment = walkComment;
        this.staticX = startX;
        this.staticY = startY;

        this.rfRecordingId = "";
        this.waypointName = "";
    }

    /**
     * Marker without a destination: the end is -1, so markers report a Motion of 0.
     */
    public void setMarkerInformation(String dateMarkerVisited, int startX, int startY){
        this.dateMarkerVisited = dateMarkerVisited;
        this.startX = startX;
        this.startY = startY;
        this.endX = -1;
        this.endY = -1;
        this.staticX = startX;
        this.staticY = startY;

        this.rfRecordingId = "";
        this.waypointName = "";
    }

    public void setMarkerInformation(String dateMarkerVisited, int startX, int startY, String rfRecordingId){
        setMarkerInformation(dateMarkerVisited, startX, startY);
        this.rfRecordingId = rfRecordingId;
    }

    /**
     * Calls the simpler overloads in turn, so the destination is cleared before the id and the
     * waypoint are set.
     */
    public void setMarkerInformation(String dateMarkerVisited, int startX, int startY, String rfRecordingId, String waypointName) {
        setMarkerInformation(dateMarkerVisited, startX, startY, rfRecordingId);
        this.waypointName = waypointName;
    }

    /**
     * Sends a UTC time string with the device and org ids; the answer arrives in
     * onRFDiagStartResponse.
     */
    public void startRFDiagRecording(String rfDiagId, String deviceId, String orgId, String mapId) {
        String currentDateString = String.format("%1s", getDateStringForRFRecording());
        mistRestApiManager.startRFDiagRecording(currentDateString, deviceId, orgId);
    }

    public void stopRFDiagRecording(String deviceId, String orgId) {
        mistRestApiManager.stopRFDiagRecording(deviceId, orgId);
    }

    /**
     * "start" and "accuracy" reset the collection counter; a null status throws.
     */
    public void setCollectionStatus(String collectionStatus){
        this.collectionStatus = collectionStatus;
        if (this.collectionStatus.equals("start") || this.collectionStatus.equals("accuracy"))
            this.collectionCounter = 0;
    }

    /**
     * Integer arithmetic before the square root: from (0, 0) to (3, 4) gives 5.
     */
    private double calculateDistance(){
        return Math.sqrt(Math.abs((this.endX - this.startX)*(this.endX - this.startX) + (this.endY - this.startY)*(this.endY - this.startY)));
    }

    /**
     * Distance divided by whole seconds: 0 seconds gives Infinity, or NaN when the distance is
     * also 0.
     */
    private void calculateVelocity(){
        if (DEBUG) {
            MistLog.d("Mist Debug", "Velocity Start Time: " + this.startTime);
            MistLog.d("Mist Debug", "Velocity End Time: " + this.endTime);
        }
        this.velocity = calculateDistance()/calculateTotalTimeInSecs();
    }

    /**
     * The millisecond difference is divided as a long, so 2500 ms gives 2.0.
     */
    private double calculateTotalTimeInSecs(){
        if (this.endTime != null && this.startTime != null) {
            long difference = endTime.getTime() - startTime.getTime();
            return (double) (difference / 1000);
        }
        else{
            return 0.0;
        }
    }

    /**
     * From (0, 0) to (3, 4) the slope is 4/3; equal x values give positive infinity.
     */
    private void calculateSlope() {
        if (this.endX != this.startX)
            this.slope = (double) (this.endY - this.startY) / (this.endX - this.startX);
        else
            this.slope = Double.POSITIVE_INFINITY;
    }

    /**
     * Position after a number of seconds along the slope: velocity 1, slope 4/3 and 5 seconds give
     * x = 5 / (5/3) = 3, and calculateNextY then gives 4, the point (3, 4).
     */
    private double calculateNextX(int secondAfterWalking){
        if (this.slope != Double.POSITIVE_INFINITY)
            return this.startX + (this.velocity * secondAfterWalking )/(Math.sqrt((this.slope * this.slope) + 1));
        else
            return this.startX;
    }

    /**
     * On a vertical line, y moves by velocity times seconds.
     */
    private double calculateNextY(int secondAfterWalking){
        if (this.slope != Double.POSITIVE_INFINITY)
            return this.startY + (this.slope)*(calculateNextX(secondAfterWalking) - this.startX);
        else
            return this.startY + this.velocity*(secondAfterWalking);
    }

    /**
     * Reading it while the status is "stop" resets the counter to 0.
     */
    protected int getCollectionCounter(){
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



    /**
     * Empty values make the getters fall back to MistInfoCollector.
     */
    public void setAppInformation(String appName, String appVersion){
            this.appName = appName;
            this.appVersion = appVersion;
    }

    public String getAppName(){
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
     * Copies with a single transferTo call from start to end; errors are logged and both channels
     * are closed.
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
        // Stores the level without recomputing the ERROR to VERBOSE flags; only updateDebug does
        // that.
        logLevel = level;
        userLogLevel = logLevel;
    }

    /**
     * The next packet carries a Vbeacon line once.
     */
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

    /**
     * When client information exists, its whole JSON object follows "Name:".
     */
    public String getDeviceInformation() {
        if (clientInformation == null) {
            return "Mist ID: " + getMistUUID();
        } else {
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

    /**
     * Copies the beacons, adds an RSSICount taken from each RSSIs array and hands the copy to the
     * debug listener.
     */
    private void provideBeaconInfoForDebug(JSONArray passedBeacons) {
        try {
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

    /**
     * Reads Ple and Intercept as ints for the debug listener; a missing one is logged.
     */
    private void providePleAndInterceptForDebug(JSONObject receivedPleAndIntercept) {
        try {
            if(receivedPleAndIntercept != null && mstCentralManagerDebugListener != null) {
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
        if(!isBluetoothAvailable && isBluetoothOn && getIfShouldSendAlerts()) {
            sendAlerts("Bluetooth is back on", "Alert");
            isBluetoothAvailable = true;
        } else if(isBluetoothAvailable && !isBluetoothOn && getIfShouldSendAlerts()) {
            sendAlerts("Bluetooth is switched off", "Alert");
            isBluetoothAvailable = false;
        }
    }

    /**
     * Buckets the latency in seconds with one decimal, capped at 2.0: 1234 ms counts under "1.2"
     * and 3500 ms under "2.0". The whole histogram goes to the debug listener after each update.
     */
    private void provideRequestInTimeInt(long requestInInt) {
        try {
            if(mstCentralManagerDebugListener != null) {
                mstCentralManagerDebugListener.onRequestInTimeInt(requestInInt);
                if (DEBUG) {
                    MistLog.d(tag, "Latency of current packet for host application, in milliseconds :" + requestInInt);
                }
            }

            // Round the latency of packet to one decimal digit and group them together for debugging.
            String latencyString = String.format(Locale.US, "%.1f", (float)requestInInt/1000);
            if(Float.valueOf(latencyString) > 2.0) {
                latencyString = Float.toString(2);
            }
            Integer requestCounter = requestInTimeIntsHistoric.get(latencyString);
            if(requestCounter == null || requestCounter == 0) {
                requestInTimeIntsHistoric.put(latencyString, 1);
            } else {
                requestCounter += 1;
                requestInTimeIntsHistoric.put(latencyString, requestCounter);
            }
            if(mstCentralManagerDebugListener != null) {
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

    /**
     * The task is posted before the flag is stored, so its first run may see the old value.
     */
    public void setIfShouldSendKeepAlive(boolean flag) {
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

    /**
     * Static flag shared by all instances and pushed to an existing socket manager; initWebSocket
     * copies it when it creates one.
     */
    public void setIfShouldSendAlerts(boolean flag) {
        shouldSendAlerts = flag;
        if(webSocketManagerProducer != null) {
            webSocketManagerProducer.setIfShouldSendAlerts(shouldSendAlerts);
        }
    }

    public boolean getIfShouldSendAlerts() {
        return shouldSendAlerts;
    }

    /**
     * Replaces any keep-alive thread with a new one and starts ticking at once.
     */
    void startImAlive() {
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

    /**
     * Removes the queued tick and quits the thread.
     */
    void stopImAlive() {
        if(keepAliveHandler != null) {
            keepAliveHandler.removeCallbacks(ImAliveTask);
            if(keepAliveHandlerThread != null) {
                keepAliveHandlerThread.quitSafely();
                keepAliveHandlerThread = null;
            }
        }
    }

    /**
     * The task is posted only when the handler is newly created, so repeated calls do not start a
     * second chain.
     */
    void startPrepareDataTask() {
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
            prepareDataHandler = null;
        }
        if(prepareDataHandlerThread != null) {
            prepareDataHandlerThread.quitSafely();
            prepareDataHandlerThread = null;
        }
    }



    /**
     * Each alert runs on a new thread, so the caller does not wait for it, and nothing here limits
     * how often alerts are sent.
     */
    void sendAlerts(final String alert, final String alertType)
    {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                MistAlertMechanism.sendSlackAlert(alert, getMistUUID(), alertType);
            }
        })).start();
    }

    public void startRangingBeaconsInRegion( final MSTBeaconRegion region, final MistRangeNotifier notifier)
    {
        if( mistVirtualBeaconManager!= null) {
            mistVirtualBeaconManager.startRangingBeaconsInRegion(region, notifier);
        }

    }

    public void stopRangingBeaconsInRegion( final MSTBeaconRegion region, final MistRangeNotifier notifier)
    {
        if( mistVirtualBeaconManager!= null) {
            mistVirtualBeaconManager.stopRangingBeaconsInRegion(region, notifier);
        }
    }


    /**
     * Forwards a ranging result to every notifier registered with the virtual beacon manager.
     */
    @Override
    public void setRangeBeacons(List<MSTBeacon> beaconArray, MSTBeaconRegion region){
        Set<MistRangeNotifier> mistRangeNotifiers = mistVirtualBeaconManager.getRangingNotifiers();
        if( mistVirtualBeaconManager!= null && mistRangeNotifiers != null) {
            for (MistRangeNotifier mistRangeNotifier : mistRangeNotifiers) {
                mistRangeNotifier.didRangeBeaconsInRegion(beaconArray, region);
            }
        }


    }


    /**
     * Sent as CompassOffset in every packet header.
     */
    public void setCompassOffset(int compassOffset) {
        this.compassOffset = compassOffset;
    }

    public void setUseOffset(boolean useOffset) {
        this.useOffset = useOffset;
    }

    public void setdDead( boolean dDead)
    {
        this.dDead = dDead;
    }


    public void setSendPressure(boolean sendPressure) {
        shouldSendPressure = sendPressure;
    }

    public void setSiteSurveySelectedIndex(int index)
    {
        siteSurveySelectedIndex = index;
    }

    public void useLE( boolean useLE)
    {
        LocalCloud.getInstance().setUseLE(useLE);
    }

    public void snappedDR(boolean snapped)
    {
        snappedDR = snapped;
    }

    public void initializeDR()
    {
        LocalCloud.getInstance().initializeDR();
    }

    private void checkIfDeadReckoningCanStart(String msg) {

    }


    private void sendStaticData(JSONObject anchorArray)
    {

    }


    private void sendWalkDataResponse()
    {

    }

    private boolean shouldDeadReckoningStart()
    {
        return false;
    }

    //SetDetailedDotListener
    public void setDetailedDotListener(DetailedDotListener detailedDotListener) {
        this.detailedDotListener = detailedDotListener;
    }



    public MSTZone[] getZones()
    {
        return null;

    }

    public MSTAsset[] getAssets()
    {
        return null;

    }

    public MSTClient[] getClients() { return null; }


    @Deprecated
    public void getSecretInformation(String secret) {

    }
}
