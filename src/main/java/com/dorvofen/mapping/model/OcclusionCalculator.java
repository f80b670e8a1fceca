package com.dorvofen.mapping.model;

import android.graphics.PointF;
import android.graphics.Rect;

import androidx.collection.LongSparseArray;

import com.google.android.gms.maps.Projection;
import com.dorvofen.mapping.DorvofenMap;

import java.util.List;

/**
 * Determine the set of overlapping {@link com.dorvofen.mapping.model.Point}s and
 * set whether to show the associated poiLabel at a given zoom level.
 */
public final class OcclusionCalculator {

    private OcclusionCalculator() {
    }

    /**
     * Calculate overlapping points and set whether to show associated poiLabels.
     * @param map          The {@link DorvofenMap} instance.
     * @param points The points.
     */
    public static void calculate(final DorvofenMap map, final List<Point> points) {

        // The rects come from the camera's current projection, so the result holds only for this
        // view. Run again after the camera moves.
        final Projection projection = map.getGoogleMap().getProjection();

        // A place to put all the text and icon marker rects on screen.
        LongSparseArray<Rect> markerRects = new LongSparseArray<>(points.size());
        LongSparseArray<Rect> textRects = new LongSparseArray<>(points.size());

        // Compute the screen rects of each point's marker and text from the current projection.
        for (Point p : points) {
            android.graphics.Point centerPoint = projection.toScreenLocation(p.getLocation());
            final Rect markerBounds = p.getMapMarkerBounds();
            final PointF anchor = p.getMapMarkerAnchor();
            // Rects are keyed by point id, so points with the same id share one entry. Example:
            // width 40, anchor 0.5 and centre x 100 give the span 80 to 120.
            markerRects.put(p.getId(), new Rect(
                    centerPoint.x - (int) (markerBounds.width() * anchor.x),
                    centerPoint.y - (int) (markerBounds.height() * anchor.y),
                    centerPoint.x + markerBounds.width() - (int) (markerBounds.width() * anchor.x),
                    centerPoint.y + markerBounds.height() - (int) (markerBounds.height() * anchor.y)));
            final Rect textMarkerBounds = p.getTextMarkerBounds();
            final PointF textMarkerAnchor = p.getTextMarkerAnchor();
            textRects.put(p.getId(), new Rect(
                    centerPoint.x - (int) (textMarkerBounds.width() * textMarkerAnchor.x),
                    centerPoint.y - (int) (textMarkerBounds.height() * textMarkerAnchor.y),
                    centerPoint.x + textMarkerBounds.width() - (int) (textMarkerBounds.width() * textMarkerAnchor.x),
                    centerPoint.y + textMarkerBounds.height() - (int) (textMarkerBounds.height() * textMarkerAnchor.y)));
        }

        // Find all the poiLabels that intersect with another point's marker
        // and set those poiLabels to be hidden.
        for (Point p : points) {
            boolean isWithinOtherMarker = false;
            for (Point q : points) {
                if (p == q) {
                    continue;
                }

                // When intersect returns true, it shrinks the stored rect to the overlap. That
                // only happens right before p is hidden, and hidden labels are skipped later.
                if (textRects.get(p.getId()).intersect(markerRects.get(q.getId()))) {
                    // Mark that we found another intersecting marker
                    isWithinOtherMarker = true;
                    break;
                }
            }
            // No intersecting markers? Then show the poiLabel.
            p.setShowText(!isWithinOtherMarker);
        }
        // Now figure out if any of our poiLabels are overlapping with each other.
        for (Point p : points) {
            if (!p.isShowText()) {
                // don't bother checking if this poiLabel is hidden.
                continue;
            }

            for (Point q : points) {
                if (p == q) {
                    continue;
                }
                if (!q.isShowText()) {
                    // Don't bother checking if this point's text is hidden.
                    continue;
                }

                if (textRects.get(p.getId()).intersect(textRects.get(q.getId()))) {
                    p.setShowText(false);
                    break;
                }
            }
        }
    }

}
