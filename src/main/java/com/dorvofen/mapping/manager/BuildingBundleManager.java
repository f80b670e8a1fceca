/*
 * Loads one stored building bundle from JSON files under the bundle base directory, in the
 * building-id subfolder, and turns it into BuildingOptions. Each load reads the building file
 * first, then POI types, points, POIs, segments and path matrices, into the instance's shared
 * lists. Every floor's SVG is then resolved from the bundle folder, then from the app's raw
 * resources, then from the network, and downloads are written back to the bundle folder. There are
 * three paths for this: a serial loop, a thread pool joined by a CountDownLatch, and an Rx Single
 * that hands downloads to DownloadManager. POIs are grouped onto their floors before the network
 * model is translated.
 */
package com.dorvofen.mapping.manager;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.bundles.BundleManager;
import com.dorvofen.mapping.manager.internal.util.DisposablesManager;
import com.dorvofen.mapping.model.BuildingOptions;
import com.dorvofen.mapping.model.PoiType;
import com.dorvofen.mapping.model.PoiTypeOptions;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the most recently loaded building's data in its fields. Each load clears and refills them,
 * so one instance holds one building's data at a time.
 */
class BuildingBundleManager extends BundleManager<BuildingBundle> {
    static final String TAG = BuildingBundleManager.class.getSimpleName();

    private static final String BUILDING_FILE = "building.json";
    private static final String PATHS_FILE = "paths.json";
    private static final String POINTS_FILE = "points.json";
    private static final String POIS_FILE = "pois.json";
    private static final String SEGMENTS_FILE = "segments.json";
    private static final String POITYPES_FILE = "poiTypes.json";

    /**
     * This is the total number of download attempts per SVG in resolveSvg, counting the first one.
     * The serial path makes only a single attempt.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * These collections are cleared and refilled in place on every load. The getters hand out
     * these same live objects, so a later load changes what earlier callers hold.
     */
    private final List<PoiType> allPoiTypes = new ArrayList<>();
    private final LongSparseArray<NetworkPoint> allPoints = new LongSparseArray<>();
    private final List<NetworkPoint> allPois = new ArrayList<>();
    private final List<NetworkSegment> allSegments = new ArrayList<>();
    /**
     * Used only to look up raw SVG resources and to start SVG downloads in loadBuildingGeneric.
     * When it is null, the raw-resource fallback is skipped.
     */
    private Context context;

    public BuildingBundleManager(Context context, final String baseDir) {
        super(baseDir);
        this.context = context;
    }

    public LongSparseArray<NetworkPoint> getAllPoints() {
        return allPoints;
    }

    /**
     * Unlike the other getters, this field gets a new list on every loadPoints call, so lists
     * returned earlier keep their old contents. It is null before the first load.
     */
    public List<NetworkPoint> getPointsList() {
        return pointsList;
    }

    public List<NetworkSegment> getAllSegments() {
        return allSegments;
    }

    public List<PoiType> getAllPoiTypes() {
        return allPoiTypes;
    }

    /**
     * Calls add with an empty extra and clearFirst set to true. Any exception is logged and turned
     * into an empty string, so callers must treat "" as failure.
     */
    public String addBundle(String name, File file) {
        try {
            return BuildingBundleManager.this.add(name, file, "", true);
        } catch (Exception e) {
            PwLog.e(TAG, "addBundle failed: ", e);
        }

        return "";
    }

    /**
     * This is the same as the two-argument form, except that the caller's extra string is passed
     * through to add.
     */
    public String addBundle(String name, File file, String extra) {
        try {
            return BuildingBundleManager.this.add(name, file, extra, true);
        } catch (Exception e) {
            PwLog.e(TAG, "addBundle failed: ", e);
        }

        return "";
    }

    /**
     * Uses the base class's five-argument add with a trailing false instead of the four-argument
     * form. Failures are logged and return "", the same as addBundle.
     */
    String addBundleWithoutValidation(String name, File file) {
        try {
            return BuildingBundleManager.this.add(name, file, "", true, false);
        } catch (Exception e) {
            PwLog.e(TAG, "addBundleWithoutValidation failed: ", e);
        }

        return "";
    }

