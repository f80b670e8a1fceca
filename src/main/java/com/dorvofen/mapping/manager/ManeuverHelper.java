package com.dorvofen.mapping.manager;

import android.text.TextUtils;

import com.dorvofen.mapping.model.LandmarkManeuverOptions;
import com.dorvofen.mapping.model.PointOptions;
import com.dorvofen.mapping.model.RouteManeuverOptions;
import com.dorvofen.mapping.model.RouteManeuverOptions.Direction;
import com.dorvofen.mapping.model.RouteStepOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turn-by-turn rules. A route's points are cut into steps, one per run of points on the same
 * floor. Each step becomes straight maneuvers joined by turns where the path bends, and a
 * floor-change maneuver joins one step to the next. So the maneuvers alternate: STRAIGHT, then a
 * turn or FLOOR_CHANGE, then STRAIGHT ..., and the last one is the walk to the destination.
 */
final class ManeuverHelper {

    /**
     * A bend smaller than this (degrees) keeps walking straight.
     */
    private static final double STRAIGHT_THRESHOLD = 20.0;
    /**
     * A bend smaller than this (degrees) is a bear left/right; a larger one is a turn.
     */
    private static final double BEAR_THRESHOLD = 60.0;
    /**
     * A named point this close (metres) to a turn is given as its landmark.
     */
    private static final double LANDMARK_RADIUS = 10.0;
    /**
     * A landmark this close (metres) along the way to the turn is "at" it.
     */
    private static final double LANDMARK_AT_DISTANCE = 2.0;

    private ManeuverHelper() {
    }

    /**
     * Cuts the points into steps: each run of consecutive points on one floor is a step.
     */
    static List<RouteStepOptions> createSteps(List<PointOptions> points) {
        List<RouteStepOptions> steps = new ArrayList<>();
        List<PointOptions> run = new ArrayList<>();
        for (PointOptions point : points) {
            if (!run.isEmpty() && run.get(0).getFloorId() != point.getFloorId()) {
                steps.add(newStep(steps.size(), run));
                run = new ArrayList<>();
            }
            run.add(point);
        }
        if (!run.isEmpty()) {
            steps.add(newStep(steps.size(), run));
        }
        return steps;
    }

    private static RouteStepOptions newStep(int index, List<PointOptions> run) {
        PointOptions first = run.get(0);
        return new RouteStepOptions(index, first.getBuildingId(), first.getFloorId(), run);
    }

    /**
     * Makes the maneuvers for the steps. With landmarks enabled, turns get the named points of
     * allPoints that lie near them.
     */
    static List<RouteManeuverOptions> createManeuvers(List<RouteStepOptions> steps, List<PointOptions> allPoints,
                                                      boolean landmarksEnabled) {
        List<RouteManeuverOptions> maneuvers = new ArrayList<>();
        for (int s = 0; s < steps.size(); s++) {
            RouteStepOptions step = steps.get(s);
            List<PointOptions> points = step.getPoints();
            if (s > 0) {
                List<PointOptions> previous = steps.get(s - 1).getPoints();
                maneuvers.add(floorChange(previous.get(previous.size() - 1), points.get(0)));
            }
            addStepManeuvers(maneuvers, step.getFloorId(), points, allPoints, landmarksEnabled);
        }
        for (int i = 0; i < maneuvers.size(); i++) {
            maneuvers.get(i).index(i);
        }
        return maneuvers;
    }

    private static RouteManeuverOptions floorChange(PointOptions from, PointOptions to) {
        List<PointOptions> points = new ArrayList<>();
        points.add(from);
        points.add(to);
        // The maneuver belongs to the floor it leads to.
        return new RouteManeuverOptions()
                .floorId(to.getFloorId())
                .direction(Direction.FLOOR_CHANGE)
                .portalManeuver(true)
                .turnManeuver(false)
                .distance(distance(from, to))
                .bearing((float) bearing(from, to))
                .points(points);
    }

