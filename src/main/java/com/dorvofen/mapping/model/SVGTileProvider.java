package com.dorvofen.mapping.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.RectF;
import android.text.TextUtils;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.dorvofen.core.PwLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * <p>
 * Tile provider which renders tiles from SVG data, positioned by a set of
 * reference coordinates.
 * </p>
 */
class SVGTileProvider implements TileProvider, Recyclable {

    private static final String TAG = "SVGTileProvider";
    private static final int BASE_TILE_SIZE = 256;
    private static final int POOL_MAX_SIZE = 6;

    private final String mSvgString;

    private final int mDimension;
    private final int mScale;
    private final Matrix mBaseMatrix = new Matrix();
    private final float mMinZoomLevel;
    private final float[] referenceCoords;

    private Picture mSvgPicture;
    private TileGeneratorPool mPool;
    private boolean isRecycled = false;

    /**
     * Constructs a new SVGTileProvider using a coordinate system defined by
     * two coordinates per vertex of the form {@code {c0, c1, c2, c3, c4, c5}}.
     */
    SVGTileProvider(final String svgString,
                    final float[] coordinates,
                    final float density,
                    final float minimumFloorZoomLevel)
            throws IllegalArgumentException {
        if (TextUtils.isEmpty(svgString)) {
            throw new IllegalArgumentException("svgString can't be empty");
        }
        if (coordinates == null) {
            throw new IllegalArgumentException("coordinates can't be null");
        }
        if (minimumFloorZoomLevel < 0f) {
            throw new IllegalArgumentException("minimumFloorZoomLevel can't < 0");
        }

        mSvgString = svgString;
        // Rounds density up once the fraction reaches .2. For example, 1.5 gives round(1.8) = 2
        // and 512 px tiles, 1.0 gives 1 and 256 px tiles, and 2.7 gives 3 and 768 px tiles.
        mScale = Math.round(density + 0.3f);
        mDimension = BASE_TILE_SIZE * mScale;
        mMinZoomLevel = minimumFloorZoomLevel;
        referenceCoords = coordinates;
        mPool = new TileGeneratorPool(POOL_MAX_SIZE);
    }


    /**
     * Checks if the requested tile is outside of the coordinates to draw tiles
     *
     * @param x x coordinate for the tile
     * @param y y coordinate for the tile
     * @param zoom the requested zoom level of the tile to check
     * @return true if the coordinates are outside of the area of the map, false otherwise
     */
    private boolean isCoordinatesOutOfSVG(final int x, final int y, final int zoom) {
        // Below zoom 8 the power is a fraction, and the cast truncates it to 0. For example, zoom
        // 10 gives 4, so x must lie between c0 × 3 and c4 × 5.
        final int scale = (int)Math.pow(2, zoom - 8);  // base scale is 8
        final float minX = referenceCoords[0] * (scale - 1);
        final float maxX = referenceCoords[4] * (scale + 1);
        final float minY = referenceCoords[1] * (scale - 1);
        final float maxY = referenceCoords[5] * (scale + 1);

        // Only entries 0, 1, 4 and 5 are read, so coordinates must hold at least six values. The
        // constructor checks only for null.
        return x < minX || x > maxX || y < minY || y > maxY;
    }

    /**
     * Get a tile for the requested location.
     *
     * @param x the x position of the tile
     * @param y the y position of the tile
     * @param zoom the zoom level of the tile
     * @return The rendered tile for the requested location
     */
    @Override
    public Tile getTile(final int x, final int y, final int zoom) {
        if (zoom < mMinZoomLevel) {
            return NO_TILE;
        }
        if (isCoordinatesOutOfSVG(x, y, zoom)) {
            return NO_TILE;
        }

        // Generate an image for the surface
        byte[] b;
        final TileGenerator generator = mPool.get();
        b = generator.getTileImageData(x, y, zoom);
        mPool.restore(generator);

        if (b != null)
        {
            return new Tile(mDimension, mDimension, b);
        }

        // Unlike NO_TILE, null reports that no tile could be made at this time. It is returned
        // when the SVG fails to parse.
        return null;
    }

    /**
     * Recycles and cleans up the objects related to this tile provider.
     */
    @Override
    public void onRecycle() {
        if (mPool != null) {
            mPool.onRecycle();
            isRecycled = true;
        }
    }

    @Override
    public boolean isRecycled() {
        return isRecycled;
    }

    /**
     * TileGeneratorPool class containing a pool of TileGenerators to enable multi-threading
     */
    private class TileGeneratorPool implements Recyclable {

        private final ConcurrentLinkedQueue<TileGenerator> mPool = new
                ConcurrentLinkedQueue<TileGenerator>();
        private final int mMaxSize;
        private boolean isRecycled = false;

