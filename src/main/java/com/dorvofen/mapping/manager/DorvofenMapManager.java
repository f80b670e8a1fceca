package com.dorvofen.mapping.manager;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.dorvofen.core.PwCoreSession;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.exceptions.PwException;
import com.dorvofen.core.internal.BaseUrl;
import com.dorvofen.core.internal.JWTAuthInterceptor;
import com.dorvofen.location_core.CompassDebugInfo;
import com.dorvofen.location_core.LocationDebugInfo;
import com.dorvofen.location_core.PwLocationProvider;
import com.dorvofen.mapping.Analytics;
import com.dorvofen.mapping.LoadedBuildingCache;
import com.dorvofen.mapping.DorvofenMap;
import com.dorvofen.mapping.bluedot.LocationManager;
import com.dorvofen.mapping.bluedot.SharedLocationCallback;
import com.dorvofen.mapping.internal.animation.AnimatorPool;
import com.dorvofen.mapping.manager.internal.storage.BuildingRepository;
import com.dorvofen.mapping.manager.internal.storage.Repository;
import com.dorvofen.mapping.manager.internal.util.DisposablesManager;
import com.dorvofen.mapping.manager.internal.util.ErrorHandler;
import com.dorvofen.mapping.model.Building;
import com.dorvofen.mapping.model.BuildingOptions;
import com.dorvofen.mapping.model.Floor;
import com.dorvofen.mapping.model.FloorOptions;
import com.dorvofen.mapping.model.PoiType;
import com.dorvofen.mapping.model.PointOptions;
import com.dorvofen.mapping.model.RouteConfig;
import com.dorvofen.mapping.model.RouteOptions;
import com.dorvofen.mapping.model.VenueOptions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableMaybeObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Coordinates building download and loading, attaching buildings to a DorvofenMap, routing, and
 * the blue-dot location manager. It also receives location and compass debug broadcasts.
 */
public class DorvofenMapManager implements LocationDebugInfoReceiver.DebugInfoListener {
    private static final String TAG = DorvofenMapManager.class.getSimpleName();

    public static final int MODE_NORMAL = 0;
    public static final int MODE_LOCATE_ME = 1;
    public static final int MODE_FOLLOW_ME = 3;

    /**
     * URL for where to get building bundle from.
     */
    private static final String BUNDLE_URL_FORMAT = "https://lbs-%s.s3.amazonaws.com/location-provider-bundles/live/{buildingId}/building.bndl";

    /**
     * The selected level is passed into each Navigator created by navigate or navigateWithoutMap.
     * OFF has value 0.
     */
    public enum Tolerance {
        OFF(0),LOW(1),NORMAL(1.5),HIGH(2);

        private final double tolerance;

        Tolerance(double toler) {
            this.tolerance = toler;
        }

        public double getValue() {
            return tolerance;
        }
    }

    private final List<NetworkBuilding> buildings = new ArrayList<>();
    /**
     * Holds only buildings tied to the current map, and is cleared whenever the map is replaced.
     */
    private final LongSparseArray<Building> buildingsById = new LongSparseArray<>();
    /**
     * Survives map swaps, so buildings can be rebuilt on a new map. It is emptied only by detach
     * or by clearing the current building.
     */
    private final LongSparseArray<BuildingOptions> buildingOptionsById = new LongSparseArray<>();
    private final List<PoiType> allPoiTypes = new LinkedList<>();

    private final JWTAuthInterceptor jwtAuthInterceptor;
    final private BuildingDownloader downloader;
    private NavigationHelper navigationModule;
    private LocationManager locationManager;

    private LocationDebugInfoReceiver debugInfoReceiver;
    private DebugDotManager debugDotManager;
    private boolean showDebugDots;

    /////////////////

    private Repository repository;

    /////////////////

    private DorvofenMap map;
    private Context context;

    private boolean landmarksEnabled = false;

    private SharedPreferenceCache cache;
    private Building currentBuilding;
    private Handler handler;
    private String rootDir;
    private boolean onewayRoutingEnabled = false;
    private AnimatorPool animatorPool = AnimatorPool.getPool();
    private LocalBroadcastManager broadcastMgr;
    private ErrorHandler errorHandler = ErrorHandler.getHandler();


    private float currentBearing = 0;
    private Tolerance currentToleranceLevel = Tolerance.NORMAL;
    private boolean managedCompassEnabled = false;
    private PwLocationProvider locationProvider;
    /**
     * Listeners registered before a location manager exists wait here until setLocationProvider
     * hands them over.
     */
    private List<LocationManager.LocationListener> locationListeners = new ArrayList<>();
    private List<Building.OnFloorChangedListener> floorChangeListeners = new ArrayList<>();

    private DisposablesManager disposablesManager = DisposablesManager.getManager();

    /**
     * new Handler() binds to the calling thread's Looper, so the manager must be created on a
     * thread that has one. Posted teardown and building creation run on that thread. Landmarks
     * start disabled.
     */
    DorvofenMapManager(Context context, JWTAuthInterceptor jwtAuthInterceptor, SharedPreferenceCache cache,
                       final String directory) {
        this.context = context;
        this.cache = cache;
        this.jwtAuthInterceptor = jwtAuthInterceptor;
        this.handler = new Handler();
        this.rootDir = directory;
        this.navigationModule = new NavigationHelper();
        downloader = new BuildingDownloader(rootDir, jwtAuthInterceptor, cache);
        navigationModule.enableLandmarks(landmarksEnabled);
        broadcastMgr = LocalBroadcastManager.getInstance(context);
        debugInfoReceiver = new LocationDebugInfoReceiver();
        debugInfoReceiver.setListener(this);
        repository = new BuildingRepository(directory);

        errorHandler.initErrorHandler();
    }

    /**
     * Bundles are stored under the app's files directory.
     */
    public static DorvofenMapManager create(Context context) {
        return new DorvofenMapManager(context, new JWTAuthInterceptor(context),
                new SharedPreferenceCache(context), context.getFilesDir().toString());
    }

