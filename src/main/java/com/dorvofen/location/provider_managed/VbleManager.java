/*
 * Registers the device with a remote verification endpoint, then runs an indoor-positioning
 * central manager and forwards its snapped dead-reckoning positions to a listener together with
 * the current floor's reference points. init() sends an asynchronous POST whose response fills the
 * venue credentials and host and sets isInit. start() only builds and starts the central manager
 * once that has happened, so callers must wait for the ProviderCallback's onSuccess before calling
 * start(). Each snapped dot is scaled against the map size, matched to a floor id by map name and
 * passed on only when that floor has all three required reference points. stop() tears the manager
 * down, and modified locations are dropped after that.
 */
package com.dorvofen.location.provider_managed;

import android.app.Application;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dranotia.android.MSTAsset;
import com.dranotia.android.MSTBeacon;
import com.dranotia.android.MSTCentralManager;
import com.dranotia.android.MSTCentralManagerListener;
import com.dranotia.android.MSTCentralManagerStatusCode;
import com.dranotia.android.MSTClient;
import com.dranotia.android.MSTMap;
import com.dranotia.android.MSTPoint;
import com.dranotia.android.MSTVirtualBeacon;
import com.dranotia.android.MSTZone;
import com.dranotia.android.MistIDGenerator;
import com.dranotia.android.SourceType;
import com.dranotia.android.listeners.DetailedDotListener;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.internal.BaseUrl;
import com.dorvofen.location.provider_managed.wrapper.IndoorLocation;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VbleManager implements MSTCentralManagerListener, DetailedDotListener {

    public static final String TAG = "VbleManager";

    /**
     * Keys looked up in each floor's reference-point map; a floor is usable only when all three
     * are present.
     */
    private static final String TOP_LEFT = "topLeft";
    private static final String TOP_RIGHT = "topRight";
    private static final String BOTTOM_RIGHT = "bottomRight";
    /**
     * Media type of the registration request body built in registerDevice.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String MIST_DEVICE_REGISTRATION_BASE_URL = "https://admin.dranotia.com/api/v1/mobile/verify/";
    private static final String BP_DEVICE_REGISTRATION_BASE_URL = "https://admin.dranotia.com/api/v1/mobile/verify/";

    private Application application;
    private VbleManagerListener listener;
    private MSTCentralManager centralManager;
    /**
     * Maps a map name reported by the central manager to a floor id; dots on maps whose names are
     * not keys here are dropped in processMistLocation.
     */
    private Map<String, Long> floorIdMap;
    /**
     * Per floor id, the reference points keyed by TOP_LEFT, TOP_RIGHT and BOTTOM_RIGHT; may be
     * null, which getCurrentFloorReferencePoints treats as having no points.
     */
    private Map<Long, Map<String, IndoorLocation>> referencePointsMap;
    private String deviceRegistrationBaseUrl;
    private String secretKey;
    private String name;
    private String host;
    private String venuePassword;
    private String venueId;
    private String environment;
    /**
     * Set to true only inside the registration response handler, after the credentials above have
     * been filled; both start() and stop() check it.
     */
    private boolean isInit;

    VbleManager(int providerType, Application application, String secretKey, VbleManagerListener listener, Map<String, Long> floorIdMap, Map<Long, Map<String, IndoorLocation>> referencePointsMap) {
        this.application = application;
        this.secretKey = secretKey;

        // providerType 0 and 1 each select a registration base URL; any other value throws
        // IllegalArgumentException, so no instance is created without a URL.
        switch (providerType) {
            case 0:
                this.deviceRegistrationBaseUrl = MIST_DEVICE_REGISTRATION_BASE_URL;
                break;
            case 1:
                this.deviceRegistrationBaseUrl = BP_DEVICE_REGISTRATION_BASE_URL;
                break;
            default:
                throw new IllegalArgumentException("invalid type value");

        }
        this.listener = listener;
        this.floorIdMap = floorIdMap;
        this.referencePointsMap = referencePointsMap;
    }

    /**
     * Only starts registration; the result arrives later on OkHttp's callback thread through the
     * given callback.
     */
    void init(final AlgorithmManager.ProviderCallback callback) {
        registerDevice(secretKey, callback);
    }

    void start() {
        if (isInit) {

            // A new central manager is built on each call from the credentials stored by
            // registerDevice; this object is both its status listener and its detailed dot
            // listener, which is how onDRSnappedDotUpdated gets called.
            centralManager = new MSTCentralManager(application, venueId, venuePassword, this);
            centralManager.setEnvironment(environment);
            centralManager.setHostname(host);
            centralManager.setDetailedDotListener(this);
            centralManager.setSendPressure(true);
            // LE is turned off and snapped DR turned on, which matches the only dot callback that
            // is handled, onDRSnappedDotUpdated.
            centralManager.useLE(false);
            centralManager.snappedDR(true);
            centralManager.start();

        } else {
            PwLog.e(TAG, "start: Vble provider not initialized. Call init() first.");
        }
    }

    void stop() {
        // Nulling the manager makes sendModifiedLocation do nothing until start() runs again; if
        // start() never created a manager, nothing happens.
        if (centralManager != null && isInit) {
            centralManager.stop();
            centralManager = null;
        }
    }

    private void registerDevice(String secretKey, AlgorithmManager.ProviderCallback callback) {
        try {
            OkHttpClient client = new OkHttpClient();

            // The secret key is appended directly to the base URL path and passed through
            // BaseUrl.of before use.
            String url = BaseUrl.of(deviceRegistrationBaseUrl + secretKey);
            final String deviceId = MistIDGenerator.getMistUUID(application.getApplicationContext());

            JSONObject body = new JSONObject();
            body.put("device_id", deviceId);
            PwLog.d(TAG, "Device ID: " + deviceId);

            RequestBody rb = RequestBody.create(JSON, body.toString());
            Request r = new Request.Builder().url(url).post(rb).build();
            // Enqueued through the Firebase Performance wrapper so the call is timed; both
            // callbacks run on an OkHttp worker thread, not on the caller's thread.
            FirebasePerfOkHttpClient.enqueue(client.newCall(r), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure is reported to both the listener and the callback; isInit
                    // stays false, so start() keeps refusing.
                    listener.onVbleError("Error registering deviceId = " + deviceId + e.getMessage());
                    callback.onFailure(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // A body that lacks any of name, secret or org_id throws JSONException and
                        // reports failure without setting isInit.
                        JSONObject json = new JSONObject(response.body().string());
                        name = json.getString("name");
                        // The returned name doubles as the host name and the environment is fixed;
                        // isInit is set only after all of these fields.
                        host = name;
                        venuePassword = json.getString("secret");
                        venueId = json.getString("org_id");
                        environment = "Production";
                        isInit = true;
                        callback.onSuccess();

                    } catch (JSONException e) {
                        callback.onFailure(e);
                    }
                }
            });

        } catch (JSONException e) {
            // Only building the JSON body can throw here; the request itself fails asynchronously
            // through onFailure.
            callback.onFailure(e);
        }
    }

    /**
     * Forwards only while a central manager exists, that is between start() and stop(); otherwise
     * the location is dropped.
     */
    void sendModifiedLocation(LatLng latLng) {
        if (centralManager != null) {
            centralManager.sendAppModifiedLocation(latLng);
        }
    }

    //region MST Location Listener Methods

    @Override
    public void onDRSnappedDotUpdated(MSTPoint mstPoint, MSTMap mstMap, Date date) {
        // Only the snapped dead-reckoning stream produces location updates; the raw and LE streams
        // below are ignored.
        processMistLocation(mstPoint, mstMap);
    }

    private void processMistLocation(MSTPoint mstPoint, MSTMap mstMap) {

        if (mstPoint != null && mstMap != null) {

            //Latitude and longitude are in the range 0.0 to 1.0
            double latitude = mstPoint.getX() / mstMap.getMapWidth();
            // Example: x=50 on a map 200 wide gives 0.25, and y=30 on a map 120 high gives 0.25.
            // These are fractions of the map, not geographic degrees.
            double longitude = mstPoint.getY() / mstMap.getMapHeight();

            // A dot whose map name has no floor id is dropped without logging.
            if (floorIdMap.containsKey(mstMap.getMapName())) {

                long floorId = floorIdMap.get(mstMap.getMapName());
                Map<String, IndoorLocation> currentFloorReferencePoints = getCurrentFloorReferencePoints(floorId);

                // Null means the floor is unknown or its reference points are incomplete, and then
                // the update is dropped.
                if (currentFloorReferencePoints != null) {
                    IndoorLocation referencePointTopLeft = currentFloorReferencePoints.get(TOP_LEFT);
                    IndoorLocation referencePointTopRight = currentFloorReferencePoints.get(TOP_RIGHT);
                    IndoorLocation referencePointBottomRight = currentFloorReferencePoints.get(BOTTOM_RIGHT);
                    // Both the raw map coordinates and the 0..1 fractions are passed, so the
                    // receiver can use either.
                    listener.onVbleLocationUpdated(mstPoint.getX(), mstPoint.getY(), latitude, longitude, mstMap.getMapName(), referencePointTopLeft, referencePointTopRight, referencePointBottomRight);
                }
            }
        }
    }

    //endregion

    // region Reference points

    Map<String, IndoorLocation> getCurrentFloorReferencePoints(long floorId) {

        // Returns the floor's map only when it has all three corner keys; a bottom-left point is
        // never required. A null referencePointsMap or an unknown floor returns null without
        // logging, and only an incomplete floor logs an error.
        if (referencePointsMap != null && referencePointsMap.containsKey(floorId)) {
            Map<String, IndoorLocation> referencePoints = referencePointsMap.get(floorId);

            if (referencePoints.containsKey(TOP_LEFT) && referencePoints.containsKey(TOP_RIGHT) && referencePoints.containsKey(BOTTOM_RIGHT)) {
                return referencePoints;
            } else {
                PwLog.e(TAG, "Missing one or more required floor reference points");
            }
        }
        return null;
    }

    //endregion

    interface VbleManagerListener {
        /**
         * Receives the raw map coordinates, the fractions computed in processMistLocation, the map
         * name and the three corner reference points for that floor.
         */
        void onVbleLocationUpdated(double rawMistMapCoordinateX, double rawMistMapCoordinateY,
                double latitude, double longitude, String mapName,
                IndoorLocation referencePointTopLeft, IndoorLocation referencePointTopRight, IndoorLocation referencePointBottomRight);

        /**
         * Called only when the registration request fails on the network, with a message that
         * includes the device id.
         */
        void onVbleError(String message);
    }

    //region Not used

    @Override
    public void receivedLogMessageForCode(String s, MSTCentralManagerStatusCode mstCentralManagerStatusCode) {
        // Status, error and recommended-action messages are only logged at debug level; none of
        // them reaches the listener.
        PwLog.d(TAG, "receivedLogMessageForCode: s=" + s + " code=" + mstCentralManagerStatusCode.toString());
    }

    @Override
    public void receivedVerboseLogMessage(String s) {
        PwLog.d(TAG, "receivedVerboseLogMessage: s=" + s);
    }

    @Override
    public void onMistErrorReceived(String s, Date date) {
        PwLog.d(TAG, "onMistErrorReceived: s=" + s);
    }

    @Override
    public void onMistRecommendedAction(String s) {
        PwLog.d(TAG, "onMistRecommendedAction: s=" + s);
    }

    /**
     * Empty overrides: the listener interfaces require these events, but they produce no output
     * here.
     */
    @Override
    public void onLocationUpdated(LatLng latLng, MSTMap[] mstMaps, SourceType sourceType, Date date) {

    }

    @Override
    public void onZoneStatsUpdated(MSTZone[] mstZones, Date date) {

    }

    @Override
    public void onMapUpdated(MSTMap mstMap, Date date) {

    }

    @Override
    public void onRelativeLocationUpdated(MSTPoint mstPoint, MSTMap[] mstMaps, Date date) {

    }

    @Override
    public void onNotificationReceived(Date date, String s) {

    }

    @Override
    public void onReceivedSecret(String s, String s1, String s2, String s3) {

    }

    @Override
    public void onBeaconDetected(JSONArray jsonArray, Date date) {

    }

    @Override
    public void onBeaconListUpdated(HashMap<String, HashMap<Integer, Integer[]>> map, Date date) {

    }

    @Override
    public void onBeaconDetected(MSTBeacon[] mstBeacons, String s, Date date) {

    }

    @Override
    public void onVirtualBeaconListUpdated(MSTVirtualBeacon[] mstVirtualBeacons, Date date) {

    }

    @Override
    public void onAssetUpdated(MSTAsset[] mstAssets, MSTZone[] mstZones, Date date) {

    }

    @Override
    public void onClientUpdated(MSTClient[] mstClients, MSTZone[] mstZones, Date date) {

    }

    @Override
    public void onPressureUpdated(double v, Date date) {

    }

    @Override
    public void onLESnappedDotUpdated(MSTPoint mstPoint, MSTMap mstMap, Date date) {

    }

    @Override
    public void onLERawDotUpdated(MSTPoint mstPoint, MSTMap mstMap, Date date) {

    }

    @Override
    public void onClientInformationUpdated(String s) {

    }

    /**
     * Raw dead-reckoning dots are ignored; only the snapped variant in onDRSnappedDotUpdated is
     * forwarded.
     */
    @Override
    public void onDRRawDotUpdated(MSTPoint mstPoint, MSTMap mstMap, Date date) {

    }

    //endregion
}
