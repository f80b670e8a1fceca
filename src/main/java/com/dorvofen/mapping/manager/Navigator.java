package com.dorvofen.mapping.manager;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.dorvofen.core.PwLog;
import com.dorvofen.mapping.LoadedBuildingCache;
import com.dorvofen.mapping.DorvofenMap;
import com.dorvofen.mapping.bluedot.LocationManager;
import com.dorvofen.mapping.bluedot.RouteNavigator;
import com.dorvofen.mapping.model.Building;
import com.dorvofen.mapping.model.FloorOptions;
import com.dorvofen.mapping.model.Point;
import com.dorvofen.mapping.model.PointOptions;
import com.dorvofen.mapping.model.Route;
import com.dorvofen.mapping.model.RouteManeuverOptions;
import com.dorvofen.mapping.model.RouteOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives turn-by-turn navigation along one route. It hooks into the location manager so that each
 * location can be snapped onto the route before it is delivered. It also listens for floor changes
 * so the current maneuver's arrows show only on that maneuver's floor.
 */
public class Navigator implements LocationManager.ModifyLocationListener, Building.OnFloorChangedListener {
    private static final String TAG = Navigator.class.getSimpleName();

    /**
     * If a delay metadata value is added to the manifest, it must be greater
     * than or equal to MIN_DELAY but less than or equal to MAX_DELAY.
     */
    private static final int MIN_DELAY = 0;
    private static final int MAX_DELAY = 2000;
    private static final String METADATA_DELAY = "com.dorvofen.mapping.delay";

    private static final float DEFAULT_ACCURACY = 7;

    private RouteNavigator routeNavigator;
    private RouteOptions routeOptions;
    private Route route;
    private NavigationUtils.Maneuver currentManeuver;

    /**
     * Stays at MAX_DELAY unless the manifest supplies a value within MIN_DELAY..MAX_DELAY.
     */
    private int delay = MAX_DELAY;

    private final List<OnManeuverChangedListener> onManeuverChangedListeners = new ArrayList<>();
    private LatLng prevLatLng;

    private LocationManager locationManager;
    private DorvofenMapManager.Tolerance routeSnappingTolerance;
    /**
     * Zero until the first maneuver change. routeNavigator.shouldSwitch compares against this to
     * decide whether a location may switch the maneuver again.
     */
    private long locationManeuverChangeTimestamp = 0;

    private DorvofenMap map;

    /**
     * {@link #start()} must be called on an active navigator to enable turn-by-turn functionality.
     * {@link #stop()} must be called on an active navigator to disable turn-by-turn functionality and release any occupied resources.
     * @param locationManager (optional)
     */
    Navigator(DorvofenMap map, RouteOptions routeOptions, LocationManager locationManager) {
        this(map, routeOptions, locationManager, DorvofenMapManager.Tolerance.NORMAL);
    }

    /**
     * {@link #start()} must be called on an active navigator to enable turn-by-turn functionality.
     * {@link #stop()} must be called on an active navigator to disable turn-by-turn functionality and release any occupied resources.
     */
    Navigator(DorvofenMap map, RouteOptions routeOptions) {
        this(map, routeOptions, null, DorvofenMapManager.Tolerance.NORMAL);
    }

    /**
     * {@link #start()} must be called on an active navigator to enable turn-by-turn functionality.
     * {@link #stop()} must be called on an active navigator to disable turn-by-turn functionality and release any occupied resources.
     * @param locationManager (optional)
     */
    Navigator(DorvofenMap map, RouteOptions routeOptions, LocationManager locationManager,
              DorvofenMapManager.Tolerance routeSnappingTolerance) {
        this.map = map;
        this.routeOptions = routeOptions;


        if (map != null) {
            // Adds the route to the map at construction. start() re-adds it only if stop() has
            // since cleared it.
            this.route = map.addRoute(routeOptions);
        }

        this.locationManager = locationManager;
        this.routeSnappingTolerance = routeSnappingTolerance;
        if (locationManager != null) {
            // From here, every location passes through onNewLocation and may be rewritten onto the
            // route. stop() unregisters it.
            locationManager.setModifyLocationListener(this);
        }

        routeNavigator = new RouteNavigator(routeOptions);

        if (map != null && map.getContext() != null) {
            setDelay(map.getContext());
        }
    }