    /**
     * Building objects belong to the map they were created on, so swapping maps drops them from
     * buildingsById. The kept BuildingOptions are then replayed against the new map with no
     * callback and amIMain false, so each one is re-added and made current in turn.
     * LongSparseArray iterates in ascending key order, so with ids 10 and 20 kept, building 20
     * ends up as currentBuilding.
     */
    public void setDorvofenMap(DorvofenMap dorvofenMap) {
        if (this.map != null) {
            this.map = null;
            buildingsById.clear();
        }
        this.map = dorvofenMap;
        //Whenever setting the map, reinitialize the debugDotManager
        debugDotManager = new DebugDotManager(dorvofenMap, showDebugDots);
        for (int i = 0; i < buildingOptionsById.size(); i++) {
            BuildingOptions options = buildingOptionsById.valueAt(i);
            onBuildingOptions(options, null, false);
        }
    }

    /**
     * Environments other than STAGE and PROD map to "dev". For example, with PROD and id 1234, %s
     * becomes "prod" and {buildingId} becomes "1234". Locale.US keeps the formatting independent
     * of the device locale. The braces are escaped because replaceAll takes a regex.
     */
    private String constructUrl(long buildingUid) {
        String env;
        switch (PwCoreSession.getInstance().getEnvironment()) {
            case STAGE:
                env = "stage";
                break;
            case PROD:
                env = "prod";
                break;
            default:
                env = "dev";
                break;
        }
        String url = String.format(Locale.US, BUNDLE_URL_FORMAT, env);
        return BaseUrl.of(url.replaceAll("\\{buildingId\\}", String.valueOf(
                buildingUid)));
    }


    /**
     * Does nothing.
     * @param venueUid venue to get.
     * @param listener unused.
     */
    @Deprecated
    public void getVenue(String venueUid, Callback<VenueOptions> listener) {
    }


    /**
     * Enables or disables landmarks for navigation.
     *
     * @param landmarksEnabled set if landmarks are to be enabled or disabled.
     */
    public void enableLandmarks(boolean landmarksEnabled) {
        if (navigationModule != null) {
            this.landmarksEnabled = landmarksEnabled;
            navigationModule.enableLandmarks(landmarksEnabled);
        }
    }

    /**
     * Enables or disables one way routing for navigation.
     *
     * @param onewayRoutingEnabled set if oneway routing is to be enabled or disabled.
     */
    public void enableOnewayRouting(boolean onewayRoutingEnabled) {
        if (navigationModule != null) {
            navigationModule.enableOnewayRouting(onewayRoutingEnabled);
            this.onewayRoutingEnabled = onewayRoutingEnabled;
        }
    }

    /**
     * Returns whether the {@link DorvofenMapManager} has oneway routing enabled or disabled.
     *
     * @return if oneway routing is enabled or not.
     */
    public boolean isOnewayRoutingEnabled() {
        return this.onewayRoutingEnabled;
    }

    /**
     * The building's options must be complete. The map is replaced and buildingsById cleared, so
     * afterwards only this building and later ones are tracked. The building becomes current only
     * if none was current.
     */
    public void attachBuildingToMap(@NonNull Building building, @NonNull DorvofenMap dorvofenMap) throws PwException {
        if (dorvofenMap == null) {
            throw new PwException("Cannot attach building to map : map is null ");
        }
        if (building == null || !building.getBuildingOptions().areComplete()) {
            throw new PwException("Cannot attach building to map : building is null or building has incomplete data. ");
        }
        if (map != null) {
            this.map = null;
            buildingsById.clear();
        }
        this.map = dorvofenMap;
        //Whenever setting the map, reinitialize the debugDotManager
        debugDotManager = new DebugDotManager(dorvofenMap, showDebugDots);
        building.setMap(dorvofenMap);
        // MapCache may evict an older entry to make room. An evicted id other than -1 is detached
        // from the map before the new building is attached.
        Result result = MapCache.getCache().addToCache(building.getId());
        //remove building from map if Cache replaced entry
        Long removedBuildingId = result.getEntryRemoved();
        if(result.getSuccess() && removedBuildingId != -1){
            detachBuildingFromMap(removedBuildingId, dorvofenMap);
        }
        dorvofenMap.attachBuilding(building);
        if (currentBuilding == null) {
            currentBuilding = building;
        }
        buildingsById.put(building.getId(), building);

    }

    /**
     * A building already in LoadedBuildingCache is returned synchronously with no download.
     * Otherwise it is loaded as main, so it goes into the cache rather than onto the map.
     */
    public void loadBuilding(long buildingId, @NonNull final Callback<Building> callback) {
        Building building = LoadedBuildingCache.getCache().getBuilding(buildingId);
        if (building == null) {
            loadBuildingInternal(buildingId, callback, true);
        } else {
            callback.onSuccess(building);
        }
    }

    /**
     * The given map replaces the stored one. Only the current building is also recycled and
     * cleared. A cached building that is not current is only detached. Removing the id from
     * buildingOptionsById keeps setDorvofenMap from restoring it.
     */
    public void detachBuildingFromMap(long buildingId, @NonNull final DorvofenMap dorvofenMap) throws PwException {
        if (dorvofenMap == null) {
            throw new PwException("Cannot detach building from map : map is null ");
        }
        map = dorvofenMap;
        if (currentBuilding != null && currentBuilding.getId() == buildingId) {
            currentBuilding.getSelectedFloor().remove();
            currentBuilding.detach();
            currentBuilding.onRecycle();
            currentBuilding = null;
        } else {//the building is in the LoadedBuildingCache but not visible on the map
            Building building = LoadedBuildingCache.getCache().getBuilding(buildingId);
            if (building != null) {
                building.getSelectedFloor().remove();
                building.detach();
            }
        }
        MapCache.getCache().remove(buildingId);
        map.removeBuilding(buildingId);
        buildingsById.remove(buildingId);
        buildingOptionsById.remove(buildingId);

    }

