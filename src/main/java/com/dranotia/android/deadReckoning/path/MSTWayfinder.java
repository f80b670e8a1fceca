package com.dranotia.android.deadReckoning.path;

import com.dranotia.android.MSTMap;
import com.dranotia.android.MSTPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Path geometry over a wayfinding graph ({"coordinate": "actual"?, "nodes": [{name, position
 * {x, y}, edges {name: weight}}]}). Node positions are in metres when the data is "actual" and in
 * map pixels otherwise; paths are handed out in pixels (metres times the map's ppm).
 */
public class MSTWayfinder {

    private final boolean isActualData;
    private final PreferenceHelper preferenceHelper;
    private final Map<String, MSTNode> nodes = new HashMap<>();

    public MSTWayfinder(JSONObject wayfindingData, boolean isActualData, PreferenceHelper preferenceHelper) {
        this.isActualData = isActualData;
        this.preferenceHelper = preferenceHelper;
        JSONArray array = wayfindingData != null ? wayfindingData.optJSONArray("nodes") : null;
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject node = array.optJSONObject(i);
            JSONObject position = node != null ? node.optJSONObject("position") : null;
            if (position == null) continue;
            String name = node.optString("name");
            nodes.put(name, new MSTNode(name, new MSTPoint(position.optDouble("x"), position.optDouble("y")),
                    node.optJSONObject("edges")));
        }
    }

    /**
     * Every edge once, between the given nodes (MSTNode values), scaled by scaleX/scaleY, in
     * pixels of the map.
     */
    public ArrayList<MSTPath> getShowPathList(HashMap<String, Object> nodeMap, double scaleX, double scaleY, MSTMap map) {
        ArrayList<MSTPath> paths = new ArrayList<>();
        if (nodeMap == null) return paths;
        Set<String> seen = new HashSet<>();
        for (Object value : nodeMap.values()) {
            MSTNode node = (MSTNode) value;
            JSONObject edges = node.getEdges();
            if (edges == null) continue;
            for (Iterator<String> it = edges.keys(); it.hasNext(); ) {
                String other = it.next();
                MSTNode otherNode = (MSTNode) nodeMap.get(other);
                if (otherNode == null) continue;
                String key = node.getName().compareTo(other) < 0 ? node.getName() + "\n" + other : other + "\n" + node.getName();
                if (!seen.add(key)) continue;
                paths.add(new MSTPath(node.getName(), toPixels(node.getPosition(), map, scaleX, scaleY),
                        other, toPixels(otherNode.getPosition(), map, scaleX, scaleY)));
            }
        }
        return paths;
    }

    /**
     * The name of the node nearest the point, which is in metres.
     */
    public String getNearestPositionName(MSTPoint point, MSTMap map) {
        String nearest = null;
        double best = Double.MAX_VALUE;
        for (MSTNode node : nodes.values()) {
            MSTPoint position = toPixels(node.getPosition(), map, 1.0, 1.0);
            double d = Math.hypot(position.getX() - point.getX() * ppm(map), position.getY() - point.getY() * ppm(map));
            if (d < best) {
                best = d;
                nearest = node.getName();
            }
        }
        return nearest;
    }

    /**
     * Of the paths whose direction differs from the heading (either way along the path) by at
     * most toleranceDegrees, the nearest to the point (metres); if none, the path most in line
     * with the heading. Null when the graph has no edge.
     */
    public MSTPath getNearestPathInclinedToAngle(MSTMap map, float x, float y, double heading, double toleranceDegrees) {
        HashMap<String, Object> nodeMap = new HashMap<String, Object>(nodes);
        MSTPoint point = new MSTPoint(x * ppm(map), y * ppm(map));
        MSTPath nearestInLine = null;
        double nearestDistance = Double.MAX_VALUE;
        MSTPath mostInLine = null;
        double smallestTurn = Double.MAX_VALUE;
        for (MSTPath path : getShowPathList(nodeMap, 1.0, 1.0, map)) {
            double bearing = getAngleFromTwoPoints(path.getStartingPoint(), path.getEndPoint());
            double turn = Math.abs(((heading - bearing) % 180 + 180) % 180);
            turn = Math.min(turn, 180 - turn);
            if (turn < smallestTurn) {
                smallestTurn = turn;
                mostInLine = path;
            }
            if (turn <= toleranceDegrees) {
                double distance = project(point, path).distance;
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearestInLine = path;
                }
            }
        }
        return nearestInLine != null ? nearestInLine : mostInLine;
    }

    /**
     * Compass bearing from one point to another: 0 along +Y, 90 along +X.
     */
    public double getAngleFromTwoPoints(MSTPoint from, MSTPoint to) {
        double angle = 90 - Math.toDegrees(Math.atan2(to.getY() - from.getY(), to.getX() - from.getX()));
        return angle < 0 ? angle + 360 : angle;
    }

    /**
     * Snaps the point (pixels) onto the nearest of the paths, preferring those that touch the named
     * node; a point farther than radius from every path is kept as it is.
     */
    public MSTSnapResult getSnapPathPosition(float x, float y, ArrayList<MSTPath> paths, String nearestNodeName, double radius) {
        MSTPoint point = new MSTPoint(x, y);
        MSTSnapResult best = null;
        boolean bestTouchesNode = false;
        for (MSTPath path : paths) {
            MSTSnapResult candidate = project(point, path);
            if (candidate.distance > radius) continue;
            boolean touchesNode = nearestNodeName != null
                    && (nearestNodeName.equals(path.getStartingEdgeName()) || nearestNodeName.equals(path.getEndEdgeName()));
            if (best == null || (touchesNode && !bestTouchesNode)
                    || (touchesNode == bestTouchesNode && candidate.distance < best.distance)) {
                best = candidate;
                bestTouchesNode = touchesNode;
            }
        }
        return best != null ? best : new MSTSnapResult(point, null, 0);
    }

    private static MSTSnapResult project(MSTPoint point, MSTPath path) {
        double ax = path.getStartingPoint().getX(), ay = path.getStartingPoint().getY();
        double dx = path.getEndPoint().getX() - ax, dy = path.getEndPoint().getY() - ay;
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0 : ((point.getX() - ax) * dx + (point.getY() - ay) * dy) / lengthSquared;
        t = Math.max(0, Math.min(1, t));
        MSTPoint snapped = new MSTPoint(ax + t * dx, ay + t * dy);
        return new MSTSnapResult(snapped, path, Math.hypot(point.getX() - snapped.getX(), point.getY() - snapped.getY()));
    }

    private MSTPoint toPixels(MSTPoint position, MSTMap map, double scaleX, double scaleY) {
        double factor = isActualData ? ppm(map) : 1.0;
        return new MSTPoint(position.getX() * factor * scaleX, position.getY() * factor * scaleY);
    }

    private static double ppm(MSTMap map) {
        return map != null && map.getPpm() > 0 ? map.getPpm() : 1.0;
    }
}
