/*
 * Draws the current maneuver and the next turn of a route on the Google map as polylines with
 * triangular arrowheads, and keeps the drawn shapes in a Maneuver so that they can be removed
 * together. drawManeuver reads stroke widths and colors from the map's RouteConfig, draws a
 * straight maneuver up to its midpoint, then a direction line and arrow for the following turn.
 * calculateArrowHead builds each triangle, and centerOfLatLngs finds where the direction line
 * ends.
 */
package com.dorvofen.mapping.manager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dorvofen.mapping.DorvofenMap;
import com.dorvofen.mapping.model.PointOptions;
import com.dorvofen.mapping.model.RouteConfig;
import com.dorvofen.mapping.model.RouteManeuverOptions;
import com.dorvofen.mapping.model.RouteManeuverOptions.Direction;

import java.util.ArrayList;
import java.util.List;

final class NavigationUtils {
    /**
     * Maneuver shapes are drawn at 1.5 and direction shapes at 0.5, so where they overlap the
     * current maneuver lies on top.
     */
    private static final float MANEUVER_POLYLINE_Z_INDEX = 1.5f;
    private static final float MANEUVER_DIRECTION_POLYLINE_Z_INDEX = 0.5f;

    private static final int MINMIUM_POINTS_TO_SHOW_MANEVER = 3;
    private static final int MINMIUM_DISTANCE_TO_SHOW_DIRECTION = 3;
    private static final int MINMIUM_DISTANCE_TO_SHOW_MANEVER = 4;

    private NavigationUtils() {}

    /**
     * For a turn, collects the last point of the previous maneuver, the turn's first point and the
     * next maneuver's first point, giving a three-point corner. For straight or other directions,
     * collects all of its own points plus the second point of the first maneuver, from
     * datasetPosition itself onward, that has more than one point.
     */
    private static List<LatLng> fetchManeverPoints(List<RouteManeuverOptions> maneuvers, int datasetPosition) {
        List<LatLng> maneuverPoints = new ArrayList<>();
        RouteManeuverOptions maneuverOptions = maneuvers.get(datasetPosition);
        if (maneuverOptions != null) {
            Direction currentManeuversDirection = maneuverOptions.getDirection();
            switch (currentManeuversDirection) {
                case LEFT:
                case BEAR_LEFT:
                case RIGHT:
                case BEAR_RIGHT:
                    if (datasetPosition > 0) {
                        RouteManeuverOptions toManeuverOptions = maneuvers.get(datasetPosition - 1);
                        int polyLineCount = toManeuverOptions.getPoints().size();
                        if (polyLineCount > 0) {
                            PointOptions pointOptions = toManeuverOptions.getPoints().get(polyLineCount-1);
                            maneuverPoints.add(pointOptions.getLocation());
                        }

                    }
                    // Index 0 is read unguarded, so a turn maneuver must hold at least one point.
                    PointOptions currentManeuverPointOptions = maneuverOptions.getPoints().get(0);
                    maneuverPoints.add(currentManeuverPointOptions.getLocation());
                    if (datasetPosition < maneuvers.size()-1) {
                        RouteManeuverOptions fromManeuverOptions = maneuvers.get(datasetPosition + 1);
                        if (fromManeuverOptions.getPoints().size() > 0) {
                            PointOptions pointOptions = fromManeuverOptions.getPoints().get(0);
                            maneuverPoints.add(pointOptions.getLocation());
                        }
                    }
                    break;
                case STRAIGHT:
                default:
                    for (PointOptions pointOptions: maneuverOptions.getPoints()) {
                        maneuverPoints.add(new LatLng(pointOptions.getLocation().latitude, pointOptions.getLocation().longitude));
                    }
                    // Add next maneuver next point
                    for (int i=datasetPosition;i<maneuvers.size();i++) {
                        RouteManeuverOptions toManeuverOptions = maneuvers.get(i);
                        if (toManeuverOptions.getPoints().size() > 1) {
                            PointOptions pointOptions = toManeuverOptions.getPoints().get(1);
                            maneuverPoints.add(pointOptions.getLocation());
                            break;
                        }
                    }
                    break;
            }
        }
        return maneuverPoints;
    }