    /**
     * {@link #start()} must be called on an active navigator to enable turn-by-turn functionality.
     * {@link #stop()} must be called on an active navigator to disable turn-by-turn functionality and release any occupied resources.
     * @param locationManager (optional)
     */
    Navigator(Context context, RouteOptions routeOptions, LocationManager locationManager,
              DorvofenMapManager.Tolerance routeSnappingTolerance) {
        this.routeOptions = routeOptions;
        // With no map, the route is built from the building cache and nothing is drawn. start()
        // and setCurrentManeuver skip all map and camera work.
        this.map = null;
        if (context != null) {
            LoadedBuildingCache cache = LoadedBuildingCache.getCache();
            this.route = new Route(context, cache, routeOptions);
        }

        this.locationManager = locationManager;
        this.routeSnappingTolerance = routeSnappingTolerance;
        if (locationManager != null) {
            locationManager.setModifyLocationListener(this);
        }

        routeNavigator = new RouteNavigator(routeOptions);

        if (context != null) {
            setDelay(context);
        }
    }

    /**
     * Reads the delay from the application's manifest metadata, falling back to MAX_DELAY
     * when it is missing or out of range.
     */
    private void setDelay(Context context) {
        Bundle bundle = context.getApplicationInfo().metaData;

        int possibleDelay = MAX_DELAY;

        if (bundle != null) {
            possibleDelay = bundle.getInt(METADATA_DELAY, MAX_DELAY);
        }

        // A missing key yields MAX_DELAY. An out-of-range value such as -5 or 3000 is ignored, and
        // delay keeps its current value.
        if (possibleDelay >= MIN_DELAY && possibleDelay <= MAX_DELAY) {
            delay = possibleDelay;
        }

        PwLog.d(TAG, "Using delay : " + delay);
    }

    public RouteOptions getRoute() {
        return routeOptions;
    }

    public List<RouteManeuverOptions> getManeuvers() {
        return routeOptions.getManeuvers();
    }

    public void addOnManeuverChangedListener(OnManeuverChangedListener onManeuverChangedListener) {
        onManeuverChangedListeners.add(onManeuverChangedListener);
    }

    public void removeOnManeuverChangedListener(OnManeuverChangedListener onManeuverChangedListener) {
        onManeuverChangedListeners.remove(onManeuverChangedListener);
    }

    public void start() {
        if (map != null) {
            // route is null after stop(), so re-adding it here lets a stopped navigator be started
            // again.
            if (route == null) {
                route = map.addRoute(routeOptions);
            }
            route.setVisible(true);
        }

        if (locationManager != null) {
            // Floor-change arrow toggling only works when a location manager was given.
            locationManager.addFloorChangedListener(this);
            locationManager.setModifyLocationListener(this);
        }

    }

    @Override
    public void onFloorChanged(Building building, long newFloorId) {
        if (currentManeuver != null) {
            // Only show the current maneuver's arrows when its floor is the one displayed.
            if (newFloorId != currentManeuver.maneuver.getFloorId()) {

                setManeuverArrowVisibility(false);
            } else {

                setManeuverArrowVisibility(true);
            }
        }
    }

    private void setManeuverArrowVisibility(boolean visible) {
        // An arrow and its line are toggled together, and only when both exist.
        if (currentManeuver.maneuverArrow != null && currentManeuver.maneuverLine != null) {
            currentManeuver.maneuverArrow.setVisible(visible);
            currentManeuver.maneuverLine.setVisible(visible);
        }

        if (currentManeuver.directionArrow != null && currentManeuver.directionLine != null) {
            currentManeuver.directionArrow.setVisible(visible);
            currentManeuver.directionLine.setVisible(visible);
        }
    }

