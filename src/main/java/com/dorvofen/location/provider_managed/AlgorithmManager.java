/*
 * Runs managed indoor positioning. It builds an AzulWrapper from building, node, edge and hardware
 * data and starts the sensors. It then starts one source picked from the settings (VBLE before
 * Prism before CMX), plus GPS when enabled, and finally steps the wrapper every 500 ms on a
 * handler. Once a start has loaded successfully, later starts do nothing until stop clears that
 * state. Beacon readings reach the wrapper only if their id is a known beacon. Bluedot listeners
 * added before any wrapper exists are queued and attached when start creates one.
 */
package com.dorvofen.location.provider_managed;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.dorvofen.azul.wrapper.AzulWrapper;
import com.dorvofen.azul.wrapper.BeaconReading;
import com.dorvofen.azul.wrapper.ConfigCMX;
import com.dorvofen.azul.wrapper.ConfigVble;
import com.dorvofen.azul.wrapper.Settings;
import com.dorvofen.core.PwLog;
import com.dorvofen.location.provider_managed.fingerprinting.FingerprintManager;
import com.dorvofen.location.provider_managed.gps.GpsProvider;
import com.dorvofen.location.provider_managed.internal.BeaconInitializer;
import com.dorvofen.location.provider_managed.internal.LocateListener;
import com.dorvofen.location.provider_managed.model.Response;
import com.dorvofen.location_core.PwLocationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

class AlgorithmManager implements BluedotUpdatedListener, LocateListener {

    private static final String TAG = AlgorithmManager.class.getSimpleName();
    // interval in milliseconds at which algorithmRunnable is run
    private static final int ALGORITHM_INTERVAL = 500;

    private AzulWrapper azulWrapper;
    private final Building building;
    private final String nodesString;
    private final String edgesString;
    private final String hardwareString;
    private final Context context;
    private final Application application;
    /**
     * Read only when start constructs a wrapper; setStabilizeFloorSwitching also pushes it to an
     * existing one.
     */
    private boolean stabilizeFloorSwitching;
    private JSONObject nodes;
    /**
     * Bound to the looper of the thread that constructs this manager; the algorithm loop runs
     * there.
     */
    private Handler algorithmHandler = new Handler();
    private FingerprintManager fingerprintManager;
    /**
     * Set only by a successful provider load and cleared by stop; it guards start against
     * rebuilding.
     */
    private boolean initialized = false;
    /**
     * Set by stopAlgorithmScheduler so that a step already running does not post itself again.
     */
    private boolean stopHandler = false;
    /**
     * Keys are lower-cased beacon ids and values are the ids as given; filtering uses only the
     * keys.
     */
    private HashMap<String, String> beaconMap = new HashMap<>();
    private CMXManager cmxManager;
    private CMXListener cmxListener;
    private GpsProvider gpsProvider;

    private SensorManager sensorManager;
    private Settings settings;
    private PwAzulDebugListener debugListener;
    /**
     * Stays -1 until the first start; used only to log load time.
     */
    private long loadTimeStart = -1;
    /**
     * Runs one wrapper step, then reposts itself ALGORITHM_INTERVAL ms later unless stopHandler
     * has been set.
     */
    private Runnable algorithmRunnable = new Runnable() {
        @Override
        public void run() {
            azulWrapper.run();
            if(!stopHandler) {
                algorithmHandler.postDelayed(this, ALGORITHM_INTERVAL);
            }
        }
    };

    private VbleManager vbleManager;
    private VbleListener vbleListener;
    Handler runOnUiThreadHandler;
    private List<BluedotUpdatedListener> bluedotUpdatedListeners;

    /**
     * Separator joining the three debug sections passed to onSettingsInitialized.
     */
    private final String TAG_PIPE = "*/*/*";

    private final BeaconInitializer beaconInitializer;

