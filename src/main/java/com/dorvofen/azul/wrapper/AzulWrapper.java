/*
 * Wraps a native positioning engine loaded from the "Azul" library and keeps the Java-side state
 * around it. prepareData turns a Building and PlatformConfiguration into a Settings object, passes
 * it to the engine, then hands over the node, edge and beacon JSON; init, run, reset and deInit
 * drive the engine's lifecycle. Sensor readings, beacon scans and raw fixes from external
 * providers are forwarded to native setters. Fixes from the Mist, CMX and IndoorAtlas setters can
 * first pass a floor-stabilization gate built from recent floor ids and a barometric pressure
 * baseline. The private on-methods take engine results, load per-floor fingerprints when the floor
 * changes, and hand positions to the BluedotUpdatedListeners and, through a main-looper Handler,
 * to the AzulAlgorithmListener.
 */
package com.dorvofen.azul.wrapper;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.dorvofen.core.PwLog;
import com.dorvofen.location.provider_managed.AccelerometerConfig;
import com.dorvofen.location.provider_managed.Beacon;
import com.dorvofen.location.provider_managed.BleConfiguration;
import com.dorvofen.location.provider_managed.BluedotUpdatedListener;
import com.dorvofen.location.provider_managed.Building;
import com.dorvofen.location.provider_managed.CMX;
import com.dorvofen.location.provider_managed.Floor;
import com.dorvofen.location.provider_managed.PlatformConfiguration;
import com.dorvofen.location.provider_managed.Prism;
import com.dorvofen.location.provider_managed.PwAzulDebugListener;
import com.dorvofen.location.provider_managed.ReferencePoints;
import com.dorvofen.location.provider_managed.Vble;
import com.dorvofen.location.provider_managed.VbleFloor;
import com.dorvofen.location.provider_managed.config.Gps;
import com.dorvofen.location.provider_managed.fingerprinting.FingerprintManager;
import com.dorvofen.location.provider_managed.internal.EventHandler;
import com.dorvofen.location.provider_managed.wrapper.IndoorLocation;
import com.dorvofen.location_core.LocationException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mixes a thin JNI layer with Java-side bookkeeping: fingerprint loading per floor, first-fix
 * detection, the stray-from-route error count and the pressure-based floor switching gate. Call
 * prepareData before init so the engine has settings and graph data before it runs.
 */
public class AzulWrapper {

    public static final String TAG = "AzulWrapper";

    /**
     * Bundle keys used when sending strings to the debug listener: the motion type on each bluedot
     * update, and the reason a provider update was dropped.
     */
    private static final String ARG_MOTION = "motion";
    private static final String ARG_PRESSURE  = "pressure";
    /**
     * Keys of the per-floor corner map that extractReferencePoints builds and ConfigVble carries
     * to the engine.
     */
    private static final String TOP_LEFT      = "topLeft";
    private static final String TOP_RIGHT     = "topRight";
    private static final String BOTTOM_LEFT   = "bottomLeft";
    private static final String BOTTOM_RIGHT  = "bottomRight";
    private static final String LATITUDE      = "latitude";
    private static final String LONGITUDE     = "longitude";
    /**
     * Names of the map markers that, when all three exist on a floor, replace that floor's corner
     * reference points.
     */
    private static final String XY_MARKER_1   = "XY_MARKER_1";
    private static final String XY_MARKER_2   = "XY_MARKER_2";
    private static final String XY_MARKER_3   = "XY_MARKER_3";

    /**
     * Number of most recent reported floor ids kept in pastFloorIdReadings for the majority vote
     * in isFloorChangePossible.
     */
    private static final int PAST_FLOOR_READINGS_BUFFER_SIZE              = 5;
    /**
     * Number of pressure readings collected before a baseline is computed; the mean is taken over
     * exactly this many samples.
     */
    private static final int BASELINE_PRESSURE_MAX_SIZE                   = 50;
    /**
     * Largest allowed spread (max minus min) among the baseline samples; a spread at or above it
     * discards the whole sample set.
     */
    private static final double BASELINE_PRESSURE_MAX_AMPLITUDE           = 0.08;
    /**
     * Minimum absolute difference from the baseline pressure that permits a floor switch.
     */
    private static final double PRESSURE_FLOOR_SWITCHING_THRESHOLD        = 0.25;

    /**
     * Posts listener callbacks onto the main looper of the Context given to the constructor.
     */
    private final Handler runOnUiThreadHandler;

    /**
     * Floor id whose fingerprint path was last handed to the engine; -1 until the first one loads,
     * so the first valid floor from the engine always triggers a load.
     */
    private long currentPrismFloorId = -1;
    /**
     * Set to 1.0 by prepareData and exposed through getScaleFactor.
     */
    private double scaleFactor;
    private Settings azulSettings;
    private FingerprintManager fingerprintManager;
    private PwAzulDebugListener debugListener;
    private AzulAlgorithmListener azulAlgorithmListener;
    private List<BluedotUpdatedListener> bluedotUpdatedListeners;
    /**
     * Engine run interval in milliseconds; used only to turn the five-second stray-from-route
     * window into a count of calls.
     */
    private int algorithmInterval;

    /**
     * False until the first non-zero bluedot reaches the listeners; decides between
     * onBluedotAcquired and onBluedotUpdated and is cleared by deInit.
     */
    private boolean hasAcquiredBluedot;
    private boolean initialized = false;
    /**
     * Last position reported by a provider callback (Mist, CMX or color dot); while it is null,
     * stray-from-route events are ignored.
     */
    private LatLng lastProviderLocation = null;
    /**
     * Counts stray-from-route events; the error is logged once it reaches the five-second limit
     * and the debug listener is told exactly when it equals that limit.
     */
    private int numTimesTooFarFromSegment = 0;
    /**
     * Re-entry guard around computeFingerprint; bluedot updates arriving while it is set skip the
     * fingerprint load and the rest of the callback.
     */
    private boolean isGeneratingFingerprint = false;

    // Floor Stabilization -----------------------------------------------------------------------//