    public void stop() {
        // Undoes start() and the last setCurrentManeuver: removes the route and the drawn
        // maneuver, then detaches both listeners.
        if (route != null) {
            route.remove();
            route = null;
        }

        if (currentManeuver != null) {
            currentManeuver.remove();
            currentManeuver = null;
        }

        if (locationManager != null) {
            locationManager.removeFloorChangedListener(this);
            locationManager.setModifyLocationListener(null);
        }

    }

    /**
     * @deprecated use {@link #stop()} instead.
     */
    @Deprecated
    public void terminate() {
        stop();
    }

    public NavigationUtils.Maneuver getCurrentManeuver() {
        return currentManeuver;
    }

    public void setCurrentManeuver(int position) {
        // Recorded for manual and location-driven changes alike, so shouldSwitch always measures
        // from the latest change.
        locationManeuverChangeTimestamp = System.currentTimeMillis();

        if (currentManeuver != null) {
            currentManeuver.remove();
        }

        // Floor selection and camera below use this maneuver at the original position, even when
        // the drawn one is advanced.
        RouteManeuverOptions maneuver = routeNavigator.getManeuver(position);

        int index = position;
        // For any non-straight maneuver, the next one is drawn and reported instead, unless this
        // is the last. With 5 maneuvers, a turn at 3 draws and reports 4, while a turn at 4 stays
        // at 4.
        if (maneuver.getDirection() != RouteManeuverOptions.Direction.STRAIGHT) {
            index = index + 1;
            if (index < routeOptions.getManeuvers().size()) {
                position = index;
            }
        }

        if (map != null) {
            currentManeuver = NavigationUtils.drawManeuver(map, routeOptions.getManeuvers(), position);

            /*
            * if the building is on another floor, try to set that floor on the building
            */
            long floorId = maneuver.getFloorId();
            List<Building> buildings = map.getBuildings();

            // Every building not already showing the maneuver's floor switches to the level of the
            // matching floor id. Buildings without that floor are left as they are.
            for (Building building : buildings) {
                if (building.getSelectedFloor() == null || floorId != building.getSelectedFloor().getId()) {
                    for (FloorOptions floorOptions : building.getFloorOptions()) {
                        if (floorId == floorOptions.getId()) {
                            building.selectFloor(floorOptions.getLevel());
                            break;
                        }
                    }
                }
            }

            //Update camera point & angle if necessary...
            if (!maneuver.getPoints().isEmpty()) {
                LatLngBounds.Builder builder = LatLngBounds.builder();
                for (PointOptions point : maneuver.getPoints()) {
                    builder.include(point.getLocation());
                }

                // Keeps the current zoom and tilt. It only moves the target to the maneuver's
                // first point and rotates to its bearing.
                CameraPosition position1 =
                        CameraPosition.builder(map.getGoogleMap().getCameraPosition()).target(maneuver.getPoints().get(0).getLocation()).bearing(maneuver.bearing()).build();
                map.getGoogleMap().animateCamera(CameraUpdateFactory.newCameraPosition(position1));
            }
        }

        PwLog.d(TAG, "Notifying onManeuverChanged listeners -- position = " + position);
        // Listeners are notified even when there is no map, with the possibly advanced position.
        for (OnManeuverChangedListener listener : onManeuverChangedListeners) {
            listener.onManeuverChanged(this, position);
        }
    }