    public AlgorithmManager(Application application, Context context, Building building, JSONObject nodes,
                            JSONObject edges, JSONObject hardware,
                            FingerprintManager fingerprintManager) {
        this.application = application;
        this.context = context;
        this.building = building;
        this.nodes = nodes;
        this.nodesString = nodes.toString();
        this.edgesString = edges.toString();
        this.hardwareString = hardware.toString();
        this.fingerprintManager = fingerprintManager;

        this.runOnUiThreadHandler = new Handler(context.getMainLooper());
        this.bluedotUpdatedListeners = new ArrayList<>();

        // This line dereferences fingerprintManager, so the constructor needs a non-null one. The
        // initializer reports readings back to this manager as its LocateListener.
        beaconInitializer = new BeaconInitializer(context, fingerprintManager.computeUuidsToRange(), this);
    }

    @Override
    public void onBeaconsReceived(List<? extends BeaconReading> beacons) {
        // A reading is kept only if its id is a key of beaconMap. Because keys are lower-cased,
        // "ab12" matches a registered "AB12" while a reading id "AB12" does not.
        List<BeaconReading> filtered = new ArrayList<>();
        for (BeaconReading beacon : beacons) {
            if (beaconMap.containsKey(beacon.getId1())) {
                filtered.add(beacon);
            }
        }
        // The Prism source is started only from start, after azulWrapper has been created.
        azulWrapper.setReceivedBeaconsWrapper(filtered);
    }

    public void start(PwLocationListener client) {
        PwLog.d(TAG, "/// --> Algorithm manager starting");
        // Start time for the elapsed-time log written when loading succeeds.
        loadTimeStart = System.currentTimeMillis();

        PwLog.d(TAG, "Starting managed provider algorithm");

        // Skipped once a start has loaded successfully. A start whose loading failed leaves
        // initialized false, so the next call rebuilds everything.
        if(!initialized) {
            String prisms = null;
            // Without a fingerprint manager, the wrapper gets null observable-beacon data.
            if (fingerprintManager != null) {
                prisms = fingerprintManager.computeObservableBeacons(false);
            } else {
                prisms = null;
            }
            // set client listener
            AzulAlgoListener azulAlgoListener = new AzulAlgoListener(context, client);
            // initialize the azulWrapper
            if (null != azulWrapper) {
                // A wrapper left by an earlier start is de-initialized before it is replaced.
                azulWrapper.deInit();
            }
            azulWrapper = new AzulWrapper(context, stabilizeFloorSwitching, ALGORITHM_INTERVAL,
                    azulAlgoListener, debugListener);

            // Attaches listeners queued before a wrapper existed. The queue is kept, so a later
            // rebuild attaches the same listeners to the new wrapper.
            for (BluedotUpdatedListener bluedotUpdatedListener : bluedotUpdatedListeners) {
                azulWrapper.addBluedotUpdatedListener(bluedotUpdatedListener);
            }

            PlatformConfiguration hardwareJSON = JsonFileGenerator.generateCustomConfig(hardwareString, building);

            azulWrapper.prepareData(building, hardwareJSON, nodes, nodesString, edgesString, prisms, fingerprintManager);

            // Settings are read after prepareData; they drive the sensor manager and the choice of
            // sources below.
            settings = azulWrapper.getAzulSettings();

            PwLog.d(TAG, "Starting sensor manager");
            SensorManagerListener sensorManagerListener = new SensorManagerListener(context, azulWrapper);
            sensorManager = new SensorManager(context, settings, sensorManagerListener);
            // Sensors are started before azulWrapper.init and before any positioning source.
            sensorManager.start();

            azulWrapper.init();

            // The algorithm loop is posted only on success. On failure the sensors stay started,
            // no loop runs and initialized stays false.
            loadProviderServices(settings, new ProviderCallback() {
                @Override
                public void onSuccess() {
                    // Cleared because a previous stop or CMX start left it set, which would end
                    // the loop after its first step.
                    stopHandler = false;
                    algorithmHandler.post(algorithmRunnable);
                    initialized = true;

                    final long end = System.currentTimeMillis();
                    // Converts milliseconds to seconds, e.g. 1500 ms is logged as 1.5 seconds.
                    PwLog.d(TAG, " /// <-- Algorithm manager finished loading -- ElapsedTime: " +(end - loadTimeStart) / 1000d + " seconds");
                }

                @Override
                public void onFailure(Throwable throwable) {
                    PwLog.e(TAG, "Failed to load Provider services", throwable);
                }
            });
        }
    }