    private boolean stabilizeFloorSwitching  = false;
    /**
     * Floor the stabilization gate currently accepts; -1 until the first gated provider update
     * sets it.
     */
    private long currentFloorId              = -1;
    /**
     * Pressure samples gathered toward a baseline; it grows to BASELINE_PRESSURE_MAX_SIZE and then
     * stays fixed until cleared.
     */
    private Deque<Float> baselinePressures   = new ArrayDeque<>();
    /**
     * Mean of the accepted baseline samples, or -1 while no baseline exists.
     */
    private float baselinePressure           = -1;
    /**
     * Set by each pressure reading once a baseline exists; true only when the pressure has moved
     * more than the threshold from the baseline. Starts true.
     */
    private boolean allowFloorSwitching      = true;
    /**
     * Most recent reported floor ids, newest first, capped at PAST_FLOOR_READINGS_BUFFER_SIZE.
     */
    private Deque<Long> pastFloorIdReadings  = new ArrayDeque<>();


    /**
     * Time of the last init() call in milliseconds, used to log how long the engine took to report
     * its first valid floor.
     */
    private long loadAzulStartTime = -1;


    /**
     * Fixed motion-detection parameters copied into Settings by applyPlatformConfig; they do not
     * come from the platform configuration.
     */
    private static final class MarkovSettings {
        static final double READING_INTERVAL =.005;
        static final int NUMBER_OF_READINGS = 100;
        static final double MAXIMUM_WALK_THRESHOLD = .01;
        static final double MINIMUM_WALK_THRESHOLD = .00005;
        static final int MAXIMUM_QUEUE_SIZE = 200;
        static final double COMPUTED_SPEED_LINEAR_VALUE_1 = 148.4;
        static final double COMPUTED_SPEED_LINEAR_VALUE_2 = .65;

    }

    static {
        // Loads the native library when the class is first used; every native method below depends
        // on it, and Java raises UnsatisfiedLinkError at this point if the library cannot be
        // found.
        System.loadLibrary("Azul");
    }

    /**
     * Stores the listeners and options only; the engine is not touched until prepareData and init.
     * Callbacks to the algorithm listener will run on the main looper of context.
     */
    public AzulWrapper(Context context, boolean stabilizeFloorSwitching, int interval, AzulAlgorithmListener listener, PwAzulDebugListener debugListener) {
        runOnUiThreadHandler = new Handler(context.getMainLooper());
        azulAlgorithmListener = listener;
        this.debugListener = debugListener;
        this.stabilizeFloorSwitching = stabilizeFloorSwitching;
        this.algorithmInterval = interval;
        bluedotUpdatedListeners = new ArrayList<>();
    }

    /**
     * Takes effect on the next provider update and pressure reading; the stored floor history and
     * baseline are kept.
     */
    public void setStabilizeFloorSwitching(boolean stabilize) {
          this.stabilizeFloorSwitching = stabilize;
    }

    /**
     * Listeners are called in insertion order from onBluedotPositionUpdate on whatever thread that
     * callback runs; the list is a plain ArrayList.
     */
    public void addBluedotUpdatedListener(BluedotUpdatedListener listener) {
        bluedotUpdatedListeners.add(listener);
    }

    public void removeBluedotUpdatedListener (BluedotUpdatedListener listener) {
        bluedotUpdatedListeners.remove(listener);
    }

    /**
     * Configures the engine in a fixed order: settings first, then nodes, edges and observable
     * beacons. The fingerprint manager is stored before the settings are built because the Prism
     * config reads its floor id mapping.
     */
    public void prepareData(Building building, PlatformConfiguration platformConfiguration,
                            JSONObject mapImageJson, String nodes,
                            String edges, String observableBeacons,
                            FingerprintManager fingerprintManager)
    {
        this.fingerprintManager = fingerprintManager;

        azulSettings = buildingToSettings(building, mapImageJson, platformConfiguration);
        // Settings must reach the engine before the graph and beacon data are parsed.
        initSettings(azulSettings);

        PwLog.d(TAG,"Loading nodes: " + nodes);
        loadNodesData(nodes);

        PwLog.d(TAG,"Loading edges: " + edges);
        loadEdgeData(edges);

        // A null or empty beacon string is replaced by a JSON object with an empty data array, so
        // the engine always receives parseable input.
        if(TextUtils.isEmpty(observableBeacons)) {
            loadObservableBeaconsData("{\"data\":[]}");
        }
        else {
            PwLog.d(TAG, "Beacons passed to Azul: " + observableBeacons);
            loadObservableBeaconsData(observableBeacons);
        }

        // Fixed at 1.0 on every call, whatever the building data says.
        scaleFactor = 1.0;

        PwLog.d(TAG,"prepareData: scaleFactor=" + scaleFactor);
    }

    /**
     * Copies the building and platform configuration into the engine's Settings. The ELM config is
     * always set, even when the building has no Prism config, so the default floor check further
     * down always has an object to read. Vble, CMX, Prism and GPS configs are set only when the
     * building provides them, and each one that is set is marked active.
     */
    private Settings buildingToSettings(Building building, JSONObject json, PlatformConfiguration platformConfiguration) {
        final Settings settings = new Settings();

        settings.DEVICE_TYPE = Build.MODEL;

        applyPlatformConfig(platformConfiguration, settings);
        // Beacon families come from the platform configuration that the building returns for
        // Android.
        settings.BEACON_FAMILIES = beaconImplListToBeaconFamilies(building.getAndroid());
        settings.CONFIG_ELM = elmConfigToSettingElmConfig(building.getPrismConfig());

        // Reference points are extracted only for Vble, since ConfigVble is the only config that
        // carries them.
        if ( building.getVbleConfig() != null ) {
            Map<Long, Map<String,IndoorLocation>> referencePointsMapping = extractReferencePoints(building, json);
            settings.CONFIG_VBLE = vbleConfigToSettingsBeaconConfig(building.getVbleConfig(), referencePointsMapping);
        }

        if ( building.getCmxConfig() != null )
            settings.CONFIG_CMX = cmxConfigToSettingsCMXConfig(building.getCmxConfig());

        if ( building.getPrismConfig() != null )
            settings.CONFIG_PRISM = prismConfigToSettingsPrismConfig(building.getPrismConfig());

        // The audit config is always created and marked active; the guide plan config is created
        // with its defaults.
        settings.CONFIG_AUDIT = new ConfigAudit();
        settings.CONFIG_AUDIT.active = true;

        settings.CONFIG_GUIDE_PLAN = new ConfigGuidePlan();

        if ( building.getGpsConfig() != null ) {
            Gps gpsConfig = building.getGpsConfig();
            settings.CONFIG_GPS = gpsConfigToSettings(gpsConfig);
            // The GPS default floor fills in the ELM default only when the ELM default is still
            // -1.
            if ( settings.CONFIG_ELM.defaultFloorId == -1 )
                settings.CONFIG_ELM.defaultFloorId = gpsConfig.getDefaultFloorId();
        }

        return settings;
    }