    /**
     * Handles to the shapes drawn for one position; a shape stays null when its part was not
     * drawn, and maneuver and direction record which options each part came from.
     */
    static class Maneuver {
        Polygon maneuverArrow;
        int position;
        Polyline maneuverLine;
        Polygon directionArrow;
        Polyline directionLine;
        RouteManeuverOptions maneuver;
        RouteManeuverOptions direction;

        /**
         * Removes each drawn shape from the map, skipping any that were left null.
         */
        void remove() {
            if (maneuverLine != null) {
                maneuverLine.remove();
            }

            if (maneuverArrow != null) {
                maneuverArrow.remove();
            }

            if (directionLine != null) {
                directionLine.remove();
            }

            if (directionArrow != null) {
                directionArrow.remove();
            }
        }
    }

    /**
     * Returns a Maneuver holding whatever was drawn for position, which the caller keeps in order
     * to call remove later. Nothing is drawn when the current maneuver is not a straight one with
     * two or more points and the next one is missing or is not a multi-point, non-straight turn.
     */
    public static Maneuver drawManeuver(DorvofenMap dorvofenMap, List<RouteManeuverOptions> maneuvers, int position) {
        RouteConfig config = dorvofenMap.getRouteConfig();
        int maneverPolyLineWidth = config.getManeuverStrokeWidth();
        int maneverPolyLineColor = ContextCompat.getColor(dorvofenMap.getContext(), config.getManeuverColor());
        int maneverDirectionWidth = config.getManeuverDirectionStrokeWidth();
        int maneverDirectionColor = ContextCompat.getColor(dorvofenMap.getContext(), config.getManeuverDirectionColor());
        Maneuver maneuver = new Maneuver();
        maneuver.position = position;

        // First Handle maneuvers
        RouteManeuverOptions toManeuverOptions = maneuvers.get(position);
        // Only straight maneuvers with at least two points get a line, since the arrow needs a
        // segment to take its heading from.
        if (toManeuverOptions.getPoints().size() > 1 && toManeuverOptions.getDirection() == Direction.STRAIGHT) {
            maneuver.maneuver = toManeuverOptions;
            List<PointOptions> straightManeuversPoints = toManeuverOptions.getPoints();
            int polyLineCount = straightManeuversPoints.size();
            // Picks the midpoint so that the line and arrow cover only the first half of the leg.
            // Examples: 5 points give 2, so the line runs through points 0–2 and the arrow points
            // along 1→2; 2 points give 1, which covers the whole leg.
            int arrowPosition = polyLineCount > 2 ? (polyLineCount / 2) : polyLineCount-1;
            // Only till mid
            PolygonOptions arrowPolygonOptions =
                    NavigationUtils.calculateArrowHead(straightManeuversPoints.get(arrowPosition-1).getLocation(), straightManeuversPoints.get(arrowPosition).getLocation(), true);

            arrowPolygonOptions.zIndex(MANEUVER_POLYLINE_Z_INDEX)
                    .strokeColor(maneverPolyLineColor)
                    .fillColor(maneverPolyLineColor);

            maneuver.maneuverArrow = dorvofenMap.getGoogleMap().addPolygon(arrowPolygonOptions);
            maneuver.maneuverArrow.setVisible(true);

            PolylineOptions options = new PolylineOptions()
                    .width(maneverPolyLineWidth).color(maneverPolyLineColor).zIndex(MANEUVER_POLYLINE_Z_INDEX);
            for (int i=0;i<=arrowPosition;i++) {
                PointOptions pointOptions = straightManeuversPoints.get(i);
                options.add(pointOptions.getLocation());
            }
            maneuver.maneuverLine = dorvofenMap.getGoogleMap().addPolyline(options);
            maneuver.maneuverLine.setVisible(true);
        }

        // Next check the following maneuver
        int nextPosition = position + 1;
        // For the last maneuver the current options are recorded even if nothing was drawn for
        // them, and no direction is drawn.
        if (nextPosition >= maneuvers.size()) {
            maneuver.maneuver = maneuvers.get(position);
            return maneuver;
        }

        RouteManeuverOptions fromManeuverOptions = maneuvers.get(nextPosition);
        // The next maneuver is shown as the upcoming direction only when it is a non-straight turn
        // with at least two points, which gives its final segment for the arrow heading.
        if ((fromManeuverOptions.isTurnManeuver() && fromManeuverOptions.getPoints().size() > 1)
                && fromManeuverOptions.getDirection() != Direction.STRAIGHT) {
            maneuver.direction = fromManeuverOptions; // Set the direction so that ti can be removed later
            List<PointOptions> straightManeuversPoints = fromManeuverOptions.getPoints();
            int polyLineCount = straightManeuversPoints.size();

            // The arrow tip sits on the turn's last point and lines up with its last segment.
            PolygonOptions arrowPolygonOptions =
                    NavigationUtils.calculateArrowHead(straightManeuversPoints.get(polyLineCount - 2).getLocation(),
                            straightManeuversPoints.get(polyLineCount - 1).getLocation(), true);

            arrowPolygonOptions.zIndex(MANEUVER_DIRECTION_POLYLINE_Z_INDEX)
                    .strokeColor(maneverDirectionColor)
                    .fillColor(maneverDirectionColor);

            maneuver.directionArrow = dorvofenMap.getGoogleMap().addPolygon(arrowPolygonOptions);
            maneuver.directionArrow.setVisible(true);

            // Draw directions polyline
            PolylineOptions options = new PolylineOptions()
                    .width(maneverDirectionWidth).color(maneverDirectionColor).zIndex(MANEUVER_DIRECTION_POLYLINE_Z_INDEX);
            // Stops before the last point and then ends at the center of the arrow's base, so the
            // line meets the triangle instead of running through to the tip.
            for (int i = 0; i < straightManeuversPoints.size() - 1; i++) {
                PointOptions pointOptions = straightManeuversPoints.get(i);
                options.add(pointOptions.getLocation());
            }
            options.add(centerOfLatLngs(arrowPolygonOptions.getPoints().get(0), arrowPolygonOptions.getPoints().get(2)));
            maneuver.directionLine = dorvofenMap.getGoogleMap().addPolyline(options);
            maneuver.directionLine.setVisible(true);
        }

        return maneuver;
    }