    /**
     * Adds to the existing map rather than replacing it. Ids that differ only in case share one
     * key, and the one seen last becomes the value.
     */
    void setBeaconMap(HashSet<String> beaconSet) {
        for (String beacon : beaconSet) {
            beaconMap.put(beacon.toLowerCase(Locale.getDefault()), beacon);
        }
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * The scheduler is stopped first, so no further wrapper step is posted while the sources shut
     * down. The wrapper itself is released only by deInit.
     */
    public void stop(PwLocationListener client) {
        PwLog.d(TAG, "Stopping managed provider algorithm");

        stopAlgorithmScheduler();
        stopSensorManager();
        stopCMXProvider();
        stopVbleProvider();
        stopDorvofenPrismProvider();
        stopGpsProvider();

        initialized = false;
    }

    /**
     * Releases the wrapper without stopping the scheduler, sensors or sources; those are handled
     * by stop.
     */
    public void deInit() {
        if (null != azulWrapper)
            azulWrapper.deInit();

    }

    private void stopSensorManager() {
        if (sensorManager != null) {
            PwLog.d(TAG, "Stopping sensor manager");
            sensorManager.stop();
        }
    }

    public void setStabilizeFloorSwitching(boolean stabilizeFloorSwitching) {
        this.stabilizeFloorSwitching = stabilizeFloorSwitching;
        if (null != azulWrapper)
            azulWrapper.setStabilizeFloorSwitching(stabilizeFloorSwitching);
    }

    /**
     * Only one debug listener is held. It reaches wrappers built by later start calls and is used
     * for the settings dump during loading.
     */
    void addDebugListener(PwAzulDebugListener debugListener) {
        this.debugListener = debugListener;
    }

    PwAzulDebugListener getDebugListener() {
        return this.debugListener;
    }

    /**
     * With null settings, no source starts and the callback is never invoked, so start never sets
     * initialized.
     */
    private void loadProviderServices(Settings azulSettings, final ProviderCallback callback) {
        PwLog.d(TAG, "--> loadProviderServices");
        if (null != azulSettings) {
            if (debugListener != null) {
                // Debug text is the init settings, the dynamic values and the accelerometer scale
                // factors, joined by TAG_PIPE.
                String jsonValues = azulWrapper.getInitSettingsWrapper() + TAG_PIPE + azulWrapper.getDynamicValuesWrapper() + TAG_PIPE +
                        azulSettings.printAccelerometerScaleFactors();
                debugListener.onSettingsInitialized(jsonValues, azulSettings.getActiveProviders());
            }


            // VBLE is checked first; it takes precedence over Prism and CMX.
            if (null != azulSettings.CONFIG_VBLE && azulSettings.CONFIG_VBLE.active) {
                // VBLE needs API 21 or higher. Below that the load is reported as failed, yet the
                // GPS block below still runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Listening to bluedot updates lets each position be fed back to the VBLE
                    // manager through sendVbleLocation.
                    azulWrapper.addBluedotUpdatedListener(this);
                    vbleListener = new VbleListener(this, azulWrapper);
                    initVBLEProvider(azulSettings.CONFIG_VBLE, new ProviderCallback() {
                        @Override
                        public void onSuccess() {
                            // The VBLE manager start and the success report are both posted to the
                            // main looper, so they run there together.
                            runOnUiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    vbleManager.start();
                                    callback.onSuccess();
                                }
                            });
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            PwLog.e(TAG, throwable.getMessage());
                            callback.onFailure(throwable);
                        }
                    });
                } else {
                    // No VBLE manager is created here, so sendVbleLocation stays a no-op.
                    callback.onFailure(new Exception("Unable to init VBLE provider, current API level is < 21"));
                }
            } else if (null != azulSettings.CONFIG_PRISM && azulSettings.CONFIG_PRISM.active) {
                // Prism has no callback of its own; success is reported by the final check below.
                startDorvofenPrismProvider();
            } else if(null != azulSettings.CONFIG_CMX && azulSettings.CONFIG_CMX.active) {
                // The CMX listener must exist before startCMXProvider hands it to the CMX manager.
                cmxListener = new CMXListener(this, azulWrapper);
                startCMXProvider(azulSettings.CONFIG_CMX);
            }

            // GPS is started independently of the providers above.
            if (null != azulSettings.CONFIG_GPS && azulSettings.CONFIG_GPS.active) {
                // When GPS is active, CONFIG_ELM must be non-null, because its default floor seeds
                // the GPS provider.
                long defaultFloorId = azulSettings.CONFIG_ELM.defaultFloorId;
                // A start repeated after a failed load replaces the provider, so the old one is
                // stopped first.
                stopGpsProvider();
                gpsProvider = new GpsProvider(context, defaultFloorId, azulWrapper);
                // A GPS start error reports failure through the same callback that the success
                // report below may also reach.
                gpsProvider.start(new Response<String>() {
                    @Override
                    public void onSuccess(String s) {
                        PwLog.d(TAG, "Gps provider started successfully.");
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        PwLog.d(TAG, "Error starting Gps provider : " + throwable.getMessage());
                        callback.onFailure(throwable);
                    }
                });
            }

            // With VBLE active, the outcome is reported by the VBLE init callback.
            if (null == azulSettings.CONFIG_VBLE || !azulSettings.CONFIG_VBLE.active) {
                callback.onSuccess();
            }
        }
        PwLog.d(TAG, "<-- loadProviderServices");
    }

    /**
     * Checks the key, the floor mapping and the reference-point mapping in that order, and stops
     * at the first one missing. Type 0 gets Beacon Point wording and any other type gets Mist
     * wording; e.g. type 1 with a null key fails with the mistOrgId message.
     */
    private void initVBLEProvider(ConfigVble vbleConfig, ProviderCallback initCallback) {
        PwLog.d(TAG, "--> initVBLEProvider");
        if (vbleConfig.mobileSdkKey == null) {
            String errorMessage = vbleConfig.type == 0 ?
                    "Error initializing Beacon Point provider - bpOrgId is null" : "Error initializing Mist provider - mistOrgId is null";
            initCallback.onFailure(new IllegalArgumentException(errorMessage));
            return;
        }

        if (vbleConfig.floorIDMapping == null) {
            String errorMessage = vbleConfig.type == 0 ?
                    "Error initializing Beacon Point provider - floorIDMapping is null" : "Error initializing Mist provider - floorIDMapping is null";
            initCallback.onFailure(new IllegalArgumentException(errorMessage));
            return;
        }

        if(vbleConfig.referencePointsMapping == null) {
            String errorMessage = vbleConfig.type == 0 ?
                    "Error initializing Beacon Point provider - referencePointsMapping is null" : "Error initializing Mist provider - referencePointsMapping is null";
            initCallback.onFailure(new IllegalArgumentException(errorMessage));
            return;
        }

        //At this point, we're good to create the manager

        vbleManager = new VbleManager(vbleConfig.type, application, vbleConfig.mobileSdkKey, vbleListener, vbleConfig.floorIDMapping,
                vbleConfig.referencePointsMapping);
        // Success or failure of the manager's init reaches loadProviderServices through
        // initCallback.
        vbleManager.init(initCallback);

        PwLog.d(TAG, "<-- initVBLEProvider");
    }

    private void stopVbleProvider() {
        PwLog.d(TAG, "--> stopVbleProvider");

        if (vbleManager != null) {
            vbleManager.stop();
        }

        PwLog.d(TAG, "<-- stopVbleProvider");
    }

    private void startCMXProvider(ConfigCMX configCmx) {
        PwLog.d(TAG, "--> startCMXProvider");

        String venueGuid = configCmx.venueGuid;

        // Without a venue GUID, only an error is logged; loadProviderServices still reports
        // success.
        if (null == venueGuid) {
            PwLog.e(TAG, "Error initializing CMX provider - venueGuid is null");
            return;
        }

        // Stops the periodic wrapper loop. When reached from start, the success callback that
        // follows clears stopHandler and posts the loop again.
        stopAlgorithmScheduler();

        Map<String, Long> floorPlanMappings = new HashMap<>();
        // floorIDMapping must be non-null. Its entries are copied so the CMX manager gets its own
        // map.
        if (!configCmx.floorIDMapping.isEmpty()) {
            floorPlanMappings.putAll(configCmx.floorIDMapping);
        }

        cmxManager = new CMXManager(venueGuid, cmxListener, floorPlanMappings);

        cmxManager.start();

        PwLog.d(TAG, "<-- startCMXProvider");
    }

    private void stopCMXProvider() {
        PwLog.d(TAG, "--> stopCMXProvider");

        if(cmxManager != null) {
            cmxManager.stop();
        }

        PwLog.d(TAG, "<-- stopCMXProvider");
    }

    private void stopAlgorithmScheduler() {
        PwLog.d(TAG, "--> stopAlgorithmScheduler");

        // stop the azul main algorithm
        stopHandler = true;
        // Removes the posted runnable and any other queued message on this handler, including a
        // step already scheduled.
        if (algorithmHandler != null) {
            algorithmHandler.removeCallbacks(algorithmRunnable, null);
            algorithmHandler.removeCallbacksAndMessages(null);
        }

        PwLog.d(TAG, "<-- stopAlgorithmScheduler");
    }

    private void startDorvofenPrismProvider() {
        PwLog.d(TAG, "--> startDorvofenPrismProvider");

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        // Ranging starts only when both a bluetooth manager and a fingerprint manager exist.
        // Otherwise only an error is logged, and loading still reports success.
        if (null != bluetoothManager && fingerprintManager != null) {
            beaconInitializer.initialize();
        } else {
            PwLog.e(TAG, "Unable to start Locate provider: bluetooth manager not found.");
        }

        PwLog.d(TAG, "<-- startDorvofenPrismProvider");
    }

    private void stopDorvofenPrismProvider() {
        // Runs on every stop, even when the Prism source was never started.
        beaconInitializer.cleanUp();
    }

    private void stopGpsProvider() {
        // GpsProvider.stop never notifies its response.
        if (gpsProvider != null) {
            // Both callbacks are empty, so the outcome of stopping is not observed.
            gpsProvider.stop(new Response<String>() {
                @Override
                public void onSuccess(String s) {
                }

                @Override
                public void onError(Throwable throwable) {
                }
            });
        }
    }

    /**
     * Before start builds a wrapper, listeners are queued for it; after that they go straight to
     * the current wrapper.
     */
    public void addBluedotUpdatedListener(BluedotUpdatedListener listener) {
        if (azulWrapper != null) {
            azulWrapper.addBluedotUpdatedListener(listener);
        } else {
            bluedotUpdatedListeners.add(listener);
        }
    }

    public void removeBluedotUpdatedListener(BluedotUpdatedListener listener) {
        if (azulWrapper != null) {
            azulWrapper.removeBluedotUpdatedListener(listener);
        } else {
            // Only the queue is touched while no wrapper exists; once one exists, only the
            // wrapper's registration is removed.
            bluedotUpdatedListeners.remove(listener);
        }
    }

    @Override
    public void onBluedotAcquired(LatLng bluedotLocation, long floorId, float accuracy) {
        // Floor id and accuracy are not forwarded; only the position goes to VBLE.
        sendVbleLocation(bluedotLocation);
    }

    @Override
    public void onBluedotUpdated(LatLng bluedotLocation, long floorId, float accuracy) {
        sendVbleLocation(bluedotLocation);
    }

    private void sendVbleLocation(LatLng bluedotLocation) {
        // Positions are forwarded only once a VBLE manager exists; a null position is ignored.
        if (vbleManager != null && bluedotLocation != null) {
            vbleManager.sendModifiedLocation(bluedotLocation);
        }
    }

    /**
     * Reports the outcome of a provider load. On the VBLE path, success arrives on the main
     * looper.
     */
    interface ProviderCallback {
        void onSuccess();
        void onFailure(Throwable throwable);
    }
}
