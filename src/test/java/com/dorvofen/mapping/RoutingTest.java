package com.dorvofen.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorvofen.mapping.manager.Router;
import com.dorvofen.mapping.model.PointOptions;
import com.dorvofen.mapping.model.RouteManeuverOptions;
import com.dorvofen.mapping.model.RouteManeuverOptions.Direction;
import com.dorvofen.standin.MappingServer;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** findRoutes as WayfindingActivity calls it, on the made building (see MappingServer). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoutingTest {
    private static final long CAFE = 6;
    private static final long GALLERY = 14;
    private static final long STORAGE = 15;

    private MapFixture fixture;
    private LatLng entrance;

    @Before
    public void setUp() {
        fixture = new MapFixture();
        fixture.loadBuilding();
        double[] latLng = MappingServer.latLng(0, 0);
        entrance = new LatLng(latLng[0], latLng[1]);
    }

    @Test
    public void routeFromAPositionTakesTheStairsAndTurnsWhereThePathBends() {
        Router router = fixture.manager.findRoutes(entrance, GALLERY, MappingServer.FLOOR_1, false);

        List<RouteManeuverOptions> maneuvers = router.shortestRoute().getManeuvers();
        assertEquals(List.of(Direction.STRAIGHT, Direction.FLOOR_CHANGE, Direction.STRAIGHT, Direction.LEFT,
                Direction.STRAIGHT), directions(maneuvers));
        assertEquals(50, maneuvers.get(0).getDistance(), 1);
        assertEquals(20, maneuvers.get(2).getDistance(), 1);
        assertEquals(30, maneuvers.get(4).getDistance(), 1);
        RouteManeuverOptions floorChange = maneuvers.get(1);
        assertTrue(floorChange.isPortalManeuver());
        assertEquals("Stairs", last(floorChange.getPoints()).getName());
        assertEquals(2, last(floorChange.getPoints()).getLevel());
        assertEquals(MappingServer.FLOOR_2, floorChange.getFloorId());
        assertTrue(maneuvers.get(3).isTurnManeuver());
        assertEquals(2, router.shortestRoute().getSteps().size());
    }

    @Test
    public void accessibleRouteTakesTheElevator() {
        Router router = fixture.manager.findRoutes(entrance, GALLERY, MappingServer.FLOOR_1, true);

        List<RouteManeuverOptions> maneuvers = router.shortestRoute().getManeuvers();
        assertEquals(List.of(Direction.STRAIGHT, Direction.RIGHT, Direction.STRAIGHT, Direction.LEFT,
                Direction.STRAIGHT, Direction.FLOOR_CHANGE, Direction.STRAIGHT, Direction.RIGHT, Direction.STRAIGHT),
                directions(maneuvers));
        assertEquals("Elevator", last(maneuvers.get(5).getPoints()).getName());
        assertTrue(router.shortestRoute().isAccessible());
    }

    @Test
    public void routeBetweenTwoPoisOnOneFloor() {
        Router router = fixture.manager.findRoutes(1, CAFE, false);

        List<RouteManeuverOptions> maneuvers = router.shortestRoute().getManeuvers();
        assertEquals(List.of(Direction.STRAIGHT, Direction.RIGHT, Direction.STRAIGHT), directions(maneuvers));
        assertEquals(30, maneuvers.get(0).getDistance(), 1);
        assertEquals(70, maneuvers.get(2).getDistance(), 1);
        assertEquals(CAFE, last(maneuvers.get(2).getPoints()).getId());
    }

    @Test
    public void noRouteWherePointsAreNotConnected() {
        assertNull(fixture.manager.findRoutes(entrance, STORAGE, MappingServer.FLOOR_1, false));
        assertNull(fixture.manager.findRoutes(1, 999, false));
    }

    static List<Direction> directions(List<RouteManeuverOptions> maneuvers) {
        List<Direction> directions = new ArrayList<>();
        for (RouteManeuverOptions maneuver : maneuvers) {
            directions.add(maneuver.getDirection());
        }
        return directions;
    }

    private static PointOptions last(List<PointOptions> points) {
        return points.get(points.size() - 1);
    }
}
