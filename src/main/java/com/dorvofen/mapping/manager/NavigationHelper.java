/*
 * Holds one building's routing network (points keyed by id, the same points as a list, segments
 * and path tables) and answers route requests over it. setBuildingData must run first: it stores
 * the data and adds floor-change segments between points that share a portal, either as a full
 * mesh across levels or, with one-way routing on, by following each point's connections chain.
 * Each findRoutes overload checks the network and snaps any free LatLng to the nearest network
 * point on its floor. It then runs calculateRoute through RouteCalculator and, for free locations,
 * adds the LatLng as a custom point before createRouter rebuilds steps and maneuvers.
 */
package com.dorvofen.mapping.manager;

import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.dorvofen.core.PwLog;
import com.dorvofen.mapping.model.PointOptions;
import com.dorvofen.mapping.model.RouteManeuverOptions;
import com.dorvofen.mapping.model.RouteOptions;
import com.dorvofen.mapping.model.RouteStepOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

class NavigationHelper {

    private static final String TAG = NavigationHelper.class.getSimpleName();

    /**
     * Added in addSegment to the measured length of every portal segment, so a floor change costs
     * 90 meters more than its straight-line distance.
     */
    private static final int FLOOR_CHANGE_WEIGHT = 90;
    private static final String CONNECTIONS = "connections";
    /**
     * Ids given to the synthetic start and end points built from free LatLngs; these points are
     * never put into points, so they appear only in the returned point list.
     */
    private static final int CUSTOM_START_POINT_ID = -1;
    private static final int CUSTOM_END_POINT_ID = -2;

    /**
     * Set together with pointsList in setBuildingData; start, end and segment endpoint ids are
     * looked up here, while the list form goes to RouteCalculator and allPoints.
     */
    private LongSparseArray<NetworkPoint> points = new LongSparseArray<>();

    private List<NetworkPoint> pointsList;

    private List<NetworkSegment> segments = new ArrayList<>();

    /**
     * Set by setPaths and setAccessiblePaths and handed together to RouteCalculator on every
     * calculateRoute call.
     */
    private int[][] paths;

    private int[][] accessiblePaths;

    /**
     * Output buffer reused by each addSegment call for Location.distanceBetween; only index 0, the
     * distance in meters, is read.
     */
    private final float[] distanceResult = new float[3];

    /**
     * Passed to both RouteCalculator and ManeuverHelper, so it affects the calculation and the
     * maneuvers built from it.
     */
    private boolean landmarksEnabled = false;

    /**
     * Read only in setBuildingData, so it must be set before that call to change how portals are
     * linked.
     */
    private boolean onewayEnabled = false;

    List<NetworkSegment> getSegments() {
        return segments;
    }

    /**
     * Routes from a free location to a network point: the start LatLng is snapped to the closest
     * point on startFloorId, the route runs from there, and the LatLng is then put first in the
     * point list as point -1. Returns null when the network is empty, no point lies on that floor,
     * or the calculation fails.
     */
    Router findRoutes(@NonNull LatLng startPoint,
                      long endPointId,
                      long startFloorId,
                      boolean accessible,
                      LongSparseArray<NetworkPoint> excludedPoints) {
        // keyAt(0) below needs at least one stored point.
        if (points.size() == 0) {
            PwLog.e(TAG, "Can't route when array of points is empty");
            return null;
        }

        NetworkPoint start = new NetworkPoint();
        start.id = CUSTOM_START_POINT_ID;
        start.floorId = startFloorId;
        // The synthetic point takes the building of the first stored point; only its floor and
        // location come from the caller.
        start.buildingId = points.get(points.keyAt(0)).buildingId;
        start.location = new NetworkLocation(startPoint.latitude, startPoint.longitude);

        long closestPointId = findClosestPoint(points, startFloorId, startPoint);
        if (closestPointId == -1) {
            return null;
        }

        RouteOptions options = calculateRoute(closestPointId, endPointId, accessible, excludedPoints);
        if (options == null) {
            return null;
        }

        List<PointOptions> pointsList = options.getPoints();
        // Inserted after calculation so that the steps and maneuvers built in createRouter begin
        // at the caller's location, not at the snapped point.
        pointsList.add(0, NetworkTranslator.toPointOptions(start));

        return createRouter(options, pointsList);
    }