    /**
     * Builds floor id to corner map for every floor of the building. Each floor starts from its
     * stored reference points and is overridden by its XY markers when all three are present. A
     * floor id that appears twice keeps the entry of the later floor.
     */
    private Map<Long, Map<String,IndoorLocation>> extractReferencePoints(Building building, JSONObject json)
    {
        Map<Long, Map<String, IndoorLocation>> map = new HashMap<>();

        for ( Floor floor : building.getFloors() ) {
            long floorId = floor.getId();
            PwLog.d(TAG, "Adding reference points for floor id = " + floorId);

            Map<String, IndoorLocation> pointMapping = new HashMap<>();
            ReferencePoints points = floor.getReferencePoints();

            // The corner values are read from a map and cast to double, so each corner must hold
            // both latitude and longitude keys.
            pointMapping.put(TOP_LEFT, new IndoorLocation(((double)points.getTopLeft().get(LATITUDE)), ((double)points.getTopLeft().get(LONGITUDE)), floorId));
            pointMapping.put(TOP_RIGHT, new IndoorLocation(((double)points.getTopRight().get(LATITUDE)), ((double)points.getTopRight().get(LONGITUDE)), floorId));
            pointMapping.put(BOTTOM_LEFT, new IndoorLocation((double)points.getBottomLeft().get(LATITUDE), (double)points.getBottomLeft().get(LONGITUDE), floorId));
            pointMapping.put(BOTTOM_RIGHT, new IndoorLocation((double)points.getBottomRight().get(LATITUDE), (double)points.getBottomRight().get(LONGITUDE), floorId));

            Map<String,IndoorLocation> xyMarkers = extractCurrentFloorXYMarkers(json, floorId);

            // if we found all xyMarkers for this floor, use them to override the original mapImageData
            if ( xyMarkers.size() == 3 ) {
                PwLog.d(TAG, "XY Markers found for floor id = " + floorId  + "-- overriding map points");

                IndoorLocation xy_marker_1 = xyMarkers.get(XY_MARKER_1);
                IndoorLocation xy_marker_2 = xyMarkers.get(XY_MARKER_2);
                IndoorLocation xy_marker_3 = xyMarkers.get(XY_MARKER_3);
                // The fourth corner completes a parallelogram: bottom-left is marker 1 plus the
                // vector from marker 2 to marker 3. Example: marker 1 at (10, 20), marker 2 at
                // (10, 21), marker 3 at (9, 21) gives a difference of (-1, 0) and a bottom-left of
                // (9, 20).
                double diffLat = xy_marker_3.lat - xy_marker_2.lat;
                double diffLon = xy_marker_3.lon - xy_marker_2.lon;

                pointMapping.put(TOP_LEFT, xy_marker_1);
                pointMapping.put(TOP_RIGHT, xy_marker_2);
                pointMapping.put(BOTTOM_RIGHT, xy_marker_3);
                pointMapping.put(BOTTOM_LEFT, new IndoorLocation(xy_marker_1.lat + diffLat, xy_marker_1.lon + diffLon, floorId));
            }

            // Stored per floor whether or not the markers replaced the reference points.
            map.put(floorId, pointMapping);
        }

        return map;
    }

    /**
     * Scans the "data" array of the map image JSON for entries named like the three XY markers
     * whose floorId string equals the given floor id. Any JSONException, such as a missing data
     * array or an entry without floorId, name or location, ends the scan, and the markers found so
     * far are returned.
     */
    private Map<String,IndoorLocation> extractCurrentFloorXYMarkers(JSONObject json, long floorId) {

        PwLog.d(TAG, "Extracting XY Markers for floor id  = " + floorId);

        Map<String,IndoorLocation> markerList = new HashMap<>();

        try {
            JSONArray jsonArray = json.getJSONArray("data");

            for (int counter = 0; counter < jsonArray.length(); counter++) {

                JSONObject markerJson = jsonArray.getJSONObject(counter);

                String markerFloorId = markerJson.getString("floorId");
                String name = markerJson.getString("name");

                // The floor id in the JSON is compared as text, so "7" matches floor 7 but "07"
                // does not.
                if(markerFloorId != null && markerFloorId.equals(String.valueOf(floorId))) {
                    if(name.equals(XY_MARKER_1) || name.equals(XY_MARKER_2) || name.equals(XY_MARKER_3)) {

                        JSONObject locationJson = markerJson.getJSONObject("location");
                        IndoorLocation marker = new IndoorLocation(locationJson.getDouble("latitude"), locationJson.getDouble("longitude"), floorId);

                        // If a marker name appears twice for the same floor, the later entry wins.
                        markerList.put(name, marker);
                    }
                }
            }
        } catch (JSONException e) {
           PwLog.e("TAG", e.getMessage());
        }

        return markerList;
    }