    /**
     * Walks the step's legs: legs that keep roughly the same heading form one straight maneuver;
     * where the heading changes by STRAIGHT_THRESHOLD or more a turn maneuver is put in between.
     */
    private static void addStepManeuvers(List<RouteManeuverOptions> maneuvers, long floorId,
                                         List<PointOptions> points, List<PointOptions> allPoints,
                                         boolean landmarksEnabled) {
        // Points at the same place (zero-length legs) have no heading, so they are skipped.
        List<PointOptions> path = new ArrayList<>();
        for (PointOptions point : points) {
            if (path.isEmpty() || distance(path.get(path.size() - 1), point) > 0) {
                path.add(point);
            }
        }
        if (path.size() < 2) {
            return;
        }

        List<PointOptions> run = new ArrayList<>();
        run.add(path.get(0));
        run.add(path.get(1));
        for (int i = 1; i < path.size() - 1; i++) {
            PointOptions before = path.get(i - 1);
            PointOptions corner = path.get(i);
            PointOptions after = path.get(i + 1);
            double bend = Utils.computeHeadingOffset(bearing(corner, after), -bearing(before, corner));
            Direction direction = direction(bend);
            if (direction == Direction.STRAIGHT) {
                run.add(after);
                continue;
            }
            maneuvers.add(straight(floorId, run));

            List<PointOptions> turnPoints = new ArrayList<>();
            turnPoints.add(before);
            turnPoints.add(corner);
            turnPoints.add(after);
            RouteManeuverOptions turn = new RouteManeuverOptions()
                    .floorId(floorId)
                    .direction(direction)
                    .turnManeuver(true)
                    .portalManeuver(false)
                    .distance(0)
                    .bearing((float) bearing(corner, after))
                    .points(turnPoints);
            if (landmarksEnabled) {
                turn.landmarkManeuverOptions(landmarks(before, corner, allPoints));
            }
            maneuvers.add(turn);

            run = new ArrayList<>();
            run.add(corner);
            run.add(after);
        }
        maneuvers.add(straight(floorId, run));
    }

    private static RouteManeuverOptions straight(long floorId, List<PointOptions> run) {
        double length = 0;
        for (int i = 1; i < run.size(); i++) {
            length += distance(run.get(i - 1), run.get(i));
        }
        return new RouteManeuverOptions()
                .floorId(floorId)
                .direction(Direction.STRAIGHT)
                .turnManeuver(false)
                .portalManeuver(false)
                .distance(length)
                .bearing((float) bearing(run.get(0), run.get(1)))
                .points(run);
    }

    /**
     * bend is the heading change in degrees, positive clockwise (to the right).
     */
    private static Direction direction(double bend) {
        double size = Math.abs(bend);
        if (size < STRAIGHT_THRESHOLD) {
            return Direction.STRAIGHT;
        }
        if (size < BEAR_THRESHOLD) {
            return bend > 0 ? Direction.BEAR_RIGHT : Direction.BEAR_LEFT;
        }
        return bend > 0 ? Direction.RIGHT : Direction.LEFT;
    }

    /**
     * A named corner is the turn's own (associated) landmark. Otherwise the nearest named point
     * on the floor within LANDMARK_RADIUS is, placed before, at or after the turn along the way
     * walked to it.
     */
    private static List<LandmarkManeuverOptions> landmarks(PointOptions before, PointOptions corner,
                                                           List<PointOptions> allPoints) {
        if (!TextUtils.isEmpty(corner.getName())) {
            LandmarkManeuverOptions landmark = new LandmarkManeuverOptions(corner.getName(),
                    LandmarkManeuverOptions.TYPE.ASSOCIATED_LANDMARK);
            landmark.setDistance(0);
            landmark.setPosition(LandmarkManeuverOptions.POSITION.AT);
            return Collections.singletonList(landmark);
        }
        PointOptions nearest = null;
        double nearestDistance = LANDMARK_RADIUS;
        for (PointOptions point : allPoints) {
            if (point.getFloorId() != corner.getFloorId() || TextUtils.isEmpty(point.getName())
                    || point.getLocation() == null) {
                continue;
            }
            double d = distance(corner, point);
            if (d <= nearestDistance) {
                nearest = point;
                nearestDistance = d;
            }
        }
        if (nearest == null) {
            return Collections.emptyList();
        }
        // How far past the corner the landmark lies, measured along the heading walked to it.
        double along = nearestDistance * Math.cos(Math.toRadians(
                bearing(corner, nearest) - bearing(before, corner)));
        LandmarkManeuverOptions landmark = new LandmarkManeuverOptions(nearest.getName(),
                LandmarkManeuverOptions.TYPE.LANDMARK);
        landmark.setDistance(nearestDistance);
        landmark.setPosition(Math.abs(along) <= LANDMARK_AT_DISTANCE ? LandmarkManeuverOptions.POSITION.AT
                : along < 0 ? LandmarkManeuverOptions.POSITION.BEFORE : LandmarkManeuverOptions.POSITION.AFTER);
        return Collections.singletonList(landmark);
    }

    private static double distance(PointOptions from, PointOptions to) {
        LatLng a = from.getLocation();
        LatLng b = to.getLocation();
        return Utils.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude);
    }

    private static double bearing(PointOptions from, PointOptions to) {
        return Utils.computeHeading(from.getLocation(), to.getLocation());
    }
}
