package com.dorvofen.mapping.manager;

import android.os.AsyncTask;

import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;

import com.dorvofen.core.PwLog;
import com.dorvofen.mapping.model.PointOptions;
import com.dorvofen.mapping.model.RouteManeuverOptions;
import com.dorvofen.mapping.model.RouteOptions;
import com.dorvofen.mapping.model.RouteStepOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Calculates the shortest route from one point to another within a building structure.
 */
final class RouteCalculator {

    private static final String TAG = "RouteCalculator";

    private boolean accessibleOnly = false;

    private List<NetworkSegment> segments;
    private LongSparseArray<NetworkPoint> points;
    private List<NetworkPoint> pointList;
    private LongSparseArray<Integer> idIndexMap;

    private NetworkPoint startPoint;
    private NetworkPoint endPoint;

    /**
     * Dijkstra state is reused between runs, and executeDijkstras clears it before each run.
     */
    private final Set<NetworkPoint> settledNodes = new HashSet<>();
    private final Set<NetworkPoint> unSettledNodes = new HashSet<>();

    private final Map<NetworkPoint, NetworkPoint> predecessors = new ArrayMap<>();
    private final Map<NetworkPoint, Float> distance = new ArrayMap<>();

    /**
     * When set, this forces the Dijkstra path even if Floyd-Warshall tables exist, because those
     * tables cannot honour exclusions.
     */
    private LongSparseArray<NetworkPoint> excludedPoints = null;

    private boolean landmarksEnabled = false;

    // Floyd-Warshall data structures
    private int[][] next;
    /**
     * Entry [i][j] is the pointList index of j's predecessor on the shortest path from i. It is -1
     * when there is no path or when i == j.
     */
    private int[][] nextAccessible;

    public RouteCalculator() {
    }

    /**
     * Reset all our Dijkstra data structures.
     */
    public void resetDijkstraState() {
        distance.clear();
        unSettledNodes.clear();
        settledNodes.clear();
    }

    public RouteCalculator segments(List<NetworkSegment> segments) {
        // The calculator keeps its own list, so changes made to the caller's list after this call
        // are not seen.
        this.segments = new ArrayList<>(segments.size() * 2);
        this.segments.addAll(segments);
        return this;
    }

    /**
     * Sets points for the calculator.
     *
     * @param points the points
     * @return the calculator
     */
    public RouteCalculator points(LongSparseArray<NetworkPoint> points) {
        this.points = points;
        // Keep these two internal data structures synchronized with the point collection
        pointList = new ArrayList<>();
        idIndexMap = new LongSparseArray<>();

        // pointList and idIndexMap must stay in step: idIndexMap.get(id) is that point's position
        // in pointList. The order follows the sparse array's ascending keys.
        for (int i = 0; i < points.size(); i ++) {
            NetworkPoint point = points.get(points.keyAt(i));
            pointList.add(i, point);
            idIndexMap.put(point.id, i);
        }
        return this;
    }

    /**
     * If two points share an id, the later one replaces the earlier.
     */
    public RouteCalculator points(Collection<? extends NetworkPoint> points) {
        this.points = new LongSparseArray<>(points.size());
        for (NetworkPoint point : points) {
            this.points.put(point.id, point);
        }

        return points(this.points);
    }

    public RouteCalculator startPoint(NetworkPoint startPoint) {
        this.startPoint = startPoint;
        return this;
    }

    public RouteCalculator endPoint(NetworkPoint endPoint) {
        this.endPoint = endPoint;
        return this;
    }

    public RouteCalculator accessibleOnly(boolean accessibleOnly) {
        this.accessibleOnly = accessibleOnly;
        return this;
    }

    /**
     * To calculate a dynamic route, we invoke Dijkstra's shortest path algorithm.
     * In order to incorporate the exclusions we need to temporarily label those locations
     * as "ignored" by our algorithm.
     *
     * @param excludedPoints A map from POI ids to points
     * @return the calculator
     */
    public RouteCalculator excludedPoints(LongSparseArray<NetworkPoint> excludedPoints) {
        this.excludedPoints = excludedPoints;
        return this;
    }

    public RouteCalculator enableLandmarks(boolean landmarksEnabled) {
        this.landmarksEnabled = landmarksEnabled;
        return this;
    }