    /**
     * Copies beacon thresholds from the platform configuration and the fixed Markov values into
     * Settings. The BLE and accelerometer groups are optional: when either is null, those Settings
     * fields keep their defaults.
     */
    private void applyPlatformConfig(PlatformConfiguration config, Settings settings) {
        settings.BEACON_MIN_TO_ENTER_FLOOR              = config.getBeaconMinToEnterFloor();
        settings.BEACON_MIN_TO_STAY_ON_FLOOR            = config.getBeaconMinToStayOnFloor();
        settings.BEACON_BLACKOUT_DURATION_LOST_TOP      = config.getBeaconBlackoutDurationWhenLostTop();
        settings.BEACON_HISTORY_MAXAGE_STATIONARY       = config.getBeaconMaxSampleAgeStationary();
        settings.BEACON_HISTORY_MAXAGE_MOVING           = config.getBeaconMaxSampleAgeWalking();
        settings.BEACON_MINSAMPLES_TO_CALCULATE_STATIONARY  = config.getBeaconMinSamplesToCalculateStationary();
        settings.BEACON_MINSAMPLES_TO_CALCULATE_WALKING = config.getBeaconMinSamplesToCalculateWalking();

        // Fixed motion detection values passed to the Azul engine
        settings.MARKOV_NUM_READINGS                    =  MarkovSettings.NUMBER_OF_READINGS;
        settings.MARKOV_READING_INTERVAL                = MarkovSettings.READING_INTERVAL;
        settings.MARKOV_WALK_THRESHOLD_MAX              = MarkovSettings.MAXIMUM_WALK_THRESHOLD;
        settings.MARKOV_WALK_THRESHOLD_MIN              = MarkovSettings.MINIMUM_WALK_THRESHOLD;
        settings.MARKOV_MAX_QUEUE_SIZE                  = MarkovSettings.MAXIMUM_QUEUE_SIZE;
        settings.MARKOV_COMPUTED_SPEED_LINEAR_VALUE_1   = MarkovSettings.COMPUTED_SPEED_LINEAR_VALUE_1;
        settings.MARKOV_COMPUTED_SPEED_LINEAR_VALUE_2   = MarkovSettings.COMPUTED_SPEED_LINEAR_VALUE_2;

        BleConfiguration bleConfig = config.getBle();
        if ( bleConfig != null ) {
            settings.bluetoothValHigh = bleConfig.getValHigh();
            settings.bluetoothValMidHigh = bleConfig.getValMidHigh();
            settings.bluetoothValMidLow = bleConfig.getValMidLow();
            settings.bluetoothValLow = bleConfig.getValLow();
            settings.bluetoothValBoost = bleConfig.getValBoost();
        }

        AccelerometerConfig accelerometerConfig = config.getAccelerometer();
        if ( accelerometerConfig != null ) {
            settings.accelerometerScaleFactorX  = accelerometerConfig.getXScaleFactor();
            settings.accelerometerScaleFactorY  = accelerometerConfig.getYScaleFactor();
            settings.accelerometerScaleFactorZ  = accelerometerConfig.getZScaleFactor();
            settings.normalizedCoefficient      = accelerometerConfig.getNormalizedCoefficient();
        }
    }

    /**
     * Builds the Vble engine config. Each Vble floor's id is mapped to its MaaS id widened to
     * long, and a duplicate id keeps the last mapping.
     */
    private ConfigVble vbleConfigToSettingsBeaconConfig(Vble vbleConfig,
                                                        Map<Long, Map<String,IndoorLocation>> referencePointsMapping)
    {
        ConfigVble cfg = new ConfigVble();
        cfg.type     = vbleConfig.getType();
        cfg.active = true;
        cfg.confidenceFactor = vbleConfig.getConfidenceFactor();
        cfg.mobileSdkKey = vbleConfig.getMobileSdkKey();
        HashMap<String, Long> floorIdMapping = new HashMap<>();
        for (VbleFloor vbleFloor : vbleConfig.getFloors()) {
            floorIdMapping.put(vbleFloor.getId(), (long)vbleFloor.getMaasId());
        }
        cfg.floorIDMapping = floorIdMapping;
        cfg.referencePointsMapping = referencePointsMapping;
        return cfg;
    }

    public Settings getAzulSettings() { return azulSettings; }

    /**
     * GPS is always marked active when a GPS config exists; only the confidence factor and
     * acceptance radius are copied.
     */
    private ConfigGPS gpsConfigToSettings(Gps config) {
        ConfigGPS cfg = new ConfigGPS();
        cfg.active = true;
        cfg.confidenceFactor = config.getConfidenceFactor();
        cfg.acceptanceRadius = config.getAcceptanceRadius();
        return cfg;
    }

    /**
     * Copies the CMX settings and widens each floor id mapping value from Integer to long into the
     * config's existing map.
     */
    private ConfigCMX cmxConfigToSettingsCMXConfig(CMX config) {
        ConfigCMX cfg = new ConfigCMX();
        cfg.active = true;
        cfg.confidenceFactor = config.getConfidenceFactor();
        for (Map.Entry<String, Integer> entry : config.getFloorIDMapping().entrySet()) {
            cfg.floorIDMapping.put(entry.getKey(), entry.getValue().longValue());
        }
        cfg.venueGuid = config.getVenueGuid();
        cfg.maximumLingeringTime = config.getMaximumLingeringTime();
        cfg.minimalStationaryTime = config.getMinimalStationaryTime();
        return cfg;
    }

    /**
     * Without a fingerprint manager, the Prism config keeps its default floor mapping, floor id
     * and reference file. With one, it starts on floor -1 with an empty reference file, and the
     * fingerprints are loaded later per floor by computeFingerprint.
     */
    private ConfigPrism prismConfigToSettingsPrismConfig(Prism config) {
        ConfigPrism cfg = new ConfigPrism();
        cfg.active = true;
        cfg.confidenceFactor = config.getConfidenceFactor();
        cfg.movingMaxWindow = config.getMovingMaxWindow();
        cfg.stationaryMaxWindow = config.getStationaryMaxWindow();

        if (fingerprintManager != null) {
            cfg.floorIDMapping = fingerprintManager.getFloorIdMapping();
            cfg.floorId = -1;
            cfg.referenceFile = "";
        }

        return cfg;
    }

    /**
     * Returns a default ConfigELM when the building has no Prism config, so callers can always
     * write to the result.
     */
    private ConfigELM elmConfigToSettingElmConfig(Prism prism)
    {
        ConfigELM elmConfigCPP = new ConfigELM();

        if ( prism == null )
            return elmConfigCPP;

        elmConfigCPP.movingMaxWindow = prism.getElmMovingMaxWindow();
        elmConfigCPP.stationaryMaxWindow = prism.getElmStationaryMaxWindow();

        return elmConfigCPP;
    }

    /**
     * Creates one BeaconFamily per beacon entry in the same order, copying UUID, description,
     * attenuation and the power and sample thresholds.
     */
    private ArrayList<BeaconFamily> beaconImplListToBeaconFamilies(PlatformConfiguration config) {
        ArrayList<BeaconFamily> cfg = new ArrayList<>();

        for (Beacon beacon : config.getBeaconFamilies()) {
            BeaconFamily family = new BeaconFamily();
            family.UUID = beacon.getUuid();
            family.Description = beacon.getDescription();
            family.ATTENUATION = beacon.getAttenuation();
            family.MIN_BEACON_POWER = beacon.getMinBeaconPower();
            family.BEACON_MAX_POWER_STDDEV = beacon.getMaxBeaconPowerStdDev();
            family.BEACON_MAX_SAMPLE_BAD = beacon.getMaxBeaconSampleBad();
            family.BEACON_MINSAMPLES_PER_SECOND = beacon.getMinBeaconSamplesPerSecond();
            family.BEACON_NEAR_PORTAL_POWER = beacon.getBeaconPortalPowerNearby();
            family.BEACON_PORTAL_POWER_DELTA = beacon.getBeaconPortalPowerDelta();

            cfg.add(family);
        }

        return cfg;
    }