    /**
     * Mirror of the previous overload: the end LatLng is snapped to the nearest point on
     * endFloorId and appended after the route as point -2.
     */
    Router findRoutes(long startPointId,
                      @NonNull LatLng endPoint,
                      long endFloorId,
                      boolean accessible,
                      LongSparseArray<NetworkPoint> excludedPoints) {
        if (points.size() == 0) {
            PwLog.e(TAG, "Can't route when array of points is empty");
            return null;
        }

        NetworkPoint end = new NetworkPoint();
        end.id = CUSTOM_END_POINT_ID;
        end.floorId = endFloorId;
        end.buildingId = points.get(points.keyAt(points.size() - 1)).buildingId;
        end.location = new NetworkLocation(endPoint.latitude, endPoint.longitude);

        long closestPointId = findClosestPoint(points, endFloorId, endPoint);
        if (closestPointId == -1) {
            return null;
        }

        RouteOptions options = calculateRoute(startPointId, closestPointId, accessible, excludedPoints);
        if (options == null) {
            return null;
        }

        List<PointOptions> pointsList = options.getPoints();
        pointsList.add(NetworkTranslator.toPointOptions(end));

        return createRouter(options, pointsList);
    }

    /**
     * Both ends are free locations on one floor; each is snapped separately and the two synthetic
     * points wrap the network route.
     */
    Router findRoutes(@NonNull LatLng startPoint,
                      @NonNull LatLng endPoint,
                      long floorId,
                      boolean accessible,
                      LongSparseArray<NetworkPoint> excludedPoints) {
        if (points.size() == 0) {
            PwLog.e(TAG, "Can't route when array of points is empty");
            return null;
        }

        NetworkPoint start = new NetworkPoint();
        start.id = CUSTOM_START_POINT_ID;
        start.floorId = floorId;
        start.buildingId = points.get(points.keyAt(points.size() - 1)).buildingId;
        start.location = new NetworkLocation(startPoint.latitude, startPoint.longitude);

        NetworkPoint end = new NetworkPoint();
        end.id = CUSTOM_END_POINT_ID;
        end.floorId = floorId;
        end.buildingId = points.get(points.keyAt(points.size() - 1)).buildingId;
        end.location = new NetworkLocation(endPoint.latitude, endPoint.longitude);

        long closestStartPointId = findClosestPoint(points, floorId, startPoint);
        long closestEndPointId = findClosestPoint(points, floorId, endPoint);
        if (closestEndPointId == -1 || closestStartPointId == -1) {
            return null;
        }

        RouteOptions options = calculateRoute(closestStartPointId, closestEndPointId, accessible, excludedPoints);
        if (options == null) {
            return null;
        }

        List<PointOptions> pointsList = options.getPoints();
        pointsList.add(0, NetworkTranslator.toPointOptions(start));
        pointsList.add(NetworkTranslator.toPointOptions(end));

        return createRouter(options, pointsList);
    }

    /**
     * Same as the previous overload, except that start and end are each snapped on their own
     * floor.
     */
    Router findRoutes(@NonNull LatLng startPoint,
                      @NonNull LatLng endPoint,
                      long startFloorId,
                      long endFloorId,
                      boolean accessible,
                      LongSparseArray<NetworkPoint> excludedPoints) {
        if (points.size() == 0) {
            PwLog.e(TAG, "Can't route when array of points is empty");
            return null;
        }

        NetworkPoint start = new NetworkPoint();
        start.id = CUSTOM_START_POINT_ID;
        start.floorId = startFloorId;
        start.buildingId = points.get(points.keyAt(points.size() - 1)).buildingId;
        start.location = new NetworkLocation(startPoint.latitude, startPoint.longitude);

        NetworkPoint end = new NetworkPoint();
        end.id = CUSTOM_END_POINT_ID;
        end.floorId = endFloorId;
        end.buildingId = points.get(points.keyAt(points.size() - 1)).buildingId;
        end.location = new NetworkLocation(endPoint.latitude, endPoint.longitude);

        long closestStartPointId = findClosestPoint(points, startFloorId, startPoint);
        long closestEndPointId = findClosestPoint(points, endFloorId, endPoint);
        if (closestEndPointId == -1 || closestStartPointId == -1) {
            return null;
        }

        RouteOptions options = calculateRoute(closestStartPointId, closestEndPointId, accessible, excludedPoints);
        if (options == null) {
            return null;
        }

        List<PointOptions> pointsList = options.getPoints();
        pointsList.add(0, NetworkTranslator.toPointOptions(start));
        pointsList.add(NetworkTranslator.toPointOptions(end));

        return createRouter(options, pointsList);
    }