    /**
     * Calculate the arrowhead polygon position
     *
     * @param from           LatLng to calculate the heading from
     * @param to             LatLng to calculate the heading to
     * @param start_or_end_icon  true gives a smaller arrowhead, false a larger one.
     * @return  arrowhead polygon options
     */
    private static PolygonOptions calculateArrowHead(LatLng from, LatLng to, boolean start_or_end_icon) {
        // offset sets the arrow's size; both calls in drawManeuver pass true, which gives 1.0.
        double offset;

        if (start_or_end_icon) {
            offset = 1.0;
        } else {
            offset = 1.5;
        }

        double arrowheadHeading = Utils.computeHeading(from, to);
        // The base center is derived from the tip, offset and heading; the two base corners lie
        // half of offset from it, perpendicular to the heading on either side.
        LatLng arrowheadOrigin = Utils.computeOffsetOrigin(to, offset, arrowheadHeading);

        double headingOffsetPos = Utils.computeHeadingOffset(arrowheadHeading, 90.0);
        double headingOffsetNeg = Utils.computeHeadingOffset(arrowheadHeading, -90.0);
        double vertexOffset = offset / 2.0;

        LatLng point1 = Utils.computeOffset(arrowheadOrigin, vertexOffset, headingOffsetPos);
        LatLng point2 = Utils.computeOffset(arrowheadOrigin, vertexOffset, headingOffsetNeg);

        PolygonOptions polygonOptions = new PolygonOptions();

        // Vertices are added as corner, tip, corner, so indexes 0 and 2 of getPoints() are the
        // base corners that drawManeuver averages.
        polygonOptions.add(point1);
        polygonOptions.add(to);
        polygonOptions.add(point2);

        return polygonOptions;
    }

    /**
     * Averages latitude and longitude separately, e.g. (10, 20) and (12, 24) give (11, 22); a null
     * input yields null.
     */
    private static LatLng centerOfLatLngs(LatLng latLng1, LatLng latLng2) {
        if (latLng1 == null || latLng2 == null) {
            return null;
        }

        double lat = (latLng1.latitude + latLng2.latitude) / 2;
        double lng = (latLng1.longitude + latLng2.longitude) / 2;

        return new LatLng(lat, lng);
    }
}