    @Override
    public void onNewLocation(Location location) {
        // route must be non-null here.
        LatLng snappedLatLng = locationWithinRouteThreshold(route, location);
        // Non-null snapped location indicates that location is within threshold
        if (snappedLatLng != null) {
            location.setLatitude(snappedLatLng.latitude);
            location.setLongitude(snappedLatLng.longitude);
        }

        // The else branch runs only when the location did not snap. So onRouteSnapFailed fires
        // only in that case.
        if (snappedLatLng != null && routeNavigator.shouldSwitch(locationManeuverChangeTimestamp)) {
            // look the maneuver up by segment first, then fall back to a lookup by position
            int newPosition = routeNavigator.getPositionBySegment(snappedLatLng);
            // -1 means no maneuver was found by that lookup.
            if (newPosition == -1) {
                newPosition = routeNavigator.getPosition(snappedLatLng);
            }

            if (newPosition != -1) {
                // A maneuver on a different floor than the reported one is not made current.
                if (onSameFloor(location, routeOptions.getManeuvers().get(newPosition))) {
                    setCurrentManeuver(newPosition);
                }

                // corner case where last maneuver is floor change and user walks into it
                // if it is the last maneuver then try forcing it again
                if (newPosition == getManeuvers().size() - 1 && getManeuvers().get(newPosition).getDirection() == RouteManeuverOptions.Direction.FLOOR_CHANGE) {
                    setCurrentManeuver(newPosition);
                }
            }
        } else if (snappedLatLng == null && !onManeuverChangedListeners.isEmpty()) {
            for (OnManeuverChangedListener listener : onManeuverChangedListeners) {
                listener.onRouteSnapFailed();
            }
        }
    }

    /**
     * Whether the location is on the maneuver's floor; true when the location carries no floor.
     */
    private boolean onSameFloor(Location location, RouteManeuverOptions routeManeuverOptions) {
        // Locations with no extras or no floor key are treated as being on any floor.
        if (location.getExtras() == null) {
            return true;
        }
        //No floor, so return true
        if (!location.getExtras().containsKey("com.dorvofen.location.LocationExtras.FloorId")) {
            return true;
        }
        return location.getExtras().getLong("com.dorvofen.location.LocationExtras.FloorId")
                == routeManeuverOptions.getFloorId();
    }

    /**
     * Check a location return latlng point on route within the threshold distance.
     * Uses internal route tolerance to determine snapping
     */
    private LatLng locationWithinRouteThreshold(Route route, Location location) {
        if (location == null) {
            return null;
        }

        // With snapping off, the raw position counts as snapped, so every location is eligible to
        // switch maneuvers.
        if (routeSnappingTolerance == DorvofenMapManager.Tolerance.OFF) {
            return new LatLng(location.getLatitude(), location.getLongitude());
        }

        // Snap radius = accuracy × tolerance multiplier, with 7 m used when accuracy is 0 or
        // negative. For example, accuracy 5 and a multiplier of 2 snap anything within 10 m.
        float tolerance = location.getAccuracy() > 0 ? location.getAccuracy() : DEFAULT_ACCURACY;
        List<LatLng> latLngs = new ArrayList<>();
        for (Point point : route.getPoints()) {
            latLngs.add(point.getLocation());
        }
        // Converts to planar x/y so segment projection can be done with 2D vector math.
        List<Vector2D> pointList = Utils.convertToPoint(latLngs);

        double x = Utils.lon2x(location.getLongitude());
        double y = Utils.lat2y(location.getLatitude());

        Vector2D userLocation = new Vector2D(x, y);
        Vector2D closestPoint = getClosestCoordinateOnRoute(userLocation, pointList);

        // A route with fewer than two points gives a null closest point. That maps to
        // Float.MAX_VALUE, which never snaps.
        float value = distanceBetweenLocationAndPoint(new LatLng(location.getLatitude(),
                location.getLongitude()), closestPoint);

        if (value >= 0 && value <= tolerance * routeSnappingTolerance.getValue()) {
            // Returns the projected point on the route, converted back to lat/lng.
            return new LatLng(Utils.y2lat(closestPoint.y), Utils.x2lng(closestPoint.x));
        }

        return null;
    }

