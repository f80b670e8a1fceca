/*
 * Builds a route's points, maneuvers and steps from a RouteOptions and decides which step lines
 * are shown. Each step registers this route as a floor-change listener on its building when that
 * building is found. onFloorChanged records the building's current floor. displaySteps then shows
 * a step only when the route is visible and the step's floor is its building's current floor.
 * setVisible and onFloorChanged both end in displaySteps, so each call recomputes every step from
 * the flag and the floor map. The Context constructor makes steps without map lines, while the
 * DorvofenMap constructor draws one polyline per step.
 */
package com.dorvofen.mapping.model;

import android.content.Context;

import androidx.collection.LongSparseArray;

import com.dorvofen.mapping.LoadedBuildingCache;
import com.dorvofen.mapping.DorvofenMap;

import java.util.ArrayList;
import java.util.List;

public class Route implements Building.OnFloorChangedListener {

    private final List<Point> points;

    private final List<RouteManeuver> maneuvers;

    private final List<RouteStep> steps;

    /**
     * Last floor id reported per building id through onFloorChanged. A building with no entry has
     * no current floor, so its steps stay hidden.
     */
    private final LongSparseArray<Long> currentFloorByBuilding = new LongSparseArray<Long>();

    private long id;

    private long startPointId;

    private long endPointId;

    private boolean isAccessible;

    /**
     * Starts false, so no step line is shown until setVisible(true) is called.
     */
    private boolean visible = false;

    /**
     * Builds the route without a map: points and maneuvers get only the Context, and steps are
     * created with no polyline, so their setVisible calls do nothing.
     */
    public Route(Context context, LoadedBuildingCache loadedBuildings, RouteOptions options) {
        // Create the basic route information.
        id = options.getId();
        startPointId = options.getStartPointId();
        endPointId = options.getEndPointId();
        isAccessible = options.isAccessible();

        // Create the route points.
        this.points = new ArrayList<>(options.getPoints().size());
        for (PointOptions pointOptions : options.getPoints()) {
            this.points.add(new Point(context, pointOptions));
        }

        // Create the route maneuvers.
        this.maneuvers = new ArrayList<>(options.getManeuvers().size());
        for (RouteManeuverOptions maneuverOptions : options.getManeuvers()) {
            this.maneuvers.add(new RouteManeuver(context, maneuverOptions));
        }

        // Create the steps.
        this.steps = new ArrayList<>(options.getSteps().size());
        for (RouteStepOptions stepOptions : options.getSteps()) {
            RouteStep routeStep = new RouteStep(stepOptions);
            this.steps.add(routeStep);
            // Buildings the cache returns as null are skipped, so their steps never receive floor
            // updates. A building holding several steps is asked to add this listener once per
            // step.
            Building associatedBuilding = loadedBuildings.getBuilding(routeStep.getBuildingId());
            if (associatedBuilding != null) {
                associatedBuilding.addOnFloorChangedListener(this);
            }
        }
    }

    /**
     * Builds the route against a live map; each RouteStep adds its polyline to the map as it is
     * created, before any visibility is applied here.
     */
    public Route(DorvofenMap map, RouteOptions options) {
        // Create the basic route information.
        id = options.getId();
        startPointId = options.getStartPointId();
        endPointId = options.getEndPointId();
        isAccessible = options.isAccessible();

        // Create the route points.
        this.points = new ArrayList<>(options.getPoints().size());
        for (PointOptions pointOptions : options.getPoints()) {
            this.points.add(new Point(map, pointOptions));
        }

        // Create the route maneuvers.
        this.maneuvers = new ArrayList<>(options.getManeuvers().size());
        for (RouteManeuverOptions maneuverOptions : options.getManeuvers()) {
            this.maneuvers.add(new RouteManeuver(map, maneuverOptions));
        }

        // Create the steps.
        this.steps = new ArrayList<>(options.getSteps().size());
        for (RouteStepOptions stepOptions : options.getSteps()) {
            RouteStep routeStep = new RouteStep(map, stepOptions);
            this.steps.add(routeStep);
            Building associatedBuilding = map.getBuilding(routeStep.getBuildingId());
            if (associatedBuilding != null) {
                associatedBuilding.addOnFloorChangedListener(this);
            }
        }
    }

    public long getId() {
        return id;
    }

    public long getStartPointId() {
        return startPointId;
    }

    public long getEndPointId() {
        return endPointId;
    }

    public boolean isAccessible() {
        return isAccessible;
    }

    /**
     * Returns the internal list itself, so changes made by callers affect this route.
     */
    public List<Point> getPoints() {
        return points;
    }

    public List<RouteManeuver> getManeuvers() {
        return maneuvers;
    }

    public List<RouteStep> getSteps() {
        return steps;
    }

    /**
     * Stores the flag and recomputes every step, so hiding the route hides all steps and showing
     * it shows only those on their building's current floor.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        displaySteps();
    }

    private void displaySteps() {
        for (RouteStep step : steps) {
            long stepBuildingId = step.getBuildingId();
            // Long.MIN_VALUE is the fallback when no floor has been reported for the building, and
            // it matches no step unless the step's floor id is itself Long.MIN_VALUE. Example:
            // building 7 last reported floor 3, so a step on floor 3 is shown and one on floor 4
            // is hidden.
            Long currentFloorId = currentFloorByBuilding.get(stepBuildingId,
                    Long.MIN_VALUE);
            // The boxed Long is unboxed for the comparison, so floor ids are compared by value.
            step.setVisible(visible && currentFloorId == step.getFloorId());
        }
    }

    /**
     * Removes each step's polyline from the map; steps made without a map have no line and are
     * skipped inside RouteStep.remove.
     */
    public void remove() {
        for (RouteStep step : steps) {
            step.remove();
        }
    }

    @Override
    public void onFloorChanged(Building building, long newFloorId) {
        // Overwrites the building's previous floor and then recomputes every step, including steps
        // in other buildings, whose result stays the same.
        currentFloorByBuilding.put(building.getId(), newFloorId);
        displaySteps();
    }
}