    /**
     * Starts the engine and opens the sensor gates. The start time is recorded here so the
     * first-floor log in onBluedotPositionUpdate measures from this call.
     */
    public void init() {
        initAlgorithm();
        loadAzulStartTime = System.currentTimeMillis();
        PwLog.d(TAG, "/// --> Initializing Azul");
        initialized = true;
    }

    public void run() {
        runAlgorithm();
    }

    /**
     * Clearing hasAcquiredBluedot makes the next non-zero fix after a later init report
     * onBluedotAcquired again. Floor stabilization state is kept.
     */
    public void deInit() {
        deInitAlgorithm();
        initialized = false;
        hasAcquiredBluedot = false;
    }

    /**
     * Forwards to the engine's reset; none of the Java-side state (floor history, baseline,
     * fingerprint floor) is cleared.
     */
    public void reset() {
        resetAlgorithm();
    }

    private void loadEdgeData(String edgeData) {
        parseEdges(edgeData);
    }

    private void loadNodesData(final String nodeData) {
        parseNodes(nodeData);
    }

    private void loadObservableBeaconsData(final String beaconsData) {
        parseObserverableBeacons(beaconsData);
    }

    /**
     * Synchronized so concurrent scans reach the engine one at a time. An empty list is dropped;
     * otherwise the list is copied into an array in order, each reading is logged, and the array
     * is passed to the engine.
     */
    public synchronized void setReceivedBeaconsWrapper(List<BeaconReading> beaconReadings) {
        if (beaconReadings.size() > 0) {
            BeaconReading[] beaconReadingsArray = new BeaconReading[beaconReadings.size()];
            for(int count = 0; count < beaconReadings.size(); count++)  {
                    beaconReadingsArray[count] = beaconReadings.get(count);
                    BeaconReading reading = beaconReadingsArray[count];
                    PwLog.d(TAG, "Received Beacons " + reading.toString());
            }
            setReceivedBeacons(beaconReadingsArray);
        }
    }

    /**
     * Heading, gyro and accelerometer data are dropped until init() has run and after deInit().
     */
    public void setHeadingWrapper(float x) {
        if ( !initialized ) {
            return;
        }
        setHeading(x);
    }

    public void setGyroDataWrapper(float data[]) {
        if ( !initialized ) {
            return;
        }
        setGyroData(data);
    }

    public void setAccelerometerDataWrapper(float data[]) {
        if ( !initialized  ) {
            return;
        }
        setAccelerometerData(data);
    }

    /**
     * Unlike the other sensor setters, orientation data is forwarded whether or not the engine is
     * initialized.
     */
    public void setOrientationDataWrapper(float data[]) {
        setOrientationData(data);
    }

    /**
     * Returns the graph edges held by the engine and logs how many there are.
     */
    public Edge[] getEdges() {
        Edge[] edgeArray = getGraphEdges();
        PwLog.d("AzulWrapper", "edges array size " + edgeArray.length);
        return edgeArray;
    }

    public BeaconSpec[] getBeacons() {
        return getObserverableBeacons();
    }

    public double getScaleFactor()          { return this.scaleFactor; }

    public void setPrismReferenceDataWrapper(String inpStr)
    {
        setPrismReferenceData(inpStr);
    }

    public void setPrismFloorFingerprintDataWrapper(String inpStr, long floorId)
    {
        setPrismFloorFingerprintData(inpStr, floorId);
    }

    private void setPrismFloorFingerprintDataPathWrapper(String inpStr, long floorId)
    {
        setPrismFloorFingerprintDataPath(inpStr, floorId);
    }

    public void setPrismTestDataWrapper(String inpStr)
    {
        setPrismTestData(inpStr);
    }

    /**
     * When stabilization is on, the fix reaches the engine only if isProviderUpdateValid accepts
     * its floor; when it is off, every fix goes through and the floor history is not updated.
     */
    public void setMistBluedotPosition(double latitude, double longitude, double confidenceFactor, double confidenceRadius, long floorId, IndoorLocation topLeft, IndoorLocation topRight, IndoorLocation bottomLeft)
    {
        if ( !stabilizeFloorSwitching ||  isProviderUpdateValid(floorId))
            setMistProviderRawLocation(latitude, longitude, confidenceFactor, confidenceRadius, floorId, topLeft, topRight, bottomLeft);
    }

    public void setCMXBluedotPosition(double latitude, double longitude, long floorId)
    {
        if ( !stabilizeFloorSwitching ||  isProviderUpdateValid(floorId) )
            setCMXProviderRawLocation(latitude, longitude, floorId);
    }

    /**
     * GPS fixes skip the floor-stabilization gate and are always forwarded.
     */
    public void setGPSBluedotPosition(double latitude, double longitude, long floorId, double radius)
    {
        setGPSProviderRawLocation(latitude, longitude, floorId, radius);
    }

    public void setIndoorAtlasBluedotPosition(double latitude, double longitude, long floorId, double confidenceFactor) {
        if ( !stabilizeFloorSwitching ||  isProviderUpdateValid(floorId) )
            setIndoorAtlasRawLocation(latitude, longitude, floorId, confidenceFactor);
    }