    /**
     * Loaded with amIMain false, so when a map is set the building is added to it and becomes
     * current.
     */
    public void addBuilding(long buildingId, Callback<Building> callback) {
        loadBuildingInternal(buildingId, callback, false);
    }

    /**
     * Building teardown is posted, so it runs after the subscriptions have been disposed.
     */
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.stop();
            startOrStopBroadcastReceiver(false);
        }
        clearCurrentBuildingData();
        disposablesManager.dispose();
    }


    /**
     * The tile cache is deleted even when there is no current building. With a current building,
     * map must be non-null for removeBuilding. Floor removal, hiding, detach and recycle are
     * posted to the handler, so they run after this method returns.
     */
    private void clearCurrentBuildingData() {
        deleteTileCache();

        if (currentBuilding == null) {
            return;
        }
        final long currentBuildingId = currentBuilding.getId();
        map.removeBuilding(currentBuildingId);
        buildingOptionsById.remove(currentBuildingId);
        buildingsById.remove(currentBuildingId);
        handler.post(() -> {
            // currentBuilding is read again when the posted task runs, because an earlier posted
            // task may already have cleared it.
            if (currentBuilding == null) {
                return;
            }
            Floor current = currentBuilding.getSelectedFloor();
            if(current!=null) {
                current.remove();
            }
            currentBuilding.setVisible(false);
            currentBuilding.detach();
            currentBuilding.onRecycle();
            currentBuilding = null;


        });
    }

    /**
     * The download reports a decryption key on success. onError and onComplete, which means no new
     * bundle, both fall back to the bundle already on disk, so a failed download still loads a
     * previously stored building. Callbacks run on the main thread, and the subscription is
     * tracked so onDestroy can cancel it.
     */
    private void loadBuildingInternal(final long buildingId, @NonNull final Callback<Building> callback,
                                      final boolean amIMain) {
        final String url = constructUrl(buildingId);

        DownloadManager downloadManager = new DownloadManager(repository.getDownloadBase());

        DisposableMaybeObserver<String> disposable = downloadManager
                .downloadBuilding(buildingId, url, cache, jwtAuthInterceptor)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeWith(new DisposableMaybeObserver<String>() {
                    @Override
                    public void onSuccess(String key) {
                        // The current building is torn down before the new bundle is added and
                        // parsed, so the map never shows the old building with the new bundle's
                        // data.
                        clearCurrentBuildingData();
                        BuildingBundleManager bundleManager = new BuildingBundleManager(context, rootDir);

                        File source = repository.getBundle(buildingId);
                        // An empty result from addBundle is treated as a rejected key, and the
                        // building is not loaded.
                        if(bundleManager.addBundle(String.valueOf(buildingId), source, key).isEmpty()) {
                            PwLog.e(TAG, "Decryption key was invalid");
                            callback.onFailure(new Exception("Decryption key was invalid"));
                        }
                        else {
                            onBuilding(buildingId, callback, amIMain);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        loadCachedBuilding(buildingId, callback, amIMain);
                    }

                    @Override
                    public void onComplete() {
                        loadCachedBuilding(buildingId, callback, amIMain);
                    }
                });

        disposablesManager.add(disposable);

    }

    public void addBuilding(Building building, final Callback<Building> callback) {
        addBuilding(building.getId(), callback);
    }

    /**
     * The cached blue dot is dropped and location updates, along with the debug receiver, are
     * stopped before reloading. The caller has to re-enable location afterwards.
     */
    public void reloadBuilding(long buildingId, final Callback<Building> callback) {
        if (locationManager != null) {
            locationManager.removeCachedBluedot();
        }
        setMyLocationEnabled(false);
        addBuilding(buildingId, callback);
    }

    /**
     * Used for development purposes, this logs whether the caller is running on the
     * main thread or on a background thread
     *
     * @param tag label prepended to the log message
     */
    private void logThread(String tag) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            PwLog.v(TAG, tag + " -- Running on Main Thread");
        } else {
            PwLog.v(TAG, tag + " --  NOT Running on Main Thread; Thread name : "
                    + Thread.currentThread().getName() + " id : " + Thread.currentThread().getId());
        }
    }

    /**
     * Parses whatever bundle is already stored under rootDir. If there is none, the failure
     * arrives through onBuilding's error path.
     */
    private void loadCachedBuilding(long buildingId, Callback<Building> callback, boolean amIMain) {
            onBuilding(buildingId, callback, amIMain);
    }

    /**
     * The external cache is checked only when the internal "tile" directory is missing and storage
     * permission is granted.
     */
    private void deleteTileCache() {
        final File dir = new File(context.getCacheDir(), "tile");
        if (dir.exists()) {
            FileUtils.deleteRecursive(dir);
        } else if (ContextCompat.checkSelfPermission(context, android.Manifest.
                permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File pwfFile = new File(context.getExternalCacheDir(), "tile");
            if (pwfFile.exists()) {
                FileUtils.deleteRecursive(pwfFile);
            }
        }
    }

    /**
     * The bundle is parsed on an io thread and the results are delivered on the main thread. This
     * fails early only when a map is set and context is null.
     */
    private void onBuilding(long buildingId, final Callback<Building> callback, final boolean amIMain) {
        PwLog.d(TAG, "/// --> Starting to initialized the building");
        PwLog.d(TAG, "Creating building object from building bundle");
        if (map != null && context == null) {
            callback.onFailure(new IllegalArgumentException("Map context was null"));
            return;
        }

        BuildingBundleManager bundleManager = new BuildingBundleManager(context, rootDir);
        Disposable disposable = bundleManager.loadBuildingGeneric(String.valueOf(buildingId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeWith(new DisposableSingleObserver<BuildingOptions>() {
                    @Override
                    public void onSuccess(BuildingOptions buildingOptions) {
                        if (buildingOptions == null) {
                            callback.onFailure(new IllegalArgumentException("Building returned was null"));
                            return;
                        }
                        saveBundleData(context, bundleManager, buildingOptions);
                        // The list is cleared and refilled in place, so it holds only the most
                        // recently loaded building's POI types, and holders of getAllPoiTypes see
                        // the change.
                        allPoiTypes.clear();
                        allPoiTypes.addAll(bundleManager.getAllPoiTypes());
                        navigationModule.setBuildingData(bundleManager.getPointsList(),
                                bundleManager.getAllPoints(), bundleManager.getAllSegments());
                        // Paths are handed to the router only when the bundle loaded them.
                        // Otherwise the router keeps whatever paths it already had.
                        if (bundleManager.pathsLoaded()) {
                            navigationModule.setPaths(bundleManager.getPaths());
                        }
                        if (bundleManager.accessiblePathsLoaded()) {
                            navigationModule.setAccessiblePaths(bundleManager.getAccessiblePaths());
                        }



                    Analytics.sendBuildingLoaded(context,buildingId, buildingOptions.getName(),
                                buildingOptions.getVenueGuid());
                        // Posted so the Building is created in a later main-thread message, after
                        // this observer returns.
                        handler.post(() -> onBuildingOptions(buildingOptions, callback, amIMain));

                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onFailure(new IllegalArgumentException("Load building failure, Error = " + e.getMessage()));

                    }
                });
        disposablesManager.add(disposable);


    }

    /**
     * Persisting runs on a plain thread that is neither awaited nor tracked by the disposables
     * manager, so the building callback can fire before the data is stored. The order is building,
     * POI types, floors, POIs and metadata, network points, then segments. Timings are logged in
     * seconds, so 2500 ms shows as 2.5.
     */
    private void saveBundleData(Context context, BuildingBundleManager bundleManager, BuildingOptions buildingOptions) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                logThread("saveBundleData");
                PwLog.d(TAG, "Saving bundle data for building id : " + buildingOptions.getId() +
                        " ; Name = " + buildingOptions.getName());
                long time = System.currentTimeMillis();
                saveBuilding(context, buildingOptions);
                long inner;
                inner = System.currentTimeMillis();
                saveAllPoiTypes(context, bundleManager.getAllPoiTypes());
                PwLog.i(TAG, "took " + ((System.currentTimeMillis() - inner) / 1000f) + " secs to save all POI types");

                inner = System.currentTimeMillis();
                saveWholeBuilding(context, buildingOptions);
                PwLog.i(TAG, "took " + ((System.currentTimeMillis() - inner) / 1000f) + " secs to save all floors and POIs");


                inner = System.currentTimeMillis();
               saveAllNetworkPoints(context, bundleManager.getAllPoints());
                PwLog.i(TAG, "took " + ((System.currentTimeMillis() - inner) / 1000f) + " secs to save all network points");


                inner = System.currentTimeMillis();
                saveAllNetworkSegments(context, bundleManager.getAllSegments());
                PwLog.i(TAG, "took " + ((System.currentTimeMillis() - inner) / 1000f) + " secs to save all network segments");

                PwLog.d(TAG, "Saving all bundle data for building id : " + buildingOptions.getId() +
                        " took " + (System.currentTimeMillis() - time) + "ms");
            }
        };
        new Thread(runnable).start();

    }

    private void saveBuilding(Context context, BuildingOptions buildingOptions) {
       context.getContentResolver().insert(MappingProvider.Companion.getCONTENT_URI_BUILDINGS(), BuildingContract.INSTANCE.toContentValues(buildingOptions));
    }

    /**
     * The authority is built from the app package name and must match the provider's declaration.
     * The three batches are applied in order: floors, then POIs, then metadata. They share one try
     * block, so a failure in an earlier batch skips the later ones, and the error is only logged.
     */
    private void saveWholeBuilding(Context context, BuildingOptions buildingOptions) {
        ArrayList<ContentProviderOperation> floorOps = new ArrayList<>();
        ArrayList<ContentProviderOperation> poiOps = new ArrayList<>();
        ArrayList<ContentProviderOperation> metadataOps = new ArrayList<>();
        Context appContext = context.getApplicationContext();
        String auth = appContext.getPackageName() + ".Dorvofen.MappingProvider";

        for (FloorOptions floorOptions : buildingOptions.getFloors()) {
            floorOps.add(ContentProviderOperation.newInsert(MappingProvider.Companion.getCONTENT_URI_FLOORS()).
                    withValues(FloorContract.INSTANCE.toContentValues(floorOptions)).build());

            for (PointOptions pointOptions : floorOptions.getPoiOptions()) {
                poiOps.add(ContentProviderOperation.newInsert(MappingProvider.Companion.getCONTENT_URI_POIS()).withValues(PoiContract.INSTANCE.toContentValues(pointOptions)).build());

                //Delete any existing metadata associated with the POI before adding the metadata
                // of the new POI of same id
                context.getContentResolver().delete(ContentUris.withAppendedId(MappingProvider.Companion.getCONTENT_URI_METADATA(), pointOptions.getId()), null,
                        null);

                List<ContentValues> metadataContentValues = MetaDataContract.INSTANCE.toContentValues(pointOptions);
                for (ContentValues contentValues : metadataContentValues) {
                    metadataOps.add(ContentProviderOperation.newInsert(MappingProvider.Companion.getCONTENT_URI_METADATA()).withValues(contentValues).build());
                }
            }

        }

        try {
            context.getContentResolver().applyBatch(auth, floorOps);
            context.getContentResolver().applyBatch(auth, poiOps);
            context.getContentResolver().applyBatch(auth, metadataOps);
        } catch (RemoteException e) {
            PwLog.e(TAG, "applyBatch error", e);
        } catch (OperationApplicationException oae) {
            PwLog.e(TAG, "applyBatch OperationApplicationException", oae);

        }
    }

    private void saveAllPoiTypes(Context context, List<PoiType> allPoiTypes) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        PwLog.i(TAG, "took There are " + allPoiTypes.size() + " POI types");

        Context appContext = context.getApplicationContext();
        String auth = appContext.getPackageName() + ".Dorvofen.MappingProvider";

        for (PoiType poiType : allPoiTypes) {
            ops.add(ContentProviderOperation.newInsert(MappingProvider.Companion.getCONTENT_URI_POI_TYPES()).withValues(PoiTypeContract.INSTANCE.toContentValues(poiType)).build());
        }

        try {
            context.getContentResolver().applyBatch(auth, ops);
        } catch (RemoteException e) {
            PwLog.e(TAG, "applyBatch error", e);
        } catch (OperationApplicationException oae) {
            PwLog.e(TAG, "applyBatch OperationApplicationException", oae);
        }
    }

    private void saveAllNetworkSegments(Context context, List<NetworkSegment> allNetworkSegments) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        PwLog.i(TAG, "took There are " + allNetworkSegments.size() + " network segments");

        Context appContext = context.getApplicationContext();
        String auth = appContext.getPackageName() + ".Dorvofen.MappingProvider";
        for (NetworkSegment segment : allNetworkSegments) {
            // Null segments are skipped, so the batch may hold fewer entries than the list.
            if (segment != null) {
                ops.add(ContentProviderOperation.newInsert(MappingProvider.Companion.getCONTENT_URI_SEGMENTS()).withValues(SegmentContract.INSTANCE.toContentValues(segment)).build());
            }
        }

        try {
            context.getContentResolver().applyBatch(auth, ops);
        } catch (RemoteException e) {
            PwLog.e(TAG, "applyBatch error", e);
        } catch (OperationApplicationException oae) {
            PwLog.e(TAG, "applyBatch OperationApplicationException", oae);
        }
    }

    private void saveAllNetworkPoints(Context context, LongSparseArray<NetworkPoint> allPoints) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        PwLog.i(TAG, "took There are " + allPoints.size() + " network points");

        Context appContext = context.getApplicationContext();
        String auth = appContext.getPackageName() + ".Dorvofen.MappingProvider";
        for (int x = 0; x < allPoints.size(); x++) {
            long key = allPoints.keyAt(x);
            // Each network point is converted to PointOptions before its content values are built.
            ops.add(ContentProviderOperation.newInsert(MappingProvider.Companion.getCONTENT_URI_POINTS()).withValues(PointContract.INSTANCE.toContentValues(NetworkTranslator.toPointOptions(allPoints.get(key)))).build());
        }

        try {
            context.getContentResolver().applyBatch(auth, ops);
        } catch (RemoteException re) {
            PwLog.e(TAG, "applyBatch error", re);
        } catch (OperationApplicationException oae) {
            PwLog.e(TAG, "applyBatch OperationApplicationException", oae);
        }
    }


    /**
     * The options are recorded before the Building is created, so setDorvofenMap can replay them
     * even if creation throws here. With no map, or when amIMain is true, the Building only goes
     * into LoadedBuildingCache and currentBuilding is untouched. Otherwise it is added to the map,
     * becomes current and is also cached. The callback is null when this is called from
     * setDorvofenMap.
     */
    private void onBuildingOptions(BuildingOptions buildingOptions, Callback<Building> callback, boolean amIMain) {
        logThread("onBuildingOptions");
        buildingOptionsById.put(buildingOptions.getId(), buildingOptions);
        LoadedBuildingCache cache = LoadedBuildingCache.getCache();
        try {
            Building building;
            if (map == null || amIMain) {
                building = cache.addBuilding(context, buildingOptions);
            } else {
                building = map.addBuilding(buildingOptions);
                currentBuilding = building;
                cache.addBuilding(building);
            }

            buildingsById.put(building.getId(), building);
            if (callback != null) {
                callback.onSuccess(building);
            }
        } catch (PwException e) {
            if (callback != null) {
                callback.onFailure(e);
            }
            PwLog.e(TAG, e.getMessage());
        }

    }

    /**
     * Ignored while there is no location manager, and the flag reads false until one exists.
     */
    public void enableManagedCompass(boolean enabled) {
        if(locationManager != null) {
            managedCompassEnabled = enabled;
        }
    }

    public boolean isManagedCompassEnabled() {
        return locationManager != null && managedCompassEnabled;
    }

    /**
     * Returns MODE_NORMAL while there is no location manager.
     */
    public int getMyLocationMode() {
        int ret = MODE_NORMAL;
        if (locationManager != null) {
            ret = locationManager.getMyLocationMode();
        }
        return ret;
    }

    public void setMyLocationMode(int mode) {
        if (locationManager != null) {
            locationManager.setMyLocationMode(mode);
        }
    }

    /**
     *
     * @param listener Listens for changes in floors.
     * @deprecated use {@link DorvofenMapManager#addFloorChangedListener(Building.OnFloorChangedListener)} instead
     */
    @Deprecated
    public void setFloorChangedListener(@Nullable Building.OnFloorChangedListener listener) {
        addFloorChangedListener(listener);
    }
    /**
     * Allows to register a floor changed callback for when the current floor changes.
     * @param listener Listens for changes in floors.
     */
    public void addFloorChangedListener(@NonNull Building.OnFloorChangedListener listener) {
        // Null is ignored. Without a location manager the listener is buffered.
        if (listener == null) return;
        if (locationManager != null) {
            locationManager.addFloorChangedListener(listener);
        } else {
            floorChangeListeners.add(listener);
        }
    }

    /**
     * Without a location manager, only the buffered copy is removed.
     */
    public void removeFloorChangedListener(@NonNull Building.OnFloorChangedListener listener) {
        if (locationManager != null) {
            locationManager.removeFloorChangedListener(listener);
        }
        floorChangeListeners.remove(listener);
    }
    public void addLocationUpdateListener(@NonNull LocationManager.LocationListener listener) {
        if (listener == null) return;
        if (locationManager != null) {
            locationManager.addOnLocationUpdateListener(listener);
        } else {
            locationListeners.add(listener);
        }
    }

    public void removeLocationUpdateListener(@NonNull LocationManager.LocationListener listener) {
        if (locationManager != null) {
            locationManager.removeOnLocationUpdateListener(listener);
        } else {
            locationListeners.remove(listener);
        }
    }

    /**
     * Retrieve a {@link PointOptions} by the {@link PointOptions} id to display on the map.
     *
     * @param pointId    the PointOptions id
     * @return the PointOptions if the id is valid.  Otherwise null.
     */
    @Nullable
    public PointOptions getPoint(long pointId) {
        // The map must be set. The first POI with a matching id, in map building order, is
        // returned.
        for (Building building : map.getBuildings()) {
            for (FloorOptions floorOption : building.getFloorOptions()) {
                for (PointOptions point : floorOption.getPoiOptions()) {
                    if (pointId == point.getId())
                        return point;
                }
            }
        }
        return null;
    }

    /**
     * Retrieve a {@link PointOptions} by the {@link PointOptions} name to display on the map.
     *
     * @param name    the PointOptions name
     * @return the PointOptions if the name is valid   Otherwise null.
     */
    public PointOptions getPointByTitle(String name) {
        for (Building building : map.getBuildings()) {
            for (FloorOptions floorOption : building.getFloorOptions()) {

                for (PointOptions point : floorOption.getPoiOptions()) {
                    // The match ignores case and the first hit wins. name must not be null.
                    if (name.equalsIgnoreCase(point.getName())) {
                        return point;
                    }
                }
            }
        }
        return null;

    }

    public List<PoiType> getAllPoiTypes() {
        return allPoiTypes;
    }

    public List<NetworkBuilding> getBuildings() {
        return buildings;
    }

    public Building getCurrentBuilding() {
        return currentBuilding;
    }

    /**
     * Sets the building on the map when there are multiple buildings on a map
     *@param buildingId
     * the buildingId of the building which needs to be set
     */
    public void setCurrentBuilding(long buildingId) {
       // An id not tracked on the current map leaves currentBuilding null.
       this.currentBuilding = buildingsById.get(buildingId);
    }

    /**
     * Does nothing.
     * @param networkBuilding unused
     */
    public void setCurrentBuilding(NetworkBuilding networkBuilding) {

    }

    public Location getCurrentLocation() {
        // Null unless location tracking is running.
        if (isMyLocationEnabled() && locationManager != null) {
            return locationManager.getMyLocation();
        } else {
            return null;
        }
    }

    /**
     * @return true if the blue dot is currently being rendered on the Google Map.
     */
    public boolean isBluedotVisibleOnMap() {
        return locationManager != null && locationManager.isBluedotVisibleOnMap();
    }

    /**
     *
     * @return true if the blue dot is currently being rendered on the FloorView.
     */
    public boolean isBluedotVisibleOnFloor() {
        return locationManager != null && locationManager.isBluedotVisibleOnFloor();
    }

    /**
     * Sets the tolerance level used within setting 'by my location' points
     * @param toleranceLevel describes {@link Tolerance}
     */
    public void setToleranceLevel(Tolerance toleranceLevel) {
        currentToleranceLevel = toleranceLevel;
    }

    public Router findRoutes(long fromPointUid, long toPointUid, boolean accessible) {
        // These overloads pass null, so no network points are excluded.
        return navigationModule.findRoutes(fromPointUid, toPointUid, accessible, null);
    }

    public Router findRoutes(LatLng fromLatLng, long toPointUid, long floorUid, boolean accessible) {
        return navigationModule.findRoutes(fromLatLng, toPointUid, floorUid, accessible, null);
    }

    public Router findRoutes(long fromPointUid, LatLng toLatLng, long floorUid, boolean accessible) {
        return navigationModule.findRoutes(fromPointUid, toLatLng, floorUid, accessible, null);
    }

    /**
     * Computes routes between two geographical coordinates on the same floor.
     *
     * @param from geographical location on map to start routes.
     * @param to geographical location on map to end routes.
     * @param floorUid unique id of Floor object for where to find routes between.
     * @param accessible if true, only accessible paths are used.
     * @return {@link Router} object associated with started route calculation.
     */
    @Deprecated
    public Router findRoutes(@NonNull LatLng from, @NonNull LatLng to, long floorUid, boolean accessible) {
        return navigationModule.findRoutes(from, to, floorUid, accessible, null);
    }

    /**
     * Computes routes between two geographical coordinates. This method searches
     * for routes between floors.
     *
     * @param from geographical location on map to start routes.
     * @param to geographical location on map to end routes.
     * @param fromFloorUid unique id of Floor object for where to start finding routes.
     * @param toFloorUid unique id of Floor object for where to end finding routes.
     * @param accessible if true, only ADA paths are used.
     * @return {@link Router} object associated with started route calculation.
     */
    public Router findRoutes(@NonNull LatLng from, @NonNull LatLng to, long fromFloorUid, long toFloorUid, boolean accessible) {
        return navigationModule.findRoutes(from, to,fromFloorUid, toFloorUid, accessible, null);
    }

    public Router findRoutes(long fromPointUid, long toPointUid, boolean accessible, LongSparseArray<NetworkPoint> disabledNetworkPoints) {
        return navigationModule.findRoutes(fromPointUid, toPointUid, accessible, disabledNetworkPoints);
    }

    public Router findRoutes(LatLng fromLatLng, long toPointUid, long floorUid, boolean accessible, LongSparseArray<NetworkPoint> disabledNetworkPoints) {
        return navigationModule.findRoutes(fromLatLng, toPointUid, floorUid, accessible, disabledNetworkPoints);
    }

    public Router findRoutes(long fromPointUid, LatLng toLatLng, long floorUid, boolean accessible, LongSparseArray<NetworkPoint> disabledNetworkPoints) {
        return navigationModule.findRoutes(fromPointUid, toLatLng, floorUid, accessible, disabledNetworkPoints);
    }

    /**
     * Computes routes between two geographical coordinates on the same floor.
     *
     * @param from geographical location on map to start routes.
     * @param to geographical location on map to end routes.
     * @param floorUid unique id of Floor object for where to find routes between.
     * @param accessible if true, only accessible paths are used.
     * @param disabledNetworkPoints map of 'network points' that should be ignored by router,
     *                              may be null.
     * @return {@link Router} object associated with started route calculation.
     */
    @Deprecated
    public Router findRoutes(@NonNull LatLng from, @NonNull LatLng to, long floorUid, 
                             boolean accessible, LongSparseArray<NetworkPoint> disabledNetworkPoints) {
        return navigationModule.findRoutes(from, to, floorUid, accessible, disabledNetworkPoints);
    }
    
    public Router findRoutes(@NonNull LatLng from, @NonNull LatLng to, long fromFloorUid, long toFloorUid, 
                             boolean accessible, LongSparseArray<NetworkPoint> disabledNetworkPoints) {
        return navigationModule.findRoutes(from, to, fromFloorUid, toFloorUid, accessible, disabledNetworkPoints);
    }

    /**
     * Creates a {@link Navigator} that does not require a {@link DorvofenMap}.
     * @param routeOptions Options for configuring a Route.
     * @return the created {@link Navigator}.
     */
    public Navigator navigateWithoutMap(RouteOptions routeOptions) {
        // locationManager may still be null here.
        return new Navigator(context,routeOptions,locationManager,currentToleranceLevel);
    }

    public Navigator navigate(RouteOptions routeOptions) {
        if (map == null) {
            throw new IllegalStateException("DorvofenMap must be set before navigating.");
        }
        return new Navigator(map, routeOptions,locationManager,currentToleranceLevel);
    }

    public void setRouteConfig(RouteConfig config) {
        if (map != null) {
            map.setRouteConfig(config);
        }
    }

    public RouteConfig getRouteConfig() {
        return map != null ? map.getRouteConfig() : null;
    }

    /**
     * Starts sharing current user location.
     *
     * @param userId
     * @param deviceId
     */
    public void startSharingUserLocation(String userId, String deviceId) {
        if (locationManager == null) {
            PwLog.w(TAG, "locationManager not set");
            return;
        }
        locationManager.startSharingUserLocation(userId, deviceId);
    }

    /**
     * Stops sharing current user location.
     */
    public void stopSharingUserLocation() {
        if (locationManager == null) {
            PwLog.w(TAG, "locationManager not set");
            return;
        }
        locationManager.stopSharingUserLocation();
    }

    /**
     * Starts retrieving all shared locations based on map building id.
     *
     * @param mapId The map id of current map.
     */
    public void startRetrievingSharedLocations(long mapId, SharedLocationCallback callback) {
        if (locationManager == null) {
            PwLog.w(TAG, "locationManager not set");
            return;
        }
        locationManager.startRetrievingSharedLocations(mapId, callback);
    }

    /**
     * Starts retrieving all shared locations based on current map buildings map (automatically
     * uses all current map buildings).
     */
    public void startRetrievingSharedLocations(SharedLocationCallback callback) {
        if (locationManager == null) {
            PwLog.w(TAG, "locationManager not set");
            return;
        }
        locationManager.startRetrievingSharedLocations(callback);
    }

    /**
     * Stops retrieving all shared locations.
     */
    public void stopRetrievingSharedLocations() {
        if (locationManager == null) {
            PwLog.w(TAG, "locationManager not set");
            return;
        }
        locationManager.stopRetrievingSharedLocations();
    }

    /**
     * Updates the device name of current user.
     *
     * @param deviceName The name of your device.
     */
    public void updateDeviceName(String deviceName) {
        if (locationManager == null) {
            PwLog.w(TAG, "locationManager not set");
            return;
        }
        locationManager.updateDeviceName(deviceName);
    }

    /**
     * Updates the device type of current user.
     *
     * @param deviceType The type of your device.
     */
    public void updateDeviceType(String deviceType) {
        if (locationManager == null) {
            PwLog.w(TAG, "locationManager not set");
            return;
        }
        locationManager.updateDeviceType(deviceType);
    }


    /**
     * Used to turn on or off the bluedot functionality. This starts the location manager when
     * enabling and stops it when disabling.
     *
     * @param enabled should the provider be started or stopped.
     */
    public void setMyLocationEnabled(boolean enabled) {
        // Enabling queues an animator reset before starting location updates. The debug receiver
        // is registered or unregistered together with the location manager. Without a location
        // manager the call only logs a warning.
        if (locationManager == null) {
            PwLog.w(TAG, "Can't enable my location without locationManager");
        } else {
            if (enabled) {
                animatorPool.addResetTask();
                locationManager.start();
            } else {
                locationManager.stop();
            }
            startOrStopBroadcastReceiver(enabled);
        }

    }

    /**
     * Registers for the compass, raw compass and location debug actions. The registered flag
     * limits unregistering to a receiver that was registered here. Nothing happens when context is
     * null.
     */
    private void startOrStopBroadcastReceiver(boolean start) {

        if (context != null) {
            if (start) {
                if (debugInfoReceiver.isRegistered()) {
                    return;
                }
                PwLog.d(TAG, "Registering debug info receiver");
                IntentFilter filter = new IntentFilter();
                filter.addAction("pw_compass_debug_info_received");
                filter.addAction("pw_debug_location_info_received");
                filter.addAction("pw_raw_compass_debug_info_received");
                broadcastMgr.registerReceiver(debugInfoReceiver, filter);
                debugInfoReceiver.setRegistered(true);
            } else {
                if (debugInfoReceiver.isRegistered()) {
                    PwLog.d(TAG, "Unregistering debug info receiver");
                    broadcastMgr.unregisterReceiver(debugInfoReceiver);
                    debugInfoReceiver.setRegistered(false);
                } else {
                    PwLog.d(TAG, "Cannot unregister receiver because it was never registered");
                }
            }
        }
    }


    /**
     * Returns true if the {@link LocationManager} is currently running.
     */

    public boolean isMyLocationEnabled() {
        return locationManager != null && locationManager.isTrackingLocation();
    }

    /**
     * Sets the floor transition mode on the location manager.
     *
     * @param enabled if the pressure sensor should be enabled.
     */
    public void setFloorTransitionMode(boolean enabled) {
        if (locationManager == null) {
            PwLog.w(TAG, "Can't enable pressure sensor without locationManager");
        } else {
            locationManager.setFloorTransitionMode(enabled);
        }
    }


    /**
     * Sets the location provider for the map.
     * @param locationProvider Input engine that provides location information.
     * @param building which building the location is referencing
     */
    public void setLocationProvider(PwLocationProvider locationProvider, Building building) {
        // The provider is stored even when building is null, but then locationManager is cleared
        // and nothing else is set up. A previous manager is stopped before it is replaced. Only
        // floor listeners are kept after handover, so every new manager gets them again. Location
        // listeners are handed over once and then dropped from the buffer. Listeners added while a
        // manager existed went straight to that manager and are not carried over to a replacement.
        PwLog.d(TAG, "***** Setting location provider");
        this.locationProvider = locationProvider;

        if (building == null) {
            PwLog.e(TAG, "Building can not be null when initializing locationManager");
            if (locationManager != null) {
                locationManager.stop();
                startOrStopBroadcastReceiver(false);
            }
            locationManager = null;
            return;
        }
        if (locationManager != null) {
            PwLog.d(TAG, "Stopping existing location manager");
            //Stop the previous location manager, it will not be used again
            locationManager.stop();
        }
        // Enables blue-dot smoothing.
        final boolean followMe = true;
        // Built against the current map field, which may still be null here.
        locationManager = new LocationManager.Builder()
                .bluedotEnable(true)
                .bluedotSmooth(followMe)
                .build(locationProvider, jwtAuthInterceptor, map, building);

        //Attach any building to locationManager
        building.addOnFloorChangedListener(locationManager);
        for (Building.OnFloorChangedListener listener : floorChangeListeners) {
            locationManager.addFloorChangedListener(listener);
        }

        for (LocationManager.LocationListener locationListener: locationListeners) {
            locationManager.addOnLocationUpdateListener(locationListener);
        }
        this.locationListeners.clear();
    }

    /**
     * Retrieves the time of the first location update received by the location manager.
     * Also sends the acquisition time to analytics when a map, building and location are available.
     *
     * @return the first update time, or 0 if there is no location manager.
     */
    public long getBlueDotAcquisitionTime() {
        // Returns 0 without a location manager. Analytics are sent on every call while the map,
        // building and location are all present.
        if (locationManager == null) return 0;
        if (map != null && currentBuilding != null && getCurrentLocation() != null) {
            Analytics.sendBlueDotAcquisitionTime(map.getContext(), currentBuilding.getId(), currentBuilding.getName(), getCurrentLocation(),
                    locationManager.getFirstUpdateTime());
        }
        return locationManager.getFirstUpdateTime();
    }

    /**
     * Returns the number of seconds used to control the freshness of cache data.
     *
     * @return the number of seconds used for cache freshness.
     */
    public int getCacheFallbackTimeout() {
        return downloader.getCacheFallbackTimeout();
    }

    /**
     * Sets the number of seconds used to control the freshness of cache data.
     *
     * @param seconds the number of seconds used for cache freshness.
     * @see DorvofenMapManager#getCacheFallbackTimeout()
     */
    public void setCacheFallbackTimeout(int seconds) {
        downloader.setCacheFallbackTimeout(seconds);
    }

    /**
     * Determines if the debug dots for the location engine will be displayed on the map.
     * @param showDebugDots - Display the debug dots on the map if set to true
     */
    public void showDebugDots(boolean showDebugDots) {
        // Stored so a DebugDotManager created later starts with this setting.
        this.showDebugDots = showDebugDots;
        if (debugDotManager != null) {
            debugDotManager.showDebugDots(showDebugDots);
        } else {
            //store this for when the debugDot manager initializes
            this.showDebugDots = showDebugDots;
        }
    }

    @Override
    public void onDebugInfoReceived(LocationDebugInfo debugDot) {
        // Dots are dropped while disabled or before a map has been set.
        if (this.showDebugDots && debugDotManager != null && debugDot != null) {
            debugDotManager.addDebugDot(debugDot);
        }
    }

    @Override
    public void onDebugInfoListReceived(List<LocationDebugInfo> list, String receivedAction) {
        if (this.showDebugDots &&  debugDotManager != null && list != null) {
            debugDotManager.addDebugDots(list,receivedAction);
        }
    }

    /**
     * What to do when the compass changes.
     * @param intent sends the information about where the bearing of the compass should point.
     */
    @Override
    public void onCompassInfoReceived(CompassDebugInfo intent){
        // Managed headings drive the camera bearing only in follow-me mode with the managed
        // compass on. Raw headings are used only when it is off, so exactly one stream rotates the
        // camera. The map must be set when this runs.
        if (getMyLocationMode() == MODE_FOLLOW_ME && managedCompassEnabled) {
            float newBearing = (float)intent.getCompassHeading();
            float zoom = map.getGoogleMap().getCameraPosition().zoom;
            final CameraPosition cameraPosition = CameraPosition
                    .builder( map.getGoogleMap().getCameraPosition())
                    .zoom(zoom).bearing(newBearing).build();
            // Tagged separately from raw-compass tasks in the animator pool.
            animatorPool.addTask("managed", map.getGoogleMap(), cameraPosition);
        }
    }

    @Override
    public void onRawCompassInfoReceived(CompassDebugInfo intent) {
        if (getMyLocationMode() == MODE_FOLLOW_ME && !managedCompassEnabled) {
            float newBearing = (float) intent.getCompassHeading();
            float zoom = map.getGoogleMap().getCameraPosition().zoom;
            final CameraPosition cameraPosition = CameraPosition
                    .builder(map.getGoogleMap().getCameraPosition())
                    .zoom(zoom).bearing(newBearing).build();
            animatorPool.addTask("raw", map.getGoogleMap(), cameraPosition);
        }
    }

}