    /**
     * Both ends are network points, so the calculator's result is returned as-is, without the step
     * and maneuver rebuild that createRouter does.
     */
    Router findRoutes(long startPointId, long endPointId, boolean accessible, LongSparseArray<NetworkPoint> excludedPoints) {
        RouteOptions options = calculateRoute(startPointId, endPointId, accessible, excludedPoints);
        if (options == null) {
            return null;
        }

        return new Router(Collections.singleton(options));
    }

    /**
     * Gets list of points as PointOptions objects
     */
    private List<PointOptions> allPoints() {
        // Converts every network point, not only the route's, so ManeuverHelper gets the whole
        // network; the result is empty until setBuildingData has run.
        List<PointOptions> points = new ArrayList<>();
        if (pointsList != null) {
            for (NetworkPoint point : pointsList) {
                points.add(NetworkTranslator.toPointOptions(point));
            }
        }
        return points;
    }

    /**
     * Creates {@link Router} object
     */
    private Router createRouter(RouteOptions options, List<PointOptions> pointsList) {
        // Steps come from the extended list that includes the synthetic ends, so the first and
        // last legs reach the caller's locations.
        List<RouteStepOptions> steps = ManeuverHelper.createSteps(pointsList);
        List<RouteManeuverOptions> maneuvers = ManeuverHelper.createManeuvers(steps, allPoints(), landmarksEnabled);

        // The calculator's own steps and maneuvers are cleared first, so the options carry only
        // the ones derived here.
        options.getSteps().clear();
        options.getManeuvers().clear();
        options.steps(steps).maneuvers(maneuvers);

        return new Router(Collections.singleton(options));
    }

    /**
     * Performes the route calculation
     */
    private RouteOptions calculateRoute(long startPointId, long endPointId, boolean accessible, LongSparseArray<NetworkPoint> excludedPoints) {
        // Each check logs and returns null instead of letting RouteCalculator run on a missing
        // network or on unknown ids; the findRoutes overloads pass that null on.
        if (points == null || points.size() == 0) {
            PwLog.e(TAG, "cannot route with empty list of points");
            return null;
        }

        if (segments == null || segments.size() == 0) {
            PwLog.e(TAG, "cannot route with empty list of segments");
            return null;
        }

        NetworkPoint startPoint = points.get(startPointId);
        NetworkPoint endPoint = points.get(endPointId);
        if (startPoint == null || endPoint == null) {
            PwLog.e(TAG, "cannot route without valid start and end points");
            return null;
        }

        // The calculator gets the list form of the points plus the exclusions, accessibility flag
        // and both path tables; callers treat a null result as no route.
        return new RouteCalculator().points(pointsList)
                .segments(segments)
                .excludedPoints(excludedPoints)
                .accessibleOnly(accessible)
                .startPoint(startPoint)
                .endPoint(endPoint)
                .setPaths(paths, accessiblePaths)
                .enableLandmarks(landmarksEnabled)
                .calculate();
    }

    void setPaths(int[][] paths) {
        this.paths = paths;
    }

    void setAccessiblePaths(int[][] paths) {
        this.accessiblePaths = paths;
    }