    /**
     * Decides whether a provider fix on reportedFloorId may reach the engine. The first call
     * adopts the reported floor. Later calls record the floor in the history first, so the vote
     * includes the current reading. A different floor is accepted only if it beats the current
     * floor in that history and the pressure gate currently allows switching. A rejected fix is
     * logged and, if present, sent to the debug listener with the reason.
     */
    @SuppressWarnings("ConstantConditions")
    private boolean isProviderUpdateValid(long reportedFloorId) {

        PwLog.d(TAG, "currentFloorId = " + currentFloorId + "\t\treportedFloorId: " + reportedFloorId);

        if ( currentFloorId == -1 ) {
            currentFloorId = reportedFloorId;
            updateHistoricFloorData(reportedFloorId);
            return true;
        }

        // Every reported floor, accepted or not, enters the history, so repeated reports of a new
        // floor build up the majority needed to switch.
        updateHistoricFloorData(reportedFloorId);

        PwLog.v(TAG, "stabilizeFloorSwitching = " + stabilizeFloorSwitching);

        // a reported floor switch is only accepted when the recent readings favour the new floor
        // and the pressure has moved far enough from the baseline
        if ( stabilizeFloorSwitching && currentFloorId != reportedFloorId ) {

            PwLog.v(TAG, "Checking pressure conditions and previous location updates for possible floor switch");

            boolean isFloorSwitchPossible = isFloorChangePossible(reportedFloorId);

            PwLog.v(TAG, "isFloorSwitchPossible = " + isFloorSwitchPossible + "\t\tallowFloorSwitching = " + allowFloorSwitching);

            if ( isFloorSwitchPossible && allowFloorSwitching ) {
                PwLog.v(TAG, "Switching floors to floorID = " + reportedFloorId);
                currentFloorId = reportedFloorId;
                // After a switch, the old baseline belongs to the previous floor and is discarded.
                // allowFloorSwitching keeps its current value, true at this point, until 50 new
                // readings form a baseline.
                resetPressureBaseline();
            }
            else {
                // The majority check is reported first: if both conditions fail, the reason given
                // is the missing majority.
                String reason = !isFloorSwitchPossible ? "Location update dropped -- majority not met" : "Location update dropped -- pressure not changing";
                PwLog.w(TAG, reason);
                if ( debugListener != null ) {
                    Bundle bundle = new Bundle();
                    bundle.putString(ARG_PRESSURE, reason);
                    debugListener.onDataReceived(bundle);
                }

                return false;
            }
        }

        return true;
    }

    /**
     * Posts to the main looper, so listener calls happen after this method returns and in the
     * order they were posted.
     */
    private void runOnUiThread(Runnable runnable){
        runOnUiThreadHandler.post(runnable);
    }

