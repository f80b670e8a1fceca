/*
 * Builds an AlgorithmManager from building files stored on the device, then starts and stops it
 * when location updates are requested or removed. The constructor parses the building id and runs
 * finishInitialization. That method reads the building bundle, the fingerprint data, the segment
 * and point files and the hardware file, and wires them into the manager. A failure before the
 * manager is built leaves manager null and initialized false. Start and stop share a class-wide
 * lock and the isStarted flag. Listener and setting calls are forwarded to the manager when it
 * exists.
 */
package com.dorvofen.location.provider_managed;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.dorvofen.core.PwLog;
import com.dorvofen.location.provider_managed.fingerprinting.FingerprintManager;
import com.dorvofen.location.provider_managed.internal.EventHandler;
import com.dorvofen.location.provider_managed.internal.FingerprintInitializer;
import com.dorvofen.location.provider_managed.internal.InitializationException;
import com.dorvofen.location.provider_managed.internal.Initializer;
import com.dorvofen.location.provider_managed.internal.io.FileUtils;
import com.dorvofen.location.provider_managed.internal.io.IOHelper;
import com.dorvofen.location.provider_managed.internal.storage.LocationRepository;
import com.dorvofen.location.provider_managed.internal.storage.Repository;
import com.dorvofen.location_core.PwAbstractLocationProvider;
import com.dorvofen.location_core.PwErrorListener;
import com.dorvofen.location_core.PwLocationInterceptor;
import com.dorvofen.location_core.PwLocationListener;
import com.dorvofen.location_core.PwLocationProviderConnectivityDetector;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PwManagedLocationProvider extends PwAbstractLocationProvider {
    private final static String TAG = PwManagedLocationProvider.class.getSimpleName();

    private AlgorithmManager manager;
    private FingerprintManager fingerprintManager;

    private boolean initialized = false;
    /**
     * The flag is written under the class lock in requestLocationUpdates and
     * removeLocationUpdates; volatile keeps reads from other threads current.
     */
    private volatile boolean isStarted;

    private Repository repository;

    private List<BluedotUpdatedListener> bluedotUpdatedListeners = new ArrayList<>();

    /**
     * Set once at construction, so every request logs the time elapsed since the provider was
     * created, not since the previous request.
     */
    private long loadStartTime = System.currentTimeMillis();

    PwManagedLocationProvider(Application application, Context context,
                              PwLocationProviderConnectivityDetector connectivityDetector,
                              PwLocationInterceptor locationInterceptor,
                              String locationFilesPath,
                              PwErrorListener errorListener) {
        super(context, connectivityDetector, locationInterceptor);

        // The listener is added to the shared EventHandler singleton and is not stored on this
        // instance.
        if (errorListener != null) {
            EventHandler.getHandler().addErrorListener(errorListener);
        }

        // Building files are looked up under the app's private files directory.
        repository = new LocationRepository(context.getFilesDir().getAbsolutePath());
        // The path argument must be a numeric building id: "1234" gives 1234, while a non-numeric
        // string makes parseLong throw NumberFormatException, which is not caught here.
        long buildingId = Long.parseLong(locationFilesPath);

        finishInitialization(application, context, buildingId);
    }

    private void finishInitialization(Application application, Context context, long buildingId) {
        FileUtils fileUtils = new FileUtils();
        Initializer initializer = new FingerprintInitializer(buildingId, repository, fileUtils, new IOHelper());

        Building building = null;

        try {
            // Missing building data takes the same route as an initializer failure: an
            // InitializationException caught below, which leaves initialized false and manager
            // null.
            if (repository.buildingDataExists(buildingId)) {
                Moshi moshi = new Moshi.Builder()
                        .add(new KotlinJsonAdapterFactory())
                        .build();
                BuildingBundleManager buildingBundleManager = new BuildingBundleManager(moshi);
                // The building file is parsed by Moshi, with KotlinJsonAdapterFactory added so
                // that it can bind Kotlin classes through reflection.
                building = buildingBundleManager.getBuilding(fileUtils.stringFromFile(repository.getBuildingFile(buildingId)));
                // The result is cast to FingerprintManager because the fingerprint data is needed
                // later to compute the beacon UUIDs to range.
                fingerprintManager = (FingerprintManager) initializer.initialize();
            } else {
                throw new InitializationException("Initialization Failure: Building data missing. ");
            }

            PwLog.d(TAG, "Creating algorithm manager");
            // Edges come from the segments file, nodes from the points file, and hardware info is
            // raw JSON; malformed JSON in any of them ends in the JSONException branch.
            JSONObject edges = JsonFileGenerator.generateEdgesJson(fileUtils.stringFromFile(repository.getSegmentsFile(buildingId)));
            JSONObject nodes = JsonFileGenerator.generateNodesJson(fileUtils.stringFromFile(repository.getPointsFile(buildingId)));
            JSONObject hardwareInfo = new JSONObject(fileUtils.stringFromFile(repository.getHardwareFile(buildingId)));
            manager = new AlgorithmManager(application, context, building, nodes, edges, hardwareInfo, fingerprintManager);
            // The UUID set derived from the fingerprint data decides which beacons the manager
            // ranges.
            HashSet<String> uuidsToRange = fingerprintManager.computeUuidsToRange();
            manager.setBeaconMap(uuidsToRange);

            // This line is reached only after every step above has succeeded, and isAvailable
            // depends on the flag.
            initialized = true;
            isStarted = false;
        } catch (InitializationException e) {
            //only directly log the failure of init here if VBLE, CMX and GPS are all unconfigured.
            if (building != null) {
                String error = " Location provider initialization failure: No valid providers";
                if (building.getVbleConfig() == null && building.getCmxConfig() == null && building.getGpsConfig() == null) {
                    PwLog.e(TAG, error);
                }
            }
        } catch (JSONException jsonException) {
            // A JSON failure always logs and resets both flags, whatever point it was thrown from.
            PwLog.e(TAG, " Location provider initialization failure: No valid providers");
            initialized = false;
            isStarted = false;
        }

    }

    /**
     * On API 21 and up, the provider counts as available when it is initialized and Bluetooth is
     * on; otherwise Wi-Fi connected or connecting is enough, even if it is not initialized. Below
     * API 21, only Wi-Fi is checked. For example, initialized false with Wi-Fi connected returns
     * true.
     */
    @Override
    public boolean isAvailable() {
        boolean locationAvailable;

        //Bluetooth only counts once the provider is initialized
        locationAvailable = initialized;

        //Checking for bluetooth on before we check for wifi
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            locationAvailable = locationAvailable && getPwLocationProviderConnectivityDetector().isBluetoothEnabled();
            if (!locationAvailable) {
                locationAvailable = getPwLocationProviderConnectivityDetector().isWifiConnectedOrConnecting(getContext());
            }
        } else { //Only wifi is checked under api version 21
            locationAvailable = getPwLocationProviderConnectivityDetector().isWifiConnectedOrConnecting(getContext());
        }

        return locationAvailable;
    }

    @Override
    public String getSettingIntentAction() {
        // Returns null when the provider is available; otherwise it returns the Bluetooth settings
        // action if Wi-Fi is up and the Wi-Fi settings action if not.
        if (!isAvailable()) {
            //If  wifi is enabled, its likely bluetooth is disabled
            if (getPwLocationProviderConnectivityDetector().isWifiConnectedOrConnecting(getContext())) {
                return Settings.ACTION_BLUETOOTH_SETTINGS;
            }

            return Settings.ACTION_WIFI_SETTINGS;
        }

        return null;
    }

    @Override
    public String locationProviderName() {
        return "MANAGED";
    }

    //This lock and the boolean isStarted ensures only one thread accesses provider functionality at a time.
    @Override
    public void requestLocationUpdates(PwLocationListener coordinatorReference) {
        // The lock is the class object, so start and stop are serialized across all instances, not
        // per provider.
        synchronized (PwManagedLocationProvider.class) {
	        long mEndTime = System.currentTimeMillis();
	        PwLog.d( TAG, " /// <-- Managed provider finished loading -- Elapsed Time: " + ((mEndTime - loadStartTime) / 1000.0) + " seconds" );

            // A repeated start, or a start after a failed initialization (manager null), only logs
            // a warning.
            if(manager != null && !isStarted) {
                PwLog.d(TAG, "Starting managed location provider");
                manager.start(coordinatorReference);
                isStarted = true;
            } else {
                PwLog.w(TAG, "Managed location provider not started -- either alreadystarted or AlgorithmManager is null");
            }
        }
    }

    public void addDebugListener(PwAzulDebugListener debugListener) {
        if (manager != null) {
            manager.addDebugListener(debugListener);
        }
    }

    /**
     * While no manager exists, listeners are held in the local list instead.
     */
    public void addBluedotUpdatedListener(BluedotUpdatedListener bluedotUpdatedListener) {
        if(manager != null) {
            manager.addBluedotUpdatedListener(bluedotUpdatedListener);
        } else {
            bluedotUpdatedListeners.add(bluedotUpdatedListener);
        }
    }

    public void removeBluedotUpdatedListener(BluedotUpdatedListener bluedotUpdatedListener) {
        if(manager != null) {
            manager.removeBluedotUpdatedListener(bluedotUpdatedListener);
        } else {
            bluedotUpdatedListeners.remove(bluedotUpdatedListener);
        }
    }

    @Override
    public void removeLocationUpdates(PwLocationListener coordinatorReference) {
        synchronized (PwManagedLocationProvider.class) {
            // Stop mirrors start: it runs only if the manager exists and was started, then clears
            // the flag so that a later request can start it again.
            if(manager != null && isStarted) {
                PwLog.d(TAG, "Stopping managed location provider");
                manager.stop(coordinatorReference);
                isStarted = false;
            } else {
                PwLog.w(TAG, "Managed location provider not stopped -- either alreadystopped or AlgorithmManager is null");
            }
        }
    }

    public void deInit(){
        // Leaves isStarted unchanged.
        if (manager != null)
            manager.deInit();
    }

    public void setStabilizeFloorSwitching(boolean stabilize){
        if (manager != null)
            manager.setStabilizeFloorSwitching(stabilize);
    }

    /**
     * These overrides only delegate to the base class; the context and connectivity detector
     * getters feed the availability checks above.
     */
    @Override
    public long getFirstUpdateTime() {
        return super.getFirstUpdateTime();
    }

    @Override
    public Context getContext() {
        return super.getContext();
    }

    @Override
    protected PwLocationProviderConnectivityDetector getPwLocationProviderConnectivityDetector() {
        return super.getPwLocationProviderConnectivityDetector();
    }

    @Override
    public PwLocationInterceptor getLocationInterceptor() {
        return super.getLocationInterceptor();
    }
}
