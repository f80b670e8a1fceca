package com.dranotia.android;

import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import com.dranotia.android.deadReckoning.path.Utility;
import com.dranotia.android.listeners.DetailedDotListener;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.logging.MistLoggingLevelListener;
import com.dranotia.android.util.Utils;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the central class for the library.<br>
 * The MSTCentralManager aggregates all the other underlying activities and provides the user interface for the API through various listener interfaces.
 */



public class MSTCentralManager implements MistWebSocketListener,
        MistRestApiQueryResponseListener,
        MistBeaconManagerListener,
        MistCommonManagerListener, MistSensorManagerListener,
        MistLoggingLevelListener, MistVirtualBeaconListener {

    /**
     * prepareData and sendMethod log through android.util.Log with TAG, while the other paths log
     * through MistLog with tag.
     */
    private static final String TAG;

	/**
	 * Show errors if set to true
	 */
	public static boolean ERROR = false;
	/**
	 * Show warnings and above if set to true
	 */
	public static boolean WARN = false;
	/**
	 * Show info and above if set to true
	 */
	public static boolean INFO = false;
	/**
	 * Show debug and above if set to true
	 */
	public static boolean DEBUG = false;
	/**
	 * Show verbose debugging if set to true
	 */
	public static boolean VERBOSE = false;

    protected static String tag;

    /**
     * This flag is static, so all instances share it. It is read on every send pass and passed to
     * send as it stands at that moment.
     */
    private static volatile boolean shouldSend;

    //===========================================================================================================
    //			PRIVATE Variable Section
    //===========================================================================================================
    private MistBeaconManager mistBeaconManager;
    private MistLocationManager mistLocationManager;
    private MistRestApiManager mistRestApiManager;
    private MistSensorManager mistSensorManager;
    private MistVirtualBeaconManager mistVirtualBeaconManager;


    private boolean enableDebugLogging;


    /**
     * A value of -1 means no packet has been sent yet, so the 900 ms throttle in sendMethod does
     * not apply to the first send.
     */
    private long timeSent = -1;


    private Date currentDateTime;


    private volatile boolean isConnected;
    private volatile boolean isConnectionToWebSocketInitated;

    private String walkToolTopic;
    private String staticCollectionTopic;

    private JSONArray updatedLinearAcceleration;
    private JSONArray updatedMagneticHeading;
    private JSONArray updatedHeading;
    private boolean isFirstTime;
    private boolean canShowMarker;
    private boolean isSending;
    private JSONObject messageObject;
    private int sentCount;

    private boolean isWifiCollectionOn;

    //Web Socket Production Host
    private String hostUri;
    private String topic;
    private String logTopic;
    private String orgId;
    private String orgSecret;
    private String environment;
    private Application application;

    private boolean isAppStarted;


    private int counterSinceLastRestRequest;

    private MistWebSocketManager webSocketManagerProducer;

    private String defaultAPHUUID;


	private String sdkName;


	private int beaconSlidingWindow;

    private volatile HandlerThread sendMethodHandlerThread;

    private volatile Handler sendMethodHandler;

    private long timeOfLastEpResponse;
    private boolean isLocationCollectionOn;

    MistLoggingMetricsHub mistLoggingMetricsHub;

    private boolean shouldSendMetricsNow;

    private boolean isLastKnownLocationResponsePossible;


    JSONObject drDotEstimate;
    JSONObject leDotEstimate;

    private MSTPoint relativeLocation;
    private MSTMap mstMap;


    Date lastInternetDown;
    long noInternet;

    private boolean shouldSendRawRSSIs;

    private Runnable sendMethodTask;

    public boolean shouldSendLocationResponseAlways;

    private DetailedDotListener detailedDotListener;

    private MistCommonManager mistCommonManager;



    private volatile HandlerThread healthHandlerThread;

    private volatile Handler healthHandler;

	private int collectionCounter;
    private String collectionStatus;
	private int sensorScanningRate;


	private ArrayList<JSONObject> noInternetCache;

    /**
     * This lock must be reentrant. ressurectLocationUpdates holds it while it calls initWebSocket,
     * initiateManagers and startServicesAndUpdate, and each of those takes it again.
     */
    private final Lock lock;

    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;
    private MSTCentralManagerListener mstCentralManagerListener;

	/**
	 * Starts initialization and location updates of the device.
	 * <p>Requires OS level 21 or higher; on lower levels an error is reported to the listeners instead.</p>
	 */
	public synchronized void start() {
		// A non-empty cache is replaced with a new list. A null cache stays null and an empty one
		// is kept.
		if(noInternetCache != null && noInternetCache.size() > 0){
			noInternetCache = new ArrayList<JSONObject>();
		}
		// Below level 21 nothing is started. Both listeners get the same error instead.
		if(Build.VERSION.SDK_INT>=21) {
			if (INFO)
				MistLog.i(tag, "OS version is at or higher than level 21. Mist Location will function as expected");
			isLastKnownLocationResponsePossible = false;
			isAppStarted = true;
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

            // The hub is created only once. shouldSendMetricsNow is copied only when the hub is
            // created and is not read again on later starts.
            if (mistLoggingMetricsHub == null) {
                mistLoggingMetricsHub = new MistLoggingMetricsHub();
                shouldSendMetricsNow =  mistLoggingMetricsHub.shouldSendMetricsNow;
            }

            isLocationCollectionOn = false;


            isWifiCollectionOn = false;
            // enableDebugLogging was already checked above, so errorLogging runs only on a start
            // where the flag was set beforehand. It is reset to false here.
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

            // This runs last so that sendMethodTask is scheduled only after the socket and
            // managers exist.
            startServicesAndUpdate();

        } catch (Exception exp) {

        	if(ERROR)
        		MistLog.e(tag, "Exception in  ressurectLocationUpdates" + exp.getMessage());
        } finally {

            lock.unlock();

        }
    }


    /**
     * Each manager is created only once. Later calls restart only the beacon manager.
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
                // Only a sliding window of 1 or more uses the constructor that also takes
                // shouldSendRawRSSIs. Otherwise that flag is not passed on.
                if(beaconSlidingWindow>=1)
                {
                    mistBeaconManager = new MistBeaconManager(this, application, sdkName, sdkName, this, getBatteryUsage(), beaconSlidingWindow, shouldSendRawRSSIs);
                }
                else
                {
                    mistBeaconManager = new MistBeaconManager(this, application, sdkName, sdkName, this, getBatteryUsage());
                }
                // defaultAPHUUID is set before start so it is in place when scanning begins.
                mistBeaconManager.defaultAPHUUID=defaultAPHUUID;
                mistBeaconManager.start();
            }

            else {
           	// The beacon manager is stopped before it is started again so that the restart uses
           	// the current battery usage.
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

	private void initWebSocket() {
        try {
            lock.lock();

            if (mistCommonManager == null){
                mistCommonManager = new MistCommonManager(this);
            }

            // The host and topics are chosen only when the producer is first built. Changing
            // environment after the first start has no effect on them.
            if (webSocketManagerProducer == null) {

                // The production values are assigned first as defaults. An environment that
                // matches none of the names below (compared case-insensitively) keeps them. A null
                // environment throws here; the catch below logs it and the producer stays null.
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

        try {
            lock.lock();

                if (sendMethodHandlerThread == null) {
                    sendMethodHandlerThread = new HandlerThread("sendMethodHandlerThread");
                    sendMethodHandlerThread.start();
                }

                if (sendMethodHandler == null) {
                    sendMethodHandler = new Handler(sendMethodHandlerThread.getLooper());
                }

                // Each call posts one more run of sendMethodTask, about 1000 ms later, on the send
                // thread rather than the caller's thread.
                sendMethodHandler.postDelayed(sendMethodTask, 1000);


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


            // This is re-evaluated on every start, so keep-alive follows the current setting.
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
  * Example: round(3.14159, 2) gives factor 100, then 314.159, then 314, then 3.14. A negative
  * places value throws. Scaled values outside the long range are clamped by Math.round.
  */
 public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    private void getLinearAcceleration() throws JSONException {

         try{
            // The field is refreshed only while sensor collection is on and currentDateTime is
            // set. Otherwise it keeps its previous value.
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

    private void getMagneticHeading() throws JSONException {

         try {
             lock.lock();
                         updatedMagneticHeading = new JSONArray();
                         // The accumulated headings are handed over and a new buffer is started
                         // while the lock is held, so no heading is lost between the two steps. A
                         // null buffer becomes an empty array.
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
	 * Listeners get the beacon list before the packet is built. Dead-reckoning results are
	 * appended before messageObject is replaced. messageObject is a separate copy made through
	 * toString, and it keeps its previous value if any step throws.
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

			messageObject = new JSONObject(tempJsonObject.toString());
		} catch (Exception ex) {
			Log.e(TAG, "Exception in prepareData" + ex.getMessage());
		}
	}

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
					// The outage length is measured in whole seconds, truncated. For example, down
					// at 10:00:00 and back at 10:01:30 gives 90. It is reported once, and then
					// lastInternetDown is cleared.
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

				// On the first connected pass, sites and client information are queried once. If
				// mistLocationManager is null, a new one is created but not started, and
				// isLocationCollectionOn stays false.
				if (isFirstTime) {
					if (INFO)
						MistLog.i("Mist Info", "Starting Mist beacon");

					if (mistLocationManager != null) {
						mistLocationManager.start();
						isLocationCollectionOn = true;
					} else {
						this.mistLocationManager = new MistLocationManager(
								this, application, sdkName);
					}

					if (mistSensorManager==null)
						startMistSensorManager();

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

				// The counter grows only on connected passes. If sendMethod runs once a second,
				// 28800 passes is 8 hours. A refresh pass sends no packet.
				if(counterSinceLastRestRequest >= 28800){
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
						// Sending is skipped if the last send was less than 900 ms ago. timeSent
						// is set before send, so a failed send still starts the interval.
						if ((timeSent != -1)
								&& (System.currentTimeMillis() - timeSent < 900)) {
							// last packet was sent too recently
						} else {

							timeSent = System
									.currentTimeMillis();


							// collectionCounter counts only the sends made while collectionStatus
							// is "start".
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
				// With internet but no socket, the data is cached and a reconnect is tried on
				// every pass.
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
				double noInternetSeconds = ((new Date().getTime() - lastInternetDown
						.getTime()) / 1000);
				mstCentralManagerDebugListener.onNoInternetCountUpdated(noInternetSeconds);
			}
		}

	}


	/**
	 * Only entries with a non-empty "nodes" array are kept. selectedFloorPlanIndex indexes this
	 * filtered list, not the input. An empty input or an out-of-range index returns null.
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


	private void publishCurrentDeadReckoningEstimates() {
		if (mstCentralManagerListener != null) {
			long timeSinceLastEpResponse = (System.currentTimeMillis() - timeOfLastEpResponse) / 1000;

				// The map is passed as a one-element array. The relative location is published
				// before the four detailed dots.
				mstCentralManagerListener.onRelativeLocationUpdated(relativeLocation, new MSTMap[]{mstMap}, new Date());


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


}