        TileGeneratorPool(final int maxSize) {
            mMaxSize = maxSize;
        }

        TileGenerator get() {
            // poll never blocks, and an empty pool creates a new generator. Concurrent requests
            // are therefore never limited; only the number of generators kept for reuse is.
            final TileGenerator tileGenerator = mPool.poll();
            if (tileGenerator == null) {
                return new TileGenerator();
            }

            return tileGenerator;
        }

        void restore(final TileGenerator generator) {
            // The size check and the offer are separate steps, so concurrent restores may keep
            // slightly more than mMaxSize. A generator that is not kept frees its bitmap at once.
            if (mPool.size() >= mMaxSize || !mPool.offer(generator)) {
                generator.onRecycle();
            }
        }

        @Override
        public void onRecycle() {
            // Only idle generators in the queue are recycled, and they are removed from it.
            // Generators checked out at this moment are untouched.
            TileGenerator generator;
            while ((generator = mPool.poll()) != null) {
                generator.onRecycle();
            }
            isRecycled = true;
        }

        @Override
        public boolean isRecycled() {
            return isRecycled;
        }
    }

    /**
     * TileGenerator class for rendering images from the SVG data
     */
    private class TileGenerator implements Recyclable {

        private Bitmap mBitmap;
        private ByteArrayOutputStream mStream;
        private boolean isRecycled = false;

        TileGenerator() {
            mBitmap = Bitmap.createBitmap(mDimension, mDimension, Bitmap.Config.ARGB_8888);
            // Presized for an uncompressed tile at 4 bytes per pixel: 512 × 512 × 4 = 1,048,576
            // bytes.
            mStream = new ByteArrayOutputStream(mDimension * mDimension * 4);
        }

        byte[] getTileImageData(final int x, final int y, final int zoom) {
            mStream.reset();

            try {
                ensureSvgPicture();

            } catch (final SVGParseException exception) {
                PwLog.e(TAG, "Failed to parse svg", exception);
                return null;
            }

            // Copies the shared base matrix so per-tile scaling never alters it. For example, zoom
            // 3 with mScale 2 scales by 16, and tile x = 5 shifts left by 5 × 512 = 2560 px.
            final Matrix matrix = new Matrix(mBaseMatrix);
            final float scale = (float)(Math.pow(2, zoom) * mScale);
            matrix.postScale(scale, scale);
            matrix.postTranslate(-x * mDimension, -y * mDimension);

            // The bitmap is reused across tiles, so the previous tile's pixels must be cleared
            // first.
            mBitmap.eraseColor(Color.TRANSPARENT);

            final Canvas canvas = new Canvas(mBitmap);
            canvas.setMatrix(matrix);

            // Locks the same monitor as ensureSvgPicture. Drawing therefore never overlaps the
            // one-time setup, and draws of the shared Picture run one at a time.
            synchronized (mSvgString) {
                mSvgPicture.draw(canvas);
            }

            final BufferedOutputStream stream = new BufferedOutputStream(mStream);
            mBitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            try {
                // Closing flushes the buffered PNG bytes into mStream, so toByteArray must come
                // after it.
                stream.close();
            } catch (final IOException e) {
                PwLog.e(TAG, "Error while closing tile byte stream.", e);
            }

            return mStream.toByteArray();
        }

        private void ensureSvgPicture() throws SVGParseException {

            // The SVG is parsed once. If parsing throws, mSvgPicture stays null and the next tile
            // tries again. The missing-viewbox exception is not caught by getTileImageData and
            // reaches the caller of getTile.
            synchronized (mSvgString) {
                if (mSvgPicture == null) {
                    final SVG svg = SVG.getFromString(mSvgString);
                    final RectF rectF = svg.getDocumentViewBox();
                    if (rectF == null) {
                        throw new IllegalArgumentException("SVG is missing viewbox");
                    }
                    // Maps the top-left, top-right and bottom-right viewbox corners onto the pairs
                    // c0..c5. Three point pairs define an affine transform.
                    final float[] svgPoints = new float[] {
                            0f, 0f,
                            rectF.width(), 0f,
                            rectF.width(), rectF.height()
                    };
                    mBaseMatrix.setPolyToPoly(svgPoints, 0, referenceCoords, 0, 3);
                    // mBaseMatrix is set before this line, and a non-null picture is what marks
                    // setup as done.
                    mSvgPicture = svg.renderToPicture();
                }
            }
        }

        void cleanUp() {
            mBitmap.recycle();
            mBitmap = null;
            try {
                mStream.close();
            } catch (final IOException ignore) { }
            mStream = null;
        }

        @Override
        public void onRecycle() {
            cleanUp();
            isRecycled = true;
        }

        @Override
        public boolean isRecycled() {
            return isRecycled;
        }
    }
}
