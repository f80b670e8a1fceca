/*
 * Builds hidden map tile overlays for floors, keeping one TileProvider per floor id so that
 * repeated requests reuse the same renderer. Each provider is an SVGTileProvider built from the
 * floor's first resolved SVG and three reference corners. When a disk cache could be opened at
 * construction, that provider is wrapped in a CachedTileProvider that shares the cache. onRecycle
 * recycles every stored provider that is Recyclable, then empties the map and flushes the cache.
 */
package com.dorvofen.mapping.model;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.collection.LongSparseArray;

import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.jakewharton.disklrucache.DiskLruCache;
import com.dorvofen.core.PwLog;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * <p>Helper class used to convert a FloorOptions into a TileOverlayOptions.</p>
 */
final class TileOverlayOptionsFactory implements Recyclable {

    private static final String TAG = "TileOverlayOptionsFactory";
    private static final int VALUE_COUNT = 3;
    private static final int MAX_DISK_CACHE_BYTES = 32 * 1024 * 1024;  // 32 Megabytes

    private final LongSparseArray<TileProvider> tileProviders = new LongSparseArray<TileProvider>();
    private Context context;
    private DiskLruCache tileCache;
    private boolean isRecycled = false;
    TileOverlayOptions options;

    private TileOverlayOptionsFactory(final Context context) {
        // Used as the cache version when the package lookup fails. DiskLruCache discards stored
        // entries when the version passed to open differs from the stored one, so each new build
        // starts with an empty tile cache.
        int buildVersionCode = 1;
        this.context = context;

        // Retrieve the build version from our application package
        try {
            buildVersionCode = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (final PackageManager.NameNotFoundException exception) {
            PwLog.e(TAG, "Package name not found for application, defaulting to 1", exception);
        }

        // Attempt to utilize local cache
        try {
            // Each cache entry holds VALUE_COUNT (3) values, and the whole cache is held to 32 MB.
            // The internal cache directory is tried first.
            tileCache = DiskLruCache.open(
                    new File(context.getCacheDir(), "tile"),  // store files in a subfolder
                    buildVersionCode,
                    VALUE_COUNT,
                    MAX_DISK_CACHE_BYTES);
        } catch (final IOException exception) {
            PwLog.e(TAG, "Could not successfully load local cache", exception);
            // Falls back to the external cache directory. If that also fails, tileCache stays null
            // and providers are used without disk caching.
            try {
                tileCache = DiskLruCache.open(
                        new File(context.getExternalCacheDir(), "tile"),  // store files in a subfolder
                        buildVersionCode,
                        VALUE_COUNT,
                        MAX_DISK_CACHE_BYTES);
            } catch (final IOException otherException) {
                PwLog.e(TAG, "Could not successfully load external cache", otherException);
                tileCache = null;
            }
        }
    }

    public static TileOverlayOptionsFactory create(final Context context) {
        return new TileOverlayOptionsFactory(context);
    }

    /**
     * Drops only the in-memory provider map without recycling the providers, which onRecycle does
     * first. flush writes pending cache state to disk and deletes no tiles.
     */
    void clearCachedTiles() {
        tileProviders.clear();
        if (tileCache != null) {
            try {
                tileCache.flush();
            } catch (IOException e) {
                PwLog.e(TAG, "Error when flushing tileCache");
            }
        }
    }

    /**
     * The six floats are x,y pairs for top-left, top-right and bottom-right. SVGTileProvider maps
     * the SVG view box corners (0,0), (w,0) and (w,h) onto them in that order.
     */
    private float[] getWorldCoordinates(final FloorOptions options) {
        float[] floorCoords = new float[6];

        ReferencePointOptions refPoints = options.getReferencePoints();
        LocationUtils.getWorldCoordinates(
                refPoints.getTopLeft(), refPoints.getTopRight(),
                refPoints.getBottomRight(), floorCoords);

        return floorCoords;
    }

    private TileProvider getTileProvider(final FloorOptions options) {

        // Keyed by floor id alone, so two floors sharing an id share one provider.
        TileProvider tileProvider = tileProviders.get(options.getId());
        if (tileProvider == null) {
            // For example, 480 dpi gives 3.0; SVGTileProvider rounds 3.0 + 0.3 to a scale of 3,
            // giving 768-pixel tiles. 240 dpi gives 1.5, which rounds to 2, giving 512-pixel
            // tiles.
            final float density =
                    context.getResources().getDisplayMetrics().densityDpi / 160.0f;

            final List<FloorResourceOptions> resources = options.getResources();
            if (resources == null || resources.isEmpty()) {
                PwLog.w(TAG, "No resource for floor: " + options.getId());
                return null;
            }

            String svgData;
            SVGTileProvider svgTileProvider;
            try {
                // Only the first resource is rendered.
                final FloorResourceOptions resourceOptions = resources.get(0);
                svgData = resourceOptions.getSvgResolved();
                if (svgData == null || svgData.isEmpty()) {
                    PwLog.w(TAG, "No resource for floor: " + options.getId());
                    return null;
                }
                svgTileProvider = new SVGTileProvider(svgData, getWorldCoordinates(options),
                        density, options.getMaxZoomLevel());
            } catch (final IllegalArgumentException exception) {
                PwLog.e(TAG, "Invalid SVG file.", exception);
                return null;
            }

            if (tileCache != null) {
                tileProvider = new CachedTileProvider(
                        options.getBuildingId(), options.getId(), svgTileProvider, tileCache);
            } else {
                tileProvider = svgTileProvider;
            }

            // Stored only on success, so a floor that failed is tried again on the next call.
            tileProviders.put(options.getId(), tileProvider);
        }

        return tileProvider;
    }

    TileOverlayOptions getTileOverlayOptions(final FloorOptions options) {
        final TileProvider tileProvider = getTileProvider(options);
        if (tileProvider == null) {
            return null;
        }

        // The overlay starts hidden, so the caller must make it visible. A z-index of -1 places it
        // below overlays left at the default of 0.
        TileOverlayOptions tileOptions = new TileOverlayOptions()
                .fadeIn(true)
                .visible(false)
                .zIndex(-1.0f)
                .tileProvider(tileProvider);

        return tileOptions;
    }

    @Override
    public void onRecycle() {
        for (int i = 0; i < tileProviders.size(); i++) {
            long id = tileProviders.keyAt(i);
            TileProvider tileProvider = tileProviders.valueAt(i);
            if (tileProvider instanceof Recyclable) {
                ((Recyclable) tileProvider).onRecycle();
            }
        }
        // Runs after the loop so every stored provider is recycled before the map is cleared.
        clearCachedTiles();
        isRecycled = true;
    }

    @Override
    public boolean isRecycled() {
        return isRecycled;
    }
}