    private float distanceBetweenLocationAndPoint(LatLng userLocation, Vector2D closestPoint) {
        float value;

        if (userLocation == null || closestPoint == null) {
            value = Float.MAX_VALUE;
        } else {
            try {
                float[] results = new float[1];
                Location.distanceBetween(userLocation.latitude, userLocation.longitude,
                        Utils.y2lat(closestPoint.y), Utils.x2lng(closestPoint.x), results);
                value = results[0];
            } catch (Exception e) {
                PwLog.e(TAG, "Error occurs in distanceBetweenLocationAndPoint: " + e.getMessage(), e);
                value = Float.MAX_VALUE;
            }
        }

        return value;
    }

    private float distanceBetweenLocations(LatLng lat1, LatLng lat2) {
        float value;

        if (lat1 == null || lat2 == null) {
            value = Float.MAX_VALUE;
        } else {
            try {
                float[] results = new float[1];
                Location.distanceBetween(lat1.latitude, lat1.longitude,
                        lat2.latitude, lat2.longitude, results);
                value = results[0];
            } catch (Exception e) {
                PwLog.e(TAG, "Error occurs in distanceBetweenLocationAndPoint: " + e.getMessage(), e);
                value = Float.MAX_VALUE;
            }
        }

        return value;
    }

    /**
     * Returns the nearest point on any segment of the polyline. Returns null for an empty list,
     * and also for a single point, since the loop needs at least one segment.
     */
    private Vector2D getClosestCoordinateOnRoute(Vector2D enteredPoint, List<Vector2D> pathCoordinates) {
        if (enteredPoint == null) {
            throw new IllegalArgumentException("searchPoint can't be null");
        }

        if (pathCoordinates == null) {
            throw new IllegalArgumentException("routePoints can't be null");
        }

        if (pathCoordinates.isEmpty()) {
            return null;
        }

        Vector2D possibleNewPoint;
        Vector2D p1, p2, ep, e;
        double u, rlength2, d1, d2;
        int i, len = pathCoordinates.size();
        Vector2D currentLocation = null;

        for (i = 0; i < len - 1; i++) {
            p1 = pathCoordinates.get(i);
            p2 = pathCoordinates.get(i + 1);

            e = p2.subtract(p1);
            ep = new Vector2D();
            ep.x = enteredPoint.x - p1.x;
            ep.y = enteredPoint.y - p1.y;

            rlength2 = e.length();
            // rlength2 holds the plain length, hence the squaring. u is the fraction along p1→p2.
            // For p1=(0,0), p2=(10,0) and a point at (4,3), u=0.4 and the projection is (4,0).
            u = ep.dotProduct(e) / (rlength2 * rlength2);

            // get the closest point
            if (u < 0) {
                possibleNewPoint = p1;
            } else if (u > 1) {
                possibleNewPoint = p2;
            } else {
                Vector2D projected = p1.add(p2.subtract(p1).multiply(u));
                possibleNewPoint = new Vector2D();
                possibleNewPoint.x = projected.x;
                possibleNewPoint.y = projected.y;
            }

            d1 = distanceBetweenVector2D(enteredPoint, possibleNewPoint);
            // currentLocation starts null, giving Double.MAX_VALUE, so the first segment's
            // candidate is always taken. The strict < keeps the earlier segment on ties.
            d2 = distanceBetweenVector2D(enteredPoint, currentLocation);

            if (d1 < d2) {
                currentLocation = possibleNewPoint;
            }
        }

        return currentLocation;
    }

    private double distanceBetweenVector2D(Vector2D vector1, Vector2D vector2) {
        double value = Double.MAX_VALUE;

        // A null vector yields Double.MAX_VALUE, so it never counts as closest.
        if (vector1 != null && vector2 != null) {
            value = Math.sqrt((vector2.x - vector1.x) * (vector2.x - vector1.x)
                    + (vector2.y - vector1.y) * (vector2.y - vector1.y));
        }

        return value;
    }

    /**
     * Callbacks fired from setCurrentManeuver and onNewLocation.
     */
    public interface OnManeuverChangedListener {
        public void onManeuverChanged(Navigator navigator, int position);

        public void onRouteSnapFailed();
    }

}