    public void calculate(final Callback<RouteOptions> callback) {
        // The route is computed off the main thread. The callback runs in onPostExecute, and a
        // null route is reported as a failure.
        AsyncTask<Void, Void, RouteOptions> task = new AsyncTask<Void, Void, RouteOptions>() {
            @Override
            protected RouteOptions doInBackground(final Void... voids) {
                return calculate();
            }

            @Override
            protected void onPostExecute(RouteOptions route) {
                if (route == null) {
                    callback.onFailure(new Exception("Failed to create routes"));
                } else {
                    callback.onSuccess(route);
                }

            }
        };
        task.execute();
    }

    /**
     * Step 1: Calculate the shortest path between all points, from all points - with and without accessibleOnly links.
     * This method is the implementation of the all pairs shortest paths using the Floyd-Warshall algorithm
     *
     * @return RouteCalculator object with shortest paths calculated between all points.
     */
    RouteCalculator calculateShortestPaths() {

        // These matrices take n² memory, and the loops below take n³ time in the number of points.
        float[][] dist = new float[points.size()][points.size()];
        next = new int[points.size()][points.size()];

        float[][] distAccessible = new float[points.size()][points.size()];
        nextAccessible = new int[points.size()][points.size()];

        for (float[] row : dist) {
            Arrays.fill(row, Float.POSITIVE_INFINITY);
        }
        for (float[] row : distAccessible) {
            Arrays.fill(row, Float.POSITIVE_INFINITY);
        }

        for (int i = 0; i < dist.length; i ++) {
            dist[i][i] = 0;
            distAccessible[i][i] = 0;
        }

        // Segments are directed: only [start][end] is set, so a two-way link needs two segments.
        // Both endpoint ids must be in points, or unboxing the missing index throws.
        for (NetworkSegment segment : segments) {
            int firstIdx = idIndexMap.get(segment.startPointId);
            int secondIdx = idIndexMap.get(segment.endPointId);
            dist[firstIdx][secondIdx] = segment.distance;

            NetworkPoint firstPoint = pointList.get(firstIdx);
            NetworkPoint secondPoint = pointList.get(secondIdx);
            // The accessible matrix only gets segments whose two ends are both accessible.
            if (firstPoint.isAccessible && secondPoint.isAccessible) {
                distAccessible[firstIdx][secondIdx] = segment.distance;
            }
        }

        // For each edge (u, v) assign next(u, v) = u
        for (int i = 0; i < next.length; i ++) {
            for (int j = 0; j < next.length; j ++) {
                if (i != j && dist[i][j] != Float.POSITIVE_INFINITY) {
                    next[i][j] = i;
                } else {
                    next[i][j] = -1;
                }
                if (i != j && distAccessible[i][j] != Float.POSITIVE_INFINITY) {
                    nextAccessible[i][j] = i;
                } else {
                    nextAccessible[i][j] = -1;
                }
            }
        }

        /* Calculate all shortest paths from every point to every other point.
         * next[i][j] holds the predecessor of j on the shortest path from i:
         *
         *     if dist[i][m] + dist[m][j] < dist[i][j] then
         *         dist[i][j] := dist[i][m] + dist[m][j];
         *         next[i][j] := next[m][j];
         */
        for (int m = 0; m < pointList.size(); m ++) {
            for (int i = 0; i < pointList.size(); i ++) {
                for (int j = 0; j < pointList.size(); j ++) {
                    // Infinity plus any value stays Infinity, so unreachable pairs never win this
                    // comparison.
                    float distanceToM = dist[i][m] + dist[m][j];
                    if (distanceToM < dist[i][j]) {
                        dist[i][j] = distanceToM;
                        next[i][j] = next[m][j];
                    }
                    float accessibleDistanceToM = distAccessible[i][m] + distAccessible[m][j];
                    if (accessibleDistanceToM < distAccessible[i][j]) {
                        distAccessible[i][j] = accessibleDistanceToM;
                        nextAccessible[i][j] = nextAccessible[m][j];
                    }
                }
            }
        }
        return this;
    }

    /**
     * Precomputed tables must use the same indexing as the current pointList.
     */
    RouteCalculator setPaths(int[][] next, int[][] nextAccessible) {
        this.next = next;
        this.nextAccessible = nextAccessible;
        return this;
    }

