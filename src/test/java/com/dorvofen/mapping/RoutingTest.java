/*
 * Checks the routes that findRoutes builds between two point ids of the building MapFixture loads.
 * setUp loads a fresh building before each test. The test checks the order of maneuver directions,
 * the lengths of the first and last straights to within 1 m, and that the route ends on the
 * requested point. It also checks that an unknown destination id yields null instead of a Router.
 */
package com.dorvofen.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.dorvofen.mapping.manager.Router;
import com.dorvofen.mapping.model.PointOptions;
import com.dorvofen.mapping.model.RouteManeuverOptions;
import com.dorvofen.mapping.model.RouteManeuverOptions.Direction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** findRoutes between two of the made building's points (see MappingServer). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoutingTest {
    /**
     * Id of the destination point in the loaded building. The route starts at point id 1.
     */
    private static final long CAFE = 6;

    private MapFixture fixture;

    @Before
    public void setUp() {
        fixture = new MapFixture();
        fixture.loadBuilding();
    }

    @Test
    public void routeBetweenTwoPoisOnOneFloor() {
        Router router = fixture.manager.findRoutes(1, CAFE, false);

        List<RouteManeuverOptions> maneuvers = router.shortestRoute().getManeuvers();
        assertEquals(List.of(Direction.STRAIGHT, Direction.RIGHT, Direction.STRAIGHT), directions(maneuvers));
        // The delta of 1 accepts 29 to 31 m, so small rounding in the distance calculation does
        // not fail the test.
        assertEquals(30, maneuvers.get(0).getDistance(), 1);
        assertEquals(70, maneuvers.get(2).getDistance(), 1);
        // The last point of the last maneuver carries the destination's id.
        assertEquals(CAFE, last(maneuvers.get(2).getPoints()).getId());
        // A point the building doesn't have: no route.
        assertNull(fixture.manager.findRoutes(1, 999, false));
    }

    /**
     * Copies each maneuver's direction in list order, so comparing the result with a list checks
     * the order as well as the members.
     */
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