    /**
     * Builds a new map that keeps the original keys for each point not equal to any excluded
     * point, leaving the stored map untouched. Exclusions are matched by value with equals, not by
     * key, so each point costs one full scan of excludedPoints.
     */
    LongSparseArray<NetworkPoint> getPointsWithExclusions(LongSparseArray<NetworkPoint> excludedPoints) {
        LongSparseArray<NetworkPoint> remainingPoints = new LongSparseArray<>();
        if (points != null) {
            for (int i = 0; i < points.size(); i++) {
                NetworkPoint point = points.valueAt(i);
                if (!shouldExcludePoint(point, excludedPoints)) {
                    remainingPoints.put(points.keyAt(i), point);
                }
            }
        }

        return remainingPoints;
    }

    /**
     * A null point, or a null or empty exclusion map, never excludes anything.
     */
    boolean shouldExcludePoint(NetworkPoint point, LongSparseArray<NetworkPoint> excludedPoints) {
        if (point == null || excludedPoints == null || excludedPoints.size() == 0) {
            return false;
        }

        for (int i = 0; i < excludedPoints.size(); i++) {
            if (point.equals(excludedPoints.valueAt(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds closest point in the array of points for the specified floor
     */
    private long findClosestPoint(LongSparseArray<NetworkPoint> points, long floorId, LatLng originPoint) {
        // -1 means no point lies on floorId, and callers return null in that case. Only a strictly
        // smaller distance replaces the record, so on a tie the earlier entry, which has the
        // smaller key, wins.
        long closest = -1;
        float record = Float.MAX_VALUE;

        for (int i = 0; i < points.size(); i++) {
            NetworkPoint point = points.valueAt(i);
            if (point.floorId == floorId) {
                float distance = Utils.distanceBetween(originPoint.latitude, originPoint.longitude, point.location.latitude, point.location.longitude);
                if (Float.compare(distance, record) < 0) {
                    record = distance;
                    closest = points.keyAt(i);
                }
            }
        }

        return closest;
    }

    /**
     * Sets building data (points & segments)
     */
    void setBuildingData(List<NetworkPoint> pointsList, LongSparseArray<NetworkPoint> points, List<NetworkSegment> segments) {
        // The caller's segments list is stored by reference, so the portal segments added below
        // are appended to that same list.
        this.pointsList = pointsList;
        this.points = points;
        this.segments = segments;

        HashMap<String, List<NetworkPoint>> portalPointsMap = new HashMap<>();
        HashSet<String> directedConnectionsSet = new HashSet<>();
        // Separate points assigned to a portal, and find directed points
        // We do this first so that when we're creating connection to points like elvevtators,
        // we are already aware of the directed elvevators
        for (NetworkPoint point : this.pointsList) {
            // Points with an empty portal id belong to no portal and get no floor-change segments.
            // A portal counts as directed if any one of its points carries connections metadata.
            if (!TextUtils.isEmpty(point.portalId)) {
                addToMap(portalPointsMap, point.portalId, point);
                if (point.metaData != null && point.metaData.containsKey(CONNECTIONS)) {
                    directedConnectionsSet.add(point.portalId);
                }
            }
        }

        if(onewayEnabled) {
            for (Map.Entry<String, List<NetworkPoint>> entry : portalPointsMap.entrySet()) {
                String portalId = entry.getKey();
                List<NetworkPoint> portalPoints = entry.getValue();
                if (!directedConnectionsSet.contains(portalId)) {
                    for (NetworkPoint i : portalPoints) {
                        for (NetworkPoint j : portalPoints) {
                            // The nested loops visit both orders of each pair, so both i→j and j→i
                            // are added, while points of one portal on the same level stay
                            // unlinked. Example: portal points on levels 1, 2 and 3 give six
                            // segments.
                            if (i.id != j.id && i.level != j.level) {
                                NetworkSegment newSegment = new NetworkSegment(i, j);
                                newSegment.isPortal = true;
                                if (!this.segments.contains(newSegment)) {
                                    addSegment(newSegment);
                                }
                            }
                        }
                    }
                } else {
                    // Directed portals get segments only along each point's connections chain, so
                    // travel between their levels follows that chain's direction.
                    for (NetworkPoint point : portalPoints) {
                        // A -> B1 -> B2 ->C
                        connect(point);
                    }
                }
            }
        } else {
            // Without one-way routing every portal is meshed across levels and connections
            // metadata is ignored.
            for (Map.Entry<String, List<NetworkPoint>> entry : portalPointsMap.entrySet()) {
                List<NetworkPoint> portalPoints = entry.getValue();
                for (NetworkPoint i : portalPoints) {
                    for (NetworkPoint j : portalPoints) {
                        if (i.id != j.id && i.level != j.level) {
                            NetworkSegment newSegment = new NetworkSegment(i, j);
                            newSegment.isPortal = true;
                            if (!this.segments.contains(newSegment)) {
                                addSegment(newSegment);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Add directed segment. Only used for elevators now
     */
    private void connect(NetworkPoint point) {
        // Follows the chain from point through each connections id and adds a segment from point
        // itself to every point reached, not between neighbours in the chain. Example: A names 5
        // and point 5 names 7, giving A→5 and A→7. The walk stops on an unparsable value, an id
        // with no stored point, a point without connections, or a point already visited, which
        // ends cycles.
        List<NetworkPoint> connectedPoints = new ArrayList<>();
        connectedPoints.add(point);
        NetworkPoint fromPoint = point;
        while(fromPoint != null && fromPoint.metaData != null && !TextUtils.isEmpty(fromPoint.metaData.get(CONNECTIONS))) {
            Long connected;
            try {
                connected = Long.valueOf(fromPoint.metaData.get(CONNECTIONS));
            } catch (NumberFormatException e) {
                PwLog.e(TAG, "Invalid value for connections : " + e.getMessage());
                break;
            }
            NetworkPoint newFromPoint = points.get(connected);
            if (connectedPoints.contains(newFromPoint)) {
                break;
            } else if (newFromPoint != null && !connectedPoints.contains(newFromPoint)) {
                NetworkSegment newSegment = new NetworkSegment(point, newFromPoint);
                newSegment.isPortal = true;
                if (!segments.contains(newSegment)) {
                    addSegment(newSegment);
                }
                connectedPoints.add(newFromPoint);
            }
            fromPoint = newFromPoint;
        }
    }

    /**
     * Adds point to the map by portal id, creating a list of points by each key
     */
    private void addToMap(HashMap<String, List<NetworkPoint>> map, String portalId, NetworkPoint point) {
        if (map.containsKey(portalId)) {
            map.get(portalId).add(point);
        } else {
            List<NetworkPoint> items = new ArrayList<>();
            items.add(point);
            map.put(portalId, items);
        }
    }

    /**
     * Adds new segment to the list
     */
    private void addSegment(NetworkSegment segment) {
        // A segment whose ids are not in points is logged and dropped.
        NetworkPoint start = points.get(segment.startPointId);
        NetworkPoint end = points.get(segment.endPointId);

        if (start == null || end == null) {
            PwLog.e(TAG, "Unknown start or end point ids for segment: " + segment);
            return;
        }

        Location.distanceBetween(start.location.latitude, start.location.longitude, end.location.latitude,
                end.location.longitude, distanceResult);

        // Straight-line length in meters; a portal segment between points 12 m apart gets 12 + 90
        // = 102.
        segment.distance = distanceResult[0];
        if (segment.isPortal) {
            // Floor changes carry an extra weight
            segment.distance += FLOOR_CHANGE_WEIGHT;
        }
        segments.add(segment);
    }

    /**
     * Creates new {@link NetworkSegment} object with reversed direction
     */
    private NetworkSegment reverseSegment(NetworkSegment segment) {
        // Swaps the ends and copies distance, isActive and floorId; isPortal is not copied.
        NetworkSegment newSegment = new NetworkSegment(segment.endPointId, segment.startPointId, segment.distance);
        newSegment.isActive = segment.isActive;
        newSegment.floorId = segment.floorId;
        return newSegment;
    }

    void enableLandmarks(boolean landmarksEnabled) {
        this.landmarksEnabled = landmarksEnabled;
    }

    void enableOnewayRouting (boolean onewayEnabled) {
        this.onewayEnabled = onewayEnabled;
    }
}
