/*
 * Serves map tiles from a DiskLruCache first and falls back to the wrapped SVG renderer, writing
 * each freshly rendered tile back under a key made of building, floor, zoom, x and y. Each entry
 * holds three values: width and height as decimal strings and the image bytes as a stream. Read or
 * write errors are logged and treated as misses, so getTile still renders. Recycling passes
 * through to the renderer.
 */
package com.dorvofen.mapping.model;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.jakewharton.disklrucache.DiskLruCache;
import com.dorvofen.core.PwLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A {@link TileProvider} that keeps the tiles rendered by an {@link SVGTileProvider} in a disk
 * cache, one entry per building, floor, zoom, x and y holding the tile's width, height and image.
 */
class CachedTileProvider implements TileProvider, Recyclable {
    private static final String TAG = "CachedTileProvider";
    /**
     * Value slots within one cache entry, so the cache needs at least three values per entry.
     */
    private static final int INDEX_WIDTH = 0;
    private static final int INDEX_HEIGHT = 1;
    private static final int INDEX_DATA = 2;

    private final long buildingId;
    private final long floorId;
    private final SVGTileProvider tileProvider;
    private final DiskLruCache cache;
    /**
     * Set only by onRecycle and reported through isRecycled.
     */
    private boolean isRecycled = false;

    CachedTileProvider(long buildingId, long floorId, SVGTileProvider tileProvider, DiskLruCache cache) {
        this.buildingId = buildingId;
        this.floorId = floorId;
        this.tileProvider = tileProvider;
        this.cache = cache;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // Building 3, floor 7, zoom 18, x 100, y 200 gives "3_7_18_100_200"; DiskLruCache keys
        // allow only lowercase letters, digits, '_' and '-', which this form keeps to.
        final String key = buildingId + "_" + floorId + "_" + zoom + "_" + x + "_" + y;
        Tile tile = readTile(key);
        if (tile != null) {
            return tile;
        }
        // A miss, including a failed read, falls through to rendering.
        tile = tileProvider.getTile(x, y, zoom);
        // NO_TILE and null (nothing rendered) are not cached.
        if (tile != null && tile != NO_TILE && tile.data != null) {
            writeTile(key, tile);
        }
        return tile;
    }

    private Tile readTile(String key) {
        try {
            DiskLruCache.Snapshot snapshot = cache.get(key);
            if (snapshot == null) {
                return null;
            }
            try {
                // A corrupt stored size throws NumberFormatException, which the catch below turns
                // into a miss.
                int width = Integer.parseInt(snapshot.getString(INDEX_WIDTH));
                int height = Integer.parseInt(snapshot.getString(INDEX_HEIGHT));
                InputStream in = snapshot.getInputStream(INDEX_DATA);
                // The buffer is sized from the stored length, and the loop keeps reading because
                // one read may return fewer bytes; it stops if the stream ends early.
                byte[] data = new byte[(int) snapshot.getLength(INDEX_DATA)];
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                return new Tile(width, height, data);
            } finally {
                // Closing the snapshot releases its streams whether or not parsing succeeded.
                snapshot.close();
            }
        } catch (IOException | NumberFormatException e) {
            PwLog.e(TAG, "Error reading tile " + key + " from cache", e);
            return null;
        }
    }

    private void writeTile(String key, Tile tile) {
        DiskLruCache.Editor editor = null;
        try {
            // edit returns null while another editor holds this key, and then the write is
            // skipped.
            editor = cache.edit(key);
            if (editor == null) {
                return;
            }
            editor.set(INDEX_WIDTH, String.valueOf(tile.width));
            editor.set(INDEX_HEIGHT, String.valueOf(tile.height));
            OutputStream out = editor.newOutputStream(INDEX_DATA);
            try {
                out.write(tile.data);
            } finally {
                out.close();
            }
            // The editor is cleared before commit so that a commit failure does not lead to an
            // abort in the catch block.
            DiskLruCache.Editor pending = editor;
            editor = null;
            pending.commit();
        } catch (IOException e) {
            PwLog.e(TAG, "Error writing tile " + key + " to cache", e);
            // Aborting an unfinished edit discards the partial entry so that the key can be
            // written again later.
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void onRecycle() {
        // The wrapped renderer is recycled too; the disk cache is not closed here.
        tileProvider.onRecycle();
        isRecycled = true;
    }

    @Override
    public boolean isRecycled() {
        return isRecycled;
    }
}