    /**
     * Step 2: Construct the complete path from the predecessor/next list for the specific started/endpoint pair
     *
     * @param startId of the start point
     * @param endId   of the end point
     * @return the list of points for the entire route, from the end point back to the start point
     */
    private List<NetworkPoint> getPath(final long startId, final long endId) {
        List<NetworkPoint> path = new ArrayList<>();
        int startIdx = idIndexMap.get(startId);
        int endIdx = idIndexMap.get(endId);

        // With non-negative distances, next[i][i] stays -1, so a start equal to the end also
        // returns null.
        if (next[startIdx][endIdx] == -1) {
            PwLog.e(TAG, "Error, there is no path from " + startId + " to " + endId);
            return null;
        }

        // The walk goes backwards, so the path is end-first and the caller reverses it.
        while (startIdx != endIdx) {
            // Add endIdx, then step back to its predecessor
            path.add(pointList.get(endIdx));
            endIdx = next[startIdx][endIdx];
        }
        path.add(pointList.get(startIdx));
        return path;
    }

    /**
     * Step 2A: Construct the complete path from the nextAccessible list for the specific started/endpoint pair
     *
     * @param startId of the start point
     * @param endId   of the end point
     * @return the list of points for the entire route, from the end point back to the start point
     */
    private List<NetworkPoint> getAccessiblePath(final long startId, final long endId) {
        List<NetworkPoint> path = new ArrayList<>();
        int startIdx = idIndexMap.get(startId);
        int endIdx = idIndexMap.get(endId);

        if (nextAccessible[startIdx][endIdx] == -1) {
            PwLog.e(TAG, "ERROR, there is no path from " + startId + " to " + endId);
            return null;
        }

        while (startIdx != endIdx) {
            // Add endIdx, then step back to its predecessor
            path.add(pointList.get(endIdx));
            endIdx = nextAccessible[startIdx][endIdx];
        }
        path.add(pointList.get(startIdx));
        return path;
    }

    /**
     * Calculates the shortest route between the starting and ending points.
     *
     * @return the route, or null if it cannot be calculated
     */
    public RouteOptions calculate() {
        if (startPoint == null || endPoint == null) {
            return null;
        }

        return execute();
    }

    private RouteOptions execute() {
        // ExcludedPoints is not null --> calculate dynamic route.
        // In order to incorporate the exclusions we need to temporarily label those locations
        // as "ignored" by our algorithm
        if ((!accessibleOnly && next == null) || (accessibleOnly && nextAccessible == null) || excludedPoints != null) {
            // Fall back to Dijkstra's if we have no generated FloydWarshall paths yet
            return executeDijkstras();
        }

        List<NetworkPoint> path = accessibleOnly ? getAccessiblePath(startPoint.id, endPoint.id) : getPath(startPoint.id, endPoint.id);

        // We cannot find a path, return
        if (path == null) {
            return null;
        }

        List<PointOptions> points = new ArrayList<>();
        // Reversed into start-to-end order.
        for (int i = path.size() - 1; i >= 0; --i) {
            NetworkPoint networkPoint = path.get(i);
            PointOptions pointOptions = NetworkTranslator.toPointOptions(networkPoint);
            points.add(pointOptions);
        }

        List<RouteStepOptions> steps = ManeuverHelper.createSteps(points);
        // Every point in the graph is passed on, not just the points on the route.
        List<RouteManeuverOptions> maneuvers = ManeuverHelper.createManeuvers(steps, allPoints(), landmarksEnabled);

        return new RouteOptions().startPointId(startPoint.id)
                                 .endPointId(endPoint.id)
                                 .isAccessible(accessibleOnly)
                                 .points(points)
                                 .steps(steps)
                                 .maneuvers(maneuvers);

    }

    private List<PointOptions> allPoints() {
        List<PointOptions> points = new ArrayList<>();

        if (pointList != null) {
            for (NetworkPoint networkPoint : pointList) {
                PointOptions pointOptions = NetworkTranslator.toPointOptions(networkPoint);
                points.add(pointOptions);
            }
        }

        return points;
    }