    @Override
    protected void cleanup(File tempDir) {
        super.cleanup(tempDir);
    }

    @Override
    protected String add(String name, File file, String extra, boolean clearFirst) throws Exception {
        return super.add(name, file, extra, clearFirst);
    }

    @Override
    protected void saveBundle(String buildingId) {
        // TODO does this need to be implemented?
    }

    @Override
    public BuildingBundle getBundle(String id) {
        // TODO does this need to be implemented?
        return null;
    }

    @Override
    protected BuildingBundle getBundle(String id, String extra) {
        // TODO does this need to be implemented?
        return null;
    }

    @Override
    public void deleteBundle(String id) {
        // TODO does this need to be implemented?
    }

    @Override
    public Collection<BuildingBundle> getBundles() {
        // TODO does this need to be implemented?
        return null;
    }

    /**
     * Chooses the serial path on API 26 and above and the thread-pool path below it. Both return
     * null when the building JSON parses to null, and both throw IOException when a required
     * bundle file is missing.
     */
    BuildingOptions loadBuilding(final String buildingId) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            return loadBuildingSerial(buildingId);

        }
        return loadBuildingParallel(buildingId);
    }

    /**
     * Performs the same loading steps as the blocking loaders, but inside a Single, and the SVGs
     * come from DownloadManager instead of resolveSvg. Each step runs on whatever thread
     * subscribes. Any exception, including a failed SVG download, reaches the catch and is emitted
     * as onError.
     */
    Single<BuildingOptions> loadBuildingGeneric(final String buildingId)   {
        return Single.create((SingleEmitter<BuildingOptions> emitter) -> {
            try {
                // getBuilding throws when building.json is missing. A null result only happens
                // when the file parses to a JSON null.
                NetworkBuilding networkBuilding = getBuilding(buildingId);
                if (networkBuilding != null) {
                    loadPoiTypes(buildingId);
                    // Points must be loaded before segments, because addSegment looks up each
                    // segment's endpoints in allPoints.
                    loadPoints(buildingId);
                    loadPois(buildingId);
                    loadSegments(buildingId);
                    loadPaths(buildingId);

                    // Maps each POI type by its id for BuildingOptions. If two types share an id,
                    // the later one wins.
                    final Map<Long, PoiType> poiTypeMap = new HashMap<>();
                    for (PoiType poiType : allPoiTypes) {
                        poiTypeMap.put(poiType.getId(), poiType);
                    }

                    DownloadManager dm = new DownloadManager(getBaseDir().getAbsolutePath());
                    // A null result is handled by the else branch below as meaning every SVG is
                    // already cached, so nothing is downloaded.
                    Completable svgDownload = dm.downloadSvgs(context, networkBuilding);
                    PwLog.d(TAG,"Download manager Starting downloads .. ");

                    if (null != svgDownload) {
                        // Shared by the observer below and blockingAwait, so each SVG is fetched
                        // once.
                        svgDownload = svgDownload.cache();
                        // This subscription runs on the io scheduler and only logs the outcome on
                        // the main thread. The result itself comes from the blocking wait below.
                        DisposableCompletableObserver cmp =
                            svgDownload
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribeWith(new DisposableCompletableObserver() {
                            @Override
                            public void onComplete() {
                                PwLog.d(TAG, "Download manager complete ");
                            }

                            @Override
                            public void onError(Throwable e) {
                                PwLog.d(TAG,"Download manager error:  " + e.getMessage());
                            }
                        });

                        // Blocks the subscribing thread until every SVG download ends. A download
                        // error is rethrown here and then emitted as onError by the catch.
                        svgDownload.blockingAwait();
                        // The observer is registered with the shared DisposablesManager only after
                        // the wait returns, so it is never registered when the download fails.
                        DisposablesManager.getManager().add(cmp);
                    }
                    else
                    {
                        PwLog.d(TAG,"Download manager : files already cached ... ");
                    }

                    // Groups active POIs by floorId. For example, POIs a and b on floor 5 and c on
                    // floor 7 give {5: [a, b], 7: [c]}.
                    final Map<Long, List<NetworkPoint>> poisNetworkMap = new HashMap<>();
                    for (NetworkPoint point : allPois) {
                        if(poisNetworkMap.containsKey(point.floorId)){
                            List<NetworkPoint> pois = poisNetworkMap.get(point.floorId);
                            pois.add(point);
                            poisNetworkMap.put(point.floorId, pois);
                        }else{
                            List<NetworkPoint> pois = new ArrayList<>();
                            pois.add(point);
                            poisNetworkMap.put(point.floorId, pois);
                        }
                    }
                    // Floors with no POIs in the map keep whatever pois list they were parsed
                    // with.
                    for (NetworkFloor floor: networkBuilding.floors) {
                        if(null != poisNetworkMap.get(floor.id)) {
                            floor.pois = poisNetworkMap.get(floor.id);
                        }
                    }
                    // Translation has to come after the POIs are attached, because it reads each
                    // floor's pois.
                    BuildingOptions buildingOptions = NetworkTranslator.toBuildingOptions(networkBuilding);
                    buildingOptions.types(poiTypeMap);
                    emitter.onSuccess(buildingOptions);

                } else {
                    emitter.onError(
                            new IllegalArgumentException("No building data stored for building: " + buildingId)
                    );
                }
            } catch (Exception e) {
                // This fixed message is logged for every exception that reaches here, whatever its
                // cause.
                PwLog.d(TAG,"Network building from file is null");
                emitter.onError(e);
            }
        });
    }
    /**
     * Resolves each floor's SVG one at a time on the calling thread, then groups POIs and
     * translates the building. The timing log covers the SVG and POI work only.
     */
    private BuildingOptions loadBuildingSerial(final String buildingId) throws IOException {
        NetworkBuilding networkBuilding = getBuilding(buildingId);
        if (networkBuilding != null) {
            loadPoiTypes(buildingId);
            loadPoints(buildingId);
            loadPois(buildingId);
            loadSegments(buildingId);
            loadPaths(buildingId);

            final Map<Long, PoiType> poiTypeMap = new HashMap<>();
            for (PoiType poiType : allPoiTypes) {
                poiTypeMap.put(poiType.getId(), poiType);
            }

            PwLog.d(TAG, " /// --> Starting to resolve SVGs (sequentially)");
            long startTime = System.currentTimeMillis();

            // The loop indexes the live floor list because floors that have no resources are
            // removed from it while it is being walked.
            for (int i = 0; i < networkBuilding.floors.size(); i++) {
                NetworkFloor floor = networkBuilding.floors.get(i);

                if (floor.resources == null || floor.resources.isEmpty()) {
                    PwLog.e(TAG, "Floor " + floor.name + "[" + floor.id + "] has no resources.");
                    networkBuilding.floors.remove(floor);
                    // After remove, the next floor shifts down into index i. Stepping back means
                    // it gets checked next instead of being skipped. For example, if index 1 is
                    // removed, the old index 2 is examined as index 1.
                    i--;
                    continue;
                }

                // Only the first resource of each floor is resolved. Any other resources are left
                // as parsed.
                NetworkFloorResource currentResource = floor.resources.get(0);

                // Load the SVG from raw data or from network
                String resolvedSvg = null;
                // Takes the text after the last slash, so ".../maps/floor1.svg" gives
                // "floor1.svg". A URL with no slash is used whole, because -1 plus 1 is 0.
                String svgFileName = currentResource.svgUrl.substring(currentResource.svgUrl.lastIndexOf('/') + 1);

                // Determine path in bundles directory
                String filePathName = getBaseDir() + File.separator
                        + buildingId + File.separator;

                // Check for pre-existing SVG file
                resolvedSvg = stringFromFile(buildingId, svgFileName);

                // if not found, check the app's raw resources
                if (resolvedSvg == null) {
                    PwLog.d(TAG, "Checking SVG cache directory for floor " + currentResource.floorId);
                    // The raw resource is copied into the bundle folder, so later loads find it in
                    // the first lookup.
                    InputStream in = getSvgFromResources(svgFileName);
                    if (in != null) {
                        PwLog.d(TAG, "SVG found locally - copying file to bundles directory - floor " + currentResource.floorId + " file - " + svgFileName);
                        File svgFile = new File(filePathName, svgFileName);
                        FileUtils.copyFile(in, svgFile);
                        // The SVG is read back from the copied file rather than from the stream,
                        // so the stored copy is what gets used.
                        resolvedSvg = stringFromFile(buildingId, svgFileName);
                        if (resolvedSvg != null) {
                            PwLog.d(TAG, "SVG resolved from cache for floor " + currentResource.floorId);
                            currentResource.svgResolved = resolvedSvg;
                            // svgResolved is already set here, so skipping the assignment at the
                            // end of the loop is harmless.
                            continue;
                        }
                        else {
                            PwLog.d(TAG, "Error resolving SVG after cache directory copy for floor " + currentResource.floorId);
                        }
                    }

                    // download the file if not found
                    resolvedSvg = getNetworkResponse(currentResource.svgUrl);
                    if (resolvedSvg == null) {
                        PwLog.e(TAG, "Error retrieving floor resource SVG (" + currentResource.svgUrl + ") from network");
                        // On failure, svgResolved stays unset for this floor, and the floor is
                        // still kept.
                        continue;
                    }

                    // cache the file for future use
                    File svgFile = new File(getBaseDir() + File.separator + buildingId + File.separator + svgFileName);
                    try {
                        // A failed write is only logged. The downloaded SVG is still used from
                        // memory for this load.
                        FileUtils.writeToFile(resolvedSvg, svgFile);
                    } catch (IOException e) {
                        PwLog.e(TAG, "Error writing SVG to file: " + e.getLocalizedMessage());
                    }

                }

                currentResource.svgResolved = resolvedSvg;
            }

            // assign the floorpois.
            final Map<Long, List<NetworkPoint>> poisNetworkMap = new HashMap<>();

            for (NetworkPoint point : allPois) {
                if(poisNetworkMap.containsKey(point.floorId)){
                    List<NetworkPoint> pois = poisNetworkMap.get(point.floorId);
                    pois.add(point);
                    poisNetworkMap.put(point.floorId, pois);
                }else{
                    List<NetworkPoint> pois = new ArrayList<>();
                    pois.add(point);
                    poisNetworkMap.put(point.floorId, pois);
                }
            }

            for (NetworkFloor floor: networkBuilding.floors) {
                if(null != poisNetworkMap.get(floor.id)) {
                    floor.pois = poisNetworkMap.get(floor.id);
                }
            }

            long endTime = System.currentTimeMillis();
            double elapsedSeconds = (endTime - startTime) / 1000.0;
            PwLog.d(TAG, " /// <-- Finished loading SVGs -- Elapsed Time: " + elapsedSeconds  + " seconds");

            BuildingOptions buildingOptions = NetworkTranslator.toBuildingOptions(networkBuilding);
            buildingOptions.types(poiTypeMap);
            return buildingOptions;
        } else {
            return null;
        }
    }

    /**
     * Resolves floor SVGs in parallel on a thread pool. Meanwhile it groups POIs on the calling
     * thread, then waits on the latch before translating the building.
     */
    private BuildingOptions loadBuildingParallel(final String buildingId) throws IOException {
        NetworkBuilding networkBuilding = getBuilding(buildingId);
        if (networkBuilding != null) {
            loadPoiTypes(buildingId);
            loadPoints(buildingId);
            loadPois(buildingId);
            loadSegments(buildingId);
            loadPaths(buildingId);

            final Map<Long, PoiType> poiTypeMap = new HashMap<>();
            for (PoiType poiType : allPoiTypes) {
                poiTypeMap.put(poiType.getId(), poiType);
            }

            // parallelize the resolving of the SVGs
            PwLog.d(TAG, " /// --> Starting to resolve SVGs (in parallel)");
            long startTime = System.currentTimeMillis();
            // The latch starts at the floor count before any floor is removed, so every floor must
            // count down exactly once: removed floors count down here in the loop, and submitted
            // floors count down in resolveSvg on each of its return paths, or in the task when
            // resolveSvg throws. A path that skips countDown would leave the await below blocked.
            final CountDownLatch svgLatch = new CountDownLatch(networkBuilding.floors.size());
            // A cached pool creates threads as needed, so every floor's resolve can run at once.
            ExecutorService svgPool = Executors.newCachedThreadPool();

            for (int i = 0; i < networkBuilding.floors.size(); i++) {
                NetworkFloor floor = networkBuilding.floors.get(i);

                if (floor.resources == null || floor.resources.isEmpty()) {
                    PwLog.e(TAG, "Floor " + floor.name + "[" + floor.id + "] has no resources.");
                    networkBuilding.floors.remove(floor);
                    svgLatch.countDown();
                    i--;
                    continue;
                }

                // Declared final so the anonymous Runnable can capture it. Each task writes only
                // to its own floor's resource.
                final NetworkFloorResource currentResource = floor.resources.get(0);

                svgPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // resolveSvg counts the latch down itself. The catch here covers only
                            // a RuntimeException thrown before it does that.
                            resolveSvg(svgLatch, currentResource, buildingId);
                        } catch (RuntimeException e) {
                            PwLog.e(TAG, "Error resolving SVG for floor " + currentResource.floorId, e);
                            svgLatch.countDown();
                        }
                    }
                });
            }
            // shutdown stops new submissions but lets the queued resolves finish. The latch, not
            // the pool, is what the method waits on.
            svgPool.shutdown();

            // assign the floor pois.
            final LongSparseArray<List<NetworkPoint>> poisNetworkMap = new LongSparseArray<>();

            // LongSparseArray.get returns null for an absent key, so the null check does the job
            // of containsKey. This grouping overlaps with the running downloads.
            for (NetworkPoint point : allPois) {
                if(null != poisNetworkMap.get(point.floorId)){
                    List<NetworkPoint> pois = poisNetworkMap.get(point.floorId);
                    pois.add(point);
                    poisNetworkMap.put(point.floorId, pois);
                }else{
                    List<NetworkPoint> pois = new ArrayList<>();
                    pois.add(point);
                    poisNetworkMap.put(point.floorId, pois);
                }
            }

            for (NetworkFloor floor: networkBuilding.floors) {
                if(null != poisNetworkMap.get(floor.id)) {
                    floor.pois = poisNetworkMap.get(floor.id);
                }
            }

            // wait here until all SVGs have been resolved
            try {
                // If this wait is interrupted, the method logs and goes on. Floors whose resolve
                // has not finished may then reach translation with svgResolved unset.
                svgLatch.await();
            } catch (InterruptedException e) {
                PwLog.w(TAG, "SVG downloads interrupted");
            }
            long endTime = System.currentTimeMillis();
            double elapsedSeconds = (endTime - startTime) / 1000.0;
            PwLog.d(TAG, " /// <-- Finished loading SVGs -- Elapsed Time: " + elapsedSeconds  + " seconds");

            BuildingOptions buildingOptions = NetworkTranslator.toBuildingOptions(networkBuilding);
            buildingOptions.types(poiTypeMap);
            return buildingOptions;
        } else {
            return null;
        }
    }

    /**
     * The paths matrices are left null by loadPaths when they cannot be read. pathsLoaded and
     * accessiblePathsLoaded report that case.
     */
    private List<NetworkPoint> pointsList;
    private int[][] paths;
    private int[][] accessiblePaths;

    boolean pathsLoaded() {
        return (paths != null);
    }

    boolean accessiblePathsLoaded() {
        return (accessiblePaths != null);
    }

    int[][] getPaths() {
        return paths;
    }

    int[][] getAccessiblePaths() {
        return accessiblePaths;
    }

    /**
     * Reads "paths" and "accessiblePaths" from paths.json as integer matrices. Each matrix is
     * parsed separately, so a bad or absent accessiblePaths key still leaves paths loaded.
     */
    private void loadPaths(String buildingId) {
        // paths stays null when the file is missing or unparsable, which is what pathsLoaded
        // reports. accessiblePaths is likewise reset.
        paths = null;
        accessiblePaths = null;

        String pathsFileContents = stringFromFile(buildingId, PATHS_FILE);
        JSONObject pathsMatrix = null;

        if (pathsFileContents != null) {
            try {
               pathsMatrix = new JSONObject(pathsFileContents);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (pathsMatrix != null) {
            try {
                final JSONArray pathsArray = pathsMatrix.getJSONArray("paths");

                // The matrix is allocated n by n, where n is the number of rows. Cells a shorter
                // row does not supply stay 0.
                paths = new int[pathsArray.length()][pathsArray.length()];
                for (int i = 0; i < pathsArray.length(); i++) {
                    JSONArray row = pathsArray.getJSONArray(i);
                    for (int j = 0; j < row.length(); j++) {
                        paths[i][j] = row.getInt(j);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                paths = null;
            }

            try {
                // A missing key throws a JSONException here, and that resets only this matrix.
                final JSONArray accessiblePathsArray = pathsMatrix.getJSONArray("accessiblePaths");

                accessiblePaths = new int[accessiblePathsArray.length()][accessiblePathsArray.length()];
                for (int i = 0; i < accessiblePathsArray.length(); i++) {
                    JSONArray row = accessiblePathsArray.getJSONArray(i);
                    for (int j = 0; j < row.length(); j++) {
                        accessiblePaths[i][j] = row.getInt(j);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                accessiblePaths = null;
            }
        }
    }

    /**
     * Replaces allPoiTypes with the types in poiTypes.json. The file is read as a PaginatedQuery
     * whose data list holds the network type records. A missing file throws, which aborts the
     * whole building load.
     */
    private void loadPoiTypes(String buildingId) throws IOException {
        allPoiTypes.clear();

        String poiTypes = stringFromFile(buildingId, POITYPES_FILE);
        if (poiTypes == null) {
            throw new IOException("POI types file is null");
        }

        Moshi moshi = new Moshi.Builder().build();
        Type type = Types.newParameterizedType(PaginatedQuery.class, NetworkPoiType.class);
        JsonAdapter<PaginatedQuery<NetworkPoiType>> jsonAdapter = moshi.adapter(type);

        PaginatedQuery<NetworkPoiType> query = jsonAdapter.fromJson(poiTypes);
        for (NetworkPoiType networkType : query.data) {
            PoiTypeOptions options = NetworkTranslator.toPoiTypeOptions(networkType);
            allPoiTypes.add(new PoiType(options));
        }
    }

    /**
     * Keeps only active points, storing each one both in file order in pointsList and by id in
     * allPoints.
     */
    private void loadPoints(String buildingId) throws IOException {
        allPoints.clear();

        String points = stringFromFile(buildingId, POINTS_FILE);
        if (points == null) {
            throw new IOException("Points file is null");
        }

        Moshi moshi = new Moshi.Builder().build();
        Type type = Types.newParameterizedType(PaginatedQuery.class, NetworkPoint.class);
        JsonAdapter<PaginatedQuery<NetworkPoint>> jsonAdapter = moshi.adapter(type);

        PaginatedQuery<NetworkPoint> query = jsonAdapter.fromJson(points);
        // A fresh list is created rather than clearing the old one, so lists returned earlier by
        // getPointsList are left unchanged.
        pointsList = new ArrayList<>();
        for (NetworkPoint point : query.data) {
            if (point.isActive) {
                pointsList.add(point);
                // When two active points share an id, the sparse array keeps the later one, while
                // pointsList keeps both.
                allPoints.put(point.id, point);
            }
        }
    }

    /**
     * Loads only active POIs into allPois, in file order. A missing file throws IOException.
     */
    private void loadPois(String buildingId) throws IOException {
        allPois.clear();

        String pois = stringFromFile(buildingId, POIS_FILE);
        if (pois == null) {
            throw new IOException("POIs file is null");
        }

        Moshi moshi = new Moshi.Builder().build();
        Type type = Types.newParameterizedType(PaginatedQuery.class, NetworkPoint.class);
        JsonAdapter<PaginatedQuery<NetworkPoint>> jsonAdapter = moshi.adapter(type);

        PaginatedQuery<NetworkPoint> query = jsonAdapter.fromJson(pois);
        for (NetworkPoint poi : query.data) {
            if (poi.isActive) {
                allPois.add(poi);
            }
        }
    }

    /**
     * Each stored segment becomes two directed edges. For example, 1→2 adds both 1→2 and 2→1.
     * Inactive segments are kept as well, and their isActive flag is copied to the reverse edge.
     */
    private void loadSegments(String buildingId) throws IOException {
        allSegments.clear();

        String segments = stringFromFile(buildingId, SEGMENTS_FILE);
        if (segments == null) {
            throw new IOException("Segments file is null");
        }

        Moshi moshi = new Moshi.Builder().build();
        Type type = Types.newParameterizedType(PaginatedQuery.class, NetworkSegment.class);
        JsonAdapter<PaginatedQuery<NetworkSegment>> jsonAdapter = moshi.adapter(type);

        PaginatedQuery<NetworkSegment> query = jsonAdapter.fromJson(segments);
        for (NetworkSegment segment : query.data) {
            // add original segment
            addSegment(segment);

            // create and add reverse segment (e.g. Point 2 -> Point 1)
            final NetworkSegment reversedNetworkSegment = reverseSegment(segment);
            // The reverse edge goes through addSegment too, so its distance is recomputed from the
            // point locations.
            addSegment(reversedNetworkSegment);
        }
    }

    /**
     * This is a scratch buffer shared by every addSegment call. Location.distanceBetween writes
     * the distance in meters at index 0 and the bearings at indexes 1 and 2.
     */
    private final float[] distanceResult = new float[3];

    /**
     * Adds the segment only when both endpoint ids are in allPoints, which holds active points
     * only. The stored distance is overwritten with the straight-line distance between the two
     * points.
     */
    private void addSegment(@NonNull NetworkSegment segment) {
        final NetworkPoint startPoint = allPoints.get(segment.startPointId);
        final NetworkPoint endPoint = allPoints.get(segment.endPointId);
        if (startPoint != null && endPoint != null) {
            Location.distanceBetween(startPoint.location.latitude,
                    startPoint.location.longitude,
                    endPoint.location.latitude,
                    endPoint.location.longitude,
                    distanceResult);
            segment.distance = distanceResult[0];

            allSegments.add(segment);
        } else {
            // The segment is dropped when an endpoint is unknown. Since the reverse edge fails the
            // same lookup, both directions are logged and dropped.
            PwLog.e(TAG, "Unknown start or end point ids for segment: " + segment);
        }
    }

    /**
     * Swaps the endpoints and copies the floor and active flag. The distance copied here is
     * replaced when addSegment computes it.
     */
    @NonNull
    private NetworkSegment reverseSegment(@NonNull final NetworkSegment segment) {
        final NetworkSegment reversedSegment =
                new NetworkSegment(segment.endPointId, segment.startPointId, segment.distance);
        reversedSegment.isActive = segment.isActive;
        reversedSegment.floorId = segment.floorId;

        return reversedSegment;
    }

    /**
     * Throws IOException when building.json is absent. Otherwise it returns whatever Moshi parses,
     * which is null only for a JSON null.
     */
    private NetworkBuilding getBuilding(String buildingId) throws IOException {
        String building = stringFromFile(buildingId, BUILDING_FILE);
        if (building == null) {
            throw new IOException("Building file is null");
        }

        Moshi moshi = new Moshi.Builder().build();
        final JsonAdapter<NetworkBuilding> jsonAdapter = moshi.adapter(NetworkBuilding.class);

        return jsonAdapter.fromJson(building);
    }

    /**
     * Performs a blocking GET on the calling thread and returns the body text. Any status other
     * than 200, or any IOException, yields null.
     */
    private String getNetworkResponse(final String url) {
        // receive the response; return the server response string
        OkHttpClient client = new OkHttpClient.Builder().build();
        Call call = client.newCall((new Request.Builder().get().url(url)).build());
        try {
            // The call goes through Firebase Performance's OkHttp wrapper so that it is recorded
            // by performance monitoring.
            Response response = FirebasePerfOkHttpClient.execute(call);
            if (response.code() == 200) {
                return response.body().string();
            }
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the path as base directory, then building id, then file name. Callers treat a null
     * result as a missing file.
     */
    private String stringFromFile(String buildingId, String fileName) {
        return FileUtils.stringFromFile(getBaseDir() + File.separator + buildingId + File.separator + fileName);
    }

    /**
     * Runs on a pool thread for one floor. It tries the bundle file first, then the raw resource
     * copied into the bundle, then the network with retries, and stores the result in svgResolved.
     */
    private void resolveSvg(final CountDownLatch latch, final NetworkFloorResource currentResource, String buildingId) {
        PwLog.d(TAG, "Resolving SVG for floorId = "  + currentResource.floorId);

        String resolvedSvg = null;
        // Works the same way as in the serial loop, so ".../maps/floor1.svg" gives "floor1.svg".
        String svgFileName = currentResource.svgUrl.substring(currentResource.svgUrl.lastIndexOf('/') + 1);

        // Determine path in bundles directory
        String filePathName = getBaseDir() + File.separator + buildingId + File.separator;

        // Load the SVG from bundle directory if available
        resolvedSvg = stringFromFile(buildingId, svgFileName);

        // if not found, check the app's raw resources
        if (resolvedSvg == null) {
            PwLog.d(TAG, "SVG not resolved for floor " + currentResource.floorId);
            PwLog.d(TAG, "Checking SVG cache directory for floor " + currentResource.floorId);
            final InputStream in = getSvgFromResources(svgFileName);
            if (in != null) {
                PwLog.d(TAG, "SVG found locally - copying file to bundles directory - floor " + currentResource.floorId + " file - " + svgFileName);
                File svgFile = new File(filePathName, svgFileName);
                FileUtils.copyFile(in, svgFile);
                resolvedSvg = stringFromFile(buildingId, svgFileName);
                if (resolvedSvg != null) {
                    PwLog.d(TAG, "SVG resolved from cache for floor " + currentResource.floorId);
                    currentResource.svgResolved = resolvedSvg;
                    // This early return must count down itself, because it skips the countDown at
                    // the end of the method.
                    latch.countDown();
                    return;
                }
                else {
                    PwLog.d(TAG, "Error resolving SVG after cache directory copy for floor " + currentResource.floorId);
                }
            }

            // download the file if not found
            PwLog.d(TAG, "File not found cache directory for floor- attempting to download SVG " + currentResource.floorId);
            int retryCount = 0;
            // With MAX_RETRIES at 3, three failures run as: attempt, sleep 100 ms, attempt, sleep,
            // attempt, then exit, with no sleep after the last attempt.
            while ((resolvedSvg == null) && (retryCount < MAX_RETRIES)) {
                resolvedSvg = getNetworkResponse(currentResource.svgUrl);
                retryCount++;
                if ((resolvedSvg == null) && (retryCount < MAX_RETRIES)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (resolvedSvg == null) {
                PwLog.e(TAG, "Error retrieving floor resource SVG (" + currentResource.svgUrl + ") from network");
                // On giving up, svgResolved is left unset, but the latch is still released.
                latch.countDown();
                return; // give up
            }

            // cache the file for future use
            File svgFile = new File(getBaseDir() + File.separator + buildingId + File.separator + svgFileName);
            try {
                // A failed write is only logged, and the downloaded SVG is still assigned below.
                FileUtils.writeToFile(resolvedSvg, svgFile);
            } catch (IOException e) {
                PwLog.e(TAG, "Error writing SVG to file: " + e.getLocalizedMessage());
            }

        }
        PwLog.d(TAG, "Resolved SVG for floor = "  + currentResource.floorId + " - file: " + svgFileName);

        currentResource.svgResolved = resolvedSvg;
        latch.countDown();
    }

    /**
     * Look up a raw resource named after the given file's base name and return an InputStream to it
     *
     * @param filename - SVG filename whose base name is used as the raw resource name
     * @return - InputStream to the raw resource, or null if not found
     */
    @Nullable
    private InputStream getSvgFromResources(final String filename) {
        // The SVG's base name, lowercased, is used as a raw resource name in the app's own
        // package.
        InputStream is = null;
        // Splits on dots and keeps the first part, so "Floor1.v2.svg" looks up "floor1".
        String[] base = filename.split("\\.");
        if (context != null && context.getResources() != null) {
            int resId = context.getResources()
                    .getIdentifier(base[0].toLowerCase(), "raw", context.getPackageName());

            // getIdentifier returns 0 when no such resource exists, which leaves the result null.
            if (resId != 0) {
                is = context.getResources().openRawResource(resId);
            }
        }

        PwLog.d(TAG, (is == null) ? "SVG not found in resources for filename = " + filename : "SVG found in resources for filename = " + filename);
        return is;
    }

}