    /**
     * Handles a bluedot estimate. A floor differing from the one whose fingerprint is loaded first
     * triggers a fingerprint load. A 0,0 position then stops the update. Otherwise the
     * BluedotUpdatedListeners are called directly, the debug listener gets the motion type, and
     * the algorithm listener is called on the main looper.
     */
    private void onBluedotPositionUpdate(final double lat, final double lon, final float confFactor, final float confRad, final long floorId) {

        if (Looper.myLooper() == Looper.getMainLooper())
            PwLog.v(TAG, "Bluedot Callback - Running on Main Thread");
        else
            PwLog.v(TAG, "Bluedot Callback - NOT Running on Main Thread");

        PwLog.d(TAG,"Bluedot positionUpdate from azul wrapper");
        PwLog.d(TAG,"Lat: " + lat + "\tLon: " + lon + "\tConf Factor: " + confFactor + "\tConf Rad: " + confRad + "\tFloor Id: " + floorId);
        PwLog.d(TAG,"currentPrismId: " + currentPrismFloorId + "   floorId: " + floorId);

        if(fingerprintManager != null) {
            // Floor -1 never triggers a load, and a floor whose fingerprint is already loaded does
            // not load it again.
            if (currentPrismFloorId != floorId && floorId != -1) {

                if(currentPrismFloorId == -1) {
                    // first valid floorId received from Azul
                    long endTime = System.currentTimeMillis();
                    double elapsedTime = (endTime - loadAzulStartTime) / 1000.0;
                    PwLog.d(TAG, "/// <-- First valid floorId found by Azul -- Elapsed Time: " + elapsedTime + " seconds") ;
                }

                PwLog.d(TAG, "isGeneratingFingerprint = " + isGeneratingFingerprint);

                // A fingerprint load already in progress makes this whole update return here, so
                // no listener sees this position.
                if ( isGeneratingFingerprint ) {
                    PwLog.d(TAG, "Already generating fingerprint data -- skipping this update");
                    return;
                }

                PwLog.d(TAG, "Generating fingerprint for floorId = " + floorId );

                isGeneratingFingerprint = true;
                computeFingerprint(floorId);
            }
        }

        // A position of exactly 0,0 is not passed to any listener, though the fingerprint step
        // above has already run for it.
        if (lat == 0 && lon == 0) {
            PwLog.d(TAG,"Lat/Lng is 0,0");
            return;
        }
        
        // The flag is read once before the loop, so on the first fix every listener gets
        // onBluedotAcquired even though the flag flips inside the loop. With no listeners
        // registered, the flag stays false.
        final boolean acquiredBefore = hasAcquiredBluedot;
        for (BluedotUpdatedListener listener : bluedotUpdatedListeners) {
            if (!acquiredBefore) {
                listener.onBluedotAcquired(new LatLng(lat, lon), floorId, confRad);
                hasAcquiredBluedot = true;
            } else {
                listener.onBluedotUpdated(new LatLng(lat, lon), floorId, confRad);
            }
        }

        if ( debugListener != null ) {
            // Motion type 0 is shown as STATIONARY; any other value is shown as WALKING.
            String motionStr = (getMotionType() == 0) ? "STATIONARY" : "WALKING";
            Bundle bundle = new Bundle();
            bundle.putString(ARG_MOTION, motionStr);
            debugListener.onDataReceived(bundle);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                azulAlgorithmListener.onBluedotPositionUpdate(new LatLng(lat, lon), confFactor, confRad, floorId);
            }
        });

    }

    /**
     * Loads the fingerprint file path for a floor into the engine synchronously, on the calling
     * thread. The floor is recorded in currentPrismFloorId only when a non-empty path was passed,
     * so a floor without fingerprint data is retried on each later bluedot update for it. The
     * guard flag is cleared on both outcomes.
     */
    private void computeFingerprint(long currentFloorId) {

        if (Looper.myLooper() == Looper.getMainLooper())
            PwLog.v(TAG, "Fingerprint generation -- Running on Main Thread");
        else
            PwLog.v(TAG, "Fingerprint generation --  NOT Running on Main Thread");

        // The floor id is narrowed to int for the lookup, so ids outside the int range wrap to a
        // different value.
        final String fingerprint = fingerprintManager.getFingerprintDataPath((int) currentFloorId);
        if (!TextUtils.isEmpty(fingerprint)) {
            PwLog.d(TAG, "/// --> Passing fingerprint to Azul");
            long startTime = System.currentTimeMillis();
            PwLog.d(TAG, "Updating Azul with new fingerprint - floorId: " + currentFloorId);
            setPrismFloorFingerprintDataPathWrapper(fingerprint, currentFloorId);
            long endTime = System.currentTimeMillis();
            double elapsedTime = (endTime - startTime)/1000.0;
            PwLog.d(TAG, " /// <-- Fingerprint passed to Azul -- Elapsed Time: " + elapsedTime + " seconds");

            currentPrismFloorId = currentFloorId;
        } else {
            PwLog.d(TAG,"Error generating fingerprint for floor id " + currentFloorId + " Reason: Fingerprint content was null or empty for this floor");
        }

        isGeneratingFingerprint = false;
    }

    /**
     * Forwards the raw estimate to the algorithm listener on the main looper; it does not touch
     * lastProviderLocation.
     */
    private void onRawEstimatePositionUpdate(final double lat, final double lon) {
        PwLog.d(TAG,"Raw position update from azul wrapper");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                azulAlgorithmListener.onRawEstimatePositionUpdate(new LatLng(lat, lon));
            }
        });
    }

    /**
     * Takes no action; the destination node and distance are discarded.
     */
    private void onDestinationNodeChanged(long nodeId, double distance) {

    }

    /**
     * Copies the positions into a new list before posting, so the listener receives a list
     * separate from the array passed in.
     */
    private void onEstimatedEdgePositionsUpdate(EstimatedEdgePosition[] positions) {
        final List<EstimatedEdgePosition> estimatedEdgePositionList = new ArrayList<>(Arrays.asList(positions));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                azulAlgorithmListener.onEstimatedEdgePositionsUpdate(estimatedEdgePositionList);
            }
        });
    }

    /**
     * Diagnostic floor data is reported to the listener as onFloorChanged with the floor's beacons
     * and edges.
     */
    private void onFloorDiagInfo(final long floorId, final BeaconSpec[] beacons, final Edge[] edges) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                azulAlgorithmListener.onFloorChanged(floorId, beacons, edges);
            }
        });

    }

    private void onCompassUpdate(final double compassHeading) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                azulAlgorithmListener.onCompassUpdate(compassHeading);
            }
        });
    }

    /**
     * Handles a stray-from-route event; events are ignored until a provider callback has set
     * lastProviderLocation.
     */
    private void onStrayedTooFarFromRoute() {
        if (lastProviderLocation != null) {
            final String errorMessage = "The location provider estimate is too far from any segment to" +
                    "return a valid location. Please compare your Maas portal segments with" +
                    "the attached location update.";

            // Log once this event has been reported for about 5 seconds' worth of algorithm runs;
            // the debug listener is notified only when that count is first reached.
            int maxFailures = (int) Math.floor(5 / (algorithmInterval / 1000.0));
            // maxFailures is floor(5 / interval in seconds). Example: a 500 ms interval gives 10
            // and a 300 ms interval gives floor(16.67) = 16. From that count on, each event logs
            // the error; the debug listener is told only on the event where the count equals
            // maxFailures.
            if (numTimesTooFarFromSegment >= maxFailures) {
                PwLog.e(TAG, errorMessage);
                if (numTimesTooFarFromSegment == maxFailures) {
                    if (debugListener != null) {
                        debugListener.onErrorMessageReceived("Managed", errorMessage);
                    }
                }
            }
            // The count grows on every handled event and is not reset anywhere in this class.
            numTimesTooFarFromSegment++;
        }
    }

    /**
     * Mist, CMX and color dot updates record their position as the last provider location, which
     * enables stray-from-route reporting.
     */
    private void onMistAlgoPositionUpdate(final double latitude, final double longitude, final long floorId) {
        PwLog.d(TAG,"Vble location update from azul wrapper");
        lastProviderLocation = new LatLng(latitude,longitude);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                azulAlgorithmListener.onMistAlgoPositionUpdate(latitude, longitude, floorId);
            }
        });
    }

    private void onCMXAlgoPositionUpdate(final double lat, final double lon, final double conf_radius, final long floorId) {
        PwLog.d(TAG,"Cmx location update from azul wrapper");
        lastProviderLocation = new LatLng(lat, lon);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                azulAlgorithmListener.onCMXAlgoPositionUpdate(lat, lon, conf_radius, floorId);
            }
        });
    }

    private void onGPSAlgoPositionUpdate(final double lat, final double lon, final double conf_radius, final long floorId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                azulAlgorithmListener.onGPSAlgoPositionUpdate(lat, lon, conf_radius, floorId);
            }
        });
    }

    /**
     * IndoorAtlas and Prism green-dot results are discarded; the listener is not called for them.
     */
    private void onIndoorAtlasAlgoPositionUpdate(final double lat, final double lon, final double conf_radius, final long floorId) {

    }

    private void onPrismGreenDotPositionsUpdate(PrismDebugDot[] prismDebugDots) {

    }

    /**
     * Passes the dot's position, radius, RGBA color and label text unchanged to the listener on
     * the main looper.
     */
    private void onColorDotPositionUpdate(final double latitude, final double longitude, final double actualRadius, final long floorId,
                                          final int red, final int green, final int blue, final int alpha, final String text) {
        PwLog.d(TAG, "onColorDotPositionUpdate");
        lastProviderLocation = new LatLng(latitude, longitude);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                azulAlgorithmListener.onColorDotPositionUpdate(latitude, longitude, actualRadius, floorId, red, green, blue, alpha, text);
            }
        });
    }

    private void onPrismRedDotPositionsUpdate(final PrismDebugDot[] prismDebugDots) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                azulAlgorithmListener.onPrismDebugRedDotPositionsUpdate(prismDebugDots);
            }
        });
    }

    private void onSendLogString(final String inputStr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                azulAlgorithmListener.onSendLogString(inputStr);
            }
        });
    }

    /**
     * Errors are broadcast as algorithm-sourced LocationException errors through the shared
     * EventHandler, on the calling thread rather than the main looper.
     */
    private void onSendError(int errorCode, String errorMessage) {
        EventHandler.getHandler().broadcastError(LocationException.TYPE.ERROR, LocationException.SOURCE.ALGORITHM, errorCode, errorMessage);
    }

    /**
     * The engine's string is interned before it is returned, as is the dynamic values string
     * below.
     */
    public String getInitSettingsWrapper() {
        return toStringInitSettings().intern();
    }

    public String getDynamicValuesWrapper() {
        return toStringDynamicValues().intern();
    }

    public void testLogWrapper() {
        testLog();
    }

    /**
     * Native entry points implemented in the Azul library; they depend on the library loaded in
     * the static block and on calling order, with settings set before the parse methods and
     * initAlgorithm before runAlgorithm.
     */
    private native void initSettings(Settings settings);

    private native String toStringInitSettings();

    private native void initAlgorithm();

    private native void parseObserverableBeacons(String inputStr);

    private native void parseEdges(String inputStr);

    private native void parseNodes(String inputStr);

    private native void setHeading(float x);

    private native void setReceivedBeacons(BeaconReading[] beaconReadings);

    private native void setGyroData(float data[]);

    private native void setAccelerometerData(float data[]);

    private native void setOrientationData(float data[]);

    private native void setMistProviderRawLocation(double latitude, double longitude, double confidenceFactor,
                                                   double confidenceRadius, long floorId, IndoorLocation topLeft,
                                                   IndoorLocation topRight, IndoorLocation bottomLeft);

    private native void setCMXProviderRawLocation(double latitude, double longitude, long floor);

    private native void setGPSProviderRawLocation(double latitude, double longitude, long floor, double radius);

    private native void setAccuwareRawLocation(double latitude, double longitude, long floor, long time, double horizontalAccuracy);

    private native void setIndoorAtlasRawLocation(double latitude, double longitude, long floor, double horizontalAccuracy);

    private native void setPrismTestData(String inputStr);

    private native void setPrismReferenceData(String inputStr);

    private native void setPrismFloorFingerprintData(String inputStr, long floor);

    private native void setPrismFloorFingerprintDataPath(String inputStr, long floor);

    private native void runAlgorithm();

    private native void resetAlgorithm();

    private native void deInitAlgorithm();

    private native String toStringDynamicValues();

    private native int getGyroEvent();

    private native void testLog();

    private native int getMotionType();

    private native BeaconSpec[] getObserverableBeacons();

    private native Edge[] getGraphEdges();

    /**
     * Pressure readings are ignored until init() has run and while stabilization is off, so the
     * baseline only forms from readings taken with stabilization on.
     */
    public void onPressureUpdate(final float pressure) {

        if ( !initialized || !stabilizeFloorSwitching )
            return;

        checkFloorStabilization(pressure);
    }

    /**
     * Maintains the pressure gate in three stages: collect 50 samples, accept them as a baseline
     * only if their spread is below 0.08, then on each further reading allow switching when the
     * reading is more than 0.25 from the baseline. The reading that completes the 50 is stored but
     * not compared; the first comparison uses the next reading.
     */
    private void checkFloorStabilization(final float pressure) {

        // first, we need to establish a working baseline
        if ( baselinePressures.size() < BASELINE_PRESSURE_MAX_SIZE ) {
            PwLog.v(TAG, "Gathering Baseline Pressure Data -- Size: " + baselinePressures.size());
            baselinePressures.add(pressure);
            return;
        }

        // first, set a working baseline pressure
        if ( baselinePressure == -1 ) {

            // max starts at Float.MIN_VALUE, the smallest positive float, not the most negative
            // value; any positive reading replaces it.
            float min = Float.MAX_VALUE;
            float max = Float.MIN_VALUE;

            for ( float reading : baselinePressures ) {
                if ( reading > max )
                    max = reading;

                if ( reading < min )
                    min = reading;
            }

            // we want a clean working baseline. if this doesn't pass then clear the data and start over
            if ( !( Math.abs(max - min) < BASELINE_PRESSURE_MAX_AMPLITUDE) ) {
                // A noisy set of samples is dropped whole and collection restarts from zero.
                // Example: samples from 1013.20 to 1013.30 have a spread of 0.10, so they are
                // cleared, while 1013.20 to 1013.26 (spread 0.06) is accepted.
                baselinePressures.clear();
                return;
            }

            float pressureSum = 0;
            for ( float p : baselinePressures )
                pressureSum += p;

            // Dividing by the constant is correct because the deque holds exactly
            // BASELINE_PRESSURE_MAX_SIZE samples at this point.
            baselinePressure = pressureSum / BASELINE_PRESSURE_MAX_SIZE;

            PwLog.d(TAG, "Baseline pressure set to " + baselinePressure);
        }

        // Until a gated provider update has set a floor, switching stays allowed and the pressure
        // difference is not checked.
        if ( currentFloorId == -1 ) {
            PwLog.w(TAG, "Current floor not set yet -- allowing floor switching");
            allowFloorSwitching = true;
            return;
        }

        // with a baseline established, allow floor switching only once the pressure has moved past the threshold
        float pressureDelta = Math.abs(pressure - baselinePressure);
        PwLog.v(TAG, "Baseline Pressure: " + baselinePressure + "\t\tCurrent Pressure: " + pressure + "\t\tDifference: " + pressureDelta);
        // Example: with a baseline of 1013.20, a reading of 1013.50 differs by 0.30 and allows
        // switching, while 1013.40 (0.20) blocks it. The gate is re-evaluated on every reading, so
        // it can close again.
        allowFloorSwitching = pressureDelta > PRESSURE_FLOOR_SWITCHING_THRESHOLD;
     }

    /**
     * Keeps the newest floor id at the front and evicts the oldest once five are held, then logs
     * the buffer.
     */
    private void updateHistoricFloorData(long floorId) {

        if ( pastFloorIdReadings.size() < PAST_FLOOR_READINGS_BUFFER_SIZE ) {
            pastFloorIdReadings.addFirst(floorId);
        }
        else {
            pastFloorIdReadings.removeLast();
            pastFloorIdReadings.addFirst(floorId);
        }

        StringBuilder builder = new StringBuilder();
        builder.append("Past 5 Floor Readings: ");
        for ( long reading : pastFloorIdReadings ) {
            builder.append(reading);
            builder.append(" ");
        }

        PwLog.v(TAG, builder.toString());
    }

    /**
     * Counts how often the current and reported floors appear in the recent history; other floors
     * count for neither. Example: history 2, 2, 1, 3, 1 with current floor 1 and reported floor 2
     * gives 2 against 2, and a tie keeps the current floor.
     */
    private boolean isFloorChangePossible(long reportedFloorId) {
        int reportedFloorCount = 0;
        int currentFloorCount = 0;
        for ( long reading : pastFloorIdReadings ) {
            if ( reading == currentFloorId )
                ++currentFloorCount;
            else if ( reading == reportedFloorId )
                ++reportedFloorCount;
        }

        return ( reportedFloorCount > currentFloorCount );
    }

    /**
     * Clears both the samples and the baseline, so the next 50 readings rebuild the baseline from
     * scratch.
     */
    private void resetPressureBaseline() {
        PwLog.w(TAG, "Pressure baseline reset");
        baselinePressures.clear();
        baselinePressure = -1;
    }

}