    private RouteOptions executeDijkstras() {
        settledNodes.clear();
        unSettledNodes.clear();
        distance.clear();
        predecessors.clear();

        // Only the start has a distance. Every other point reads as Float.MAX_VALUE in
        // getShortestDistance.
        distance.put(startPoint, 0f);
        unSettledNodes.add(startPoint);

        while (unSettledNodes.size() > 0) {
            NetworkPoint currentNode = getMinimum(unSettledNodes);
            if (currentNode == null) {
                break;
            }
            settledNodes.add(currentNode);
            unSettledNodes.remove(currentNode);
            findMinimalDistance(currentNode);
        }

        LinkedList<NetworkPoint> path = new LinkedList<>();
        NetworkPoint target = endPoint;

        // check if a path exists
        if (predecessors.get(target) == null) {
            return null;
        }

        path.add(target);
        // Stops at the start, the only settled point without a predecessor entry.
        while (predecessors.get(target) != null) {
            target = predecessors.get(target);
            path.add(target);
        }

        List<PointOptions> points = new ArrayList<>();
        boolean pathAccessible = true;
        for (int i = path.size() - 1; i >= 0; --i) {
            NetworkPoint networkPoint = path.get(i);
            PointOptions pointOptions = NetworkTranslator.toPointOptions(networkPoint);
            // Here accessibility is taken from the points actually used, whereas the
            // Floyd-Warshall route just reports accessibleOnly.
            pathAccessible &= pointOptions.isAccessible();

            points.add(pointOptions);
        }

        List<RouteStepOptions> steps = ManeuverHelper.createSteps(points);
        List<RouteManeuverOptions> maneuvers = ManeuverHelper.createManeuvers(steps, allPoints(), landmarksEnabled);

        return new RouteOptions().startPointId(startPoint.id)
                                 .endPointId(endPoint.id)
                                 .isAccessible(pathAccessible)
                                 .points(points)
                                 .steps(steps)
                                 .maneuvers(maneuvers);
    }

    private void findMinimalDistance(NetworkPoint node) {
        List<NetworkPoint> adjacentNodes = getNeighbors(node);
        for (NetworkPoint target : adjacentNodes) {
            float dist = getShortestDistance(node) + getDistance(node, target);

            // accessible-only route calculation skips inaccessible adjacent nodes
            if (accessibleOnly && !target.isAccessible) {
                continue;
            }

            // Only a strictly shorter distance replaces the current one. With equal distances, the
            // first predecessor found is kept.
            if (Float.compare(getShortestDistance(target), dist) > 0) {
                distance.put(target, dist);
                predecessors.put(target, node);
                unSettledNodes.add(target);
            }
        }
    }

    /**
     * This is a directed lookup that returns the first matching segment's distance, using a linear
     * scan over all segments.
     */
    private float getDistance(NetworkPoint node, NetworkPoint target) {
        for (NetworkSegment edge : segments) {
            if (edge.startPointId == node.id && edge.endPointId == target.id) {
                return edge.distance;
            }
        }
        throw new RuntimeException("Shouldn't happen");
    }

    /**
     * Only outgoing segments count. A point reached by several segments is listed once for each of
     * them.
     */
    private List<NetworkPoint> getNeighbors(NetworkPoint node) {
        List<NetworkPoint> neighbors = new ArrayList<>();
        for (NetworkSegment edge : segments) {
            NetworkPoint point = points.get(edge.endPointId);
            if (edge.startPointId == node.id && !isSettled(point)) {
                neighbors.add(point);
            }
        }

        return neighbors;
    }

    private boolean isSettled(NetworkPoint point) {
        return settledNodes.contains(point);
    }

    /**
     * Points in excludedPoints are never picked, so routes do not pass through them. On ties, the
     * earlier point in iteration order is kept.
     */
    private NetworkPoint getMinimum(Set<NetworkPoint> points) {
        NetworkPoint minimum = null;
        LongSparseArray<NetworkPoint> exclusions = new LongSparseArray<>();
        if (excludedPoints != null) {
            exclusions = excludedPoints;
        }
        for (NetworkPoint point : points) {
            if (exclusions.get(point.id, null) != null) continue;
            if (minimum == null) {
                minimum = point;
            } else if (getShortestDistance(point) < getShortestDistance(minimum)) {
                minimum = point;
            }
        }
        return minimum;
    }

    private float getShortestDistance(NetworkPoint destination) {
        Float d = distance.get(destination);
        // A point with no recorded distance has not been reached yet.
        return (d != null) ? d : Float.MAX_VALUE;
    }
}
