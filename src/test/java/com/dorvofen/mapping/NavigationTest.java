/*
 * Tests route navigation on the building loaded by MapFixture. The first test finds a route,
 * starts a Navigator on it, feeds location fixes through the fixture and checks three things: the
 * maneuver positions the navigator reports to its listener, the lines and arrows drawn on the
 * GoogleMap, and the camera position. It also checks that stopping and restarting the navigator
 * resets them. The listener appends each report to a shared list, so the assertions read the whole
 * sequence in order. The second test checks on its own that RouteNavigator places a point on the
 * maneuver whose segment contains it.
 */
package com.dorvofen.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorvofen.mapping.bluedot.RouteNavigator;
import com.dorvofen.mapping.manager.Navigator;
import com.dorvofen.mapping.model.Building;
import com.dorvofen.mapping.model.PointOptions;
import com.dorvofen.mapping.model.RouteManeuverOptions;
import com.dorvofen.mapping.model.RouteOptions;
import com.dorvofen.standin.MappingServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NavigationTest {

    @Test
    public void locationUpdatesMoveAlongTheManeuvers() throws InterruptedException {
        MapFixture fixture = new MapFixture();
        Building building = fixture.loadBuilding();
        fixture.manager.setLocationProvider(fixture.gps(), building);
        fixture.manager.setMyLocationEnabled(true);
        // MappingServer.latLng turns x/y metre offsets in the building into a [latitude,
        // longitude] pair, so the route starts at the building's origin on floor 1 and goes to
        // point 14.
        double[] start = MappingServer.latLng(0, 0);
        // Entrance to Gallery: straight 50 m, stairs up, straight 20 m, left, straight 30 m.
        RouteOptions route = fixture.manager.findRoutes(new LatLng(start[0], start[1]), 14,
                MappingServer.FLOOR_1, false).shortestRoute();

        Navigator navigator = fixture.manager.navigate(route);
        // Holds every listener call in arrival order, with -1 marking a failed snap, so one list
        // can show both kinds of outcome.
        List<Integer> positions = new ArrayList<>();
        navigator.addOnManeuverChangedListener(new Navigator.OnManeuverChangedListener() {
            @Override
            public void onManeuverChanged(Navigator n, int position) {
                positions.add(position);
            }

            @Override
            public void onRouteSnapFailed() {
                positions.add(-1);
            }
        });
        navigator.start();
        GoogleMap googleMap = fixture.map.getGoogleMap();
        // One route line per step (floor).
        assertEquals(2, googleMap.getPolylines().size());

        // The first fix at (1, 20) m on floor 1 lies on the first straight and produces a single
        // report of position 0.
        fixture.locate(1, 20, MappingServer.FLOOR_1);
        assertEquals(List.of(0), positions);
        // The first straight: its line and arrow, and the camera on its start.
        assertFalse(googleMap.getPolygons().isEmpty());
        assertEquals(route.getManeuvers().get(0).getPoints().get(0).getLocation(),
                googleMap.getCameraPosition().target);
        // On the route again before a maneuver may change: snapped, so no failure.
        fixture.locate(1, 25, MappingServer.FLOOR_1);
        assertEquals(List.of(0), positions);

        Thread.sleep(600); // a maneuver may change at most every 500 ms
        // A fix at (20, 70) m on floor 2 lies on the last straight. Counting the route's maneuvers
        // (straight 0, stairs 1, straight 2, left 3, straight 4), that is index 4. The navigator
        // jumps there directly without reporting 1 to 3, and the selected floor follows the fix.
        fixture.locate(20, 70, MappingServer.FLOOR_2);
        assertEquals(List.of(0, 4), positions);
        assertEquals(MappingServer.FLOOR_2, building.getSelectedFloor().getId());

        // Far from the route: no snap.
        Thread.sleep(600);
        fixture.locate(90, 10, MappingServer.FLOOR_2);
        // Only the latest entry is read, because the exact number of reports before the failure is
        // not fixed.
        assertEquals(-1, (int) positions.get(positions.size() - 1));

        // Stopping removes every route drawing from the map, both the arrow polygons and the
        // per-floor lines.
        navigator.stop();
        assertTrue(googleMap.getPolygons().isEmpty());
        assertEquals(0, googleMap.getPolylines().size());

        // Started again, it snaps again.
        navigator.start();
        Thread.sleep(600);
        // The sleep above lets the throttle window pass, so after the restart a fix on the first
        // straight snaps and reports position 0 again.
        fixture.locate(1, 20, MappingServer.FLOOR_1);
        assertEquals(0, (int) positions.get(positions.size() - 1));
        navigator.stop();
    }

    @Test
    public void aPointIsOnTheManeuverWhoseSegmentHoldsIt() {
        // Two straights along one west-east line: 0 to 10 m, then 10 to 20 m.
        RouteOptions route = new RouteOptions().maneuvers(List.of(straight(0, 10), straight(10, 20)));
        // x = 15 m lies past the first segment's end at 10 m and inside the second segment's 10 to
        // 20 m, so the expected position is 1.
        double[] point = MappingServer.latLng(15, 0);

        assertEquals(1, new RouteNavigator(route).getPositionBySegment(new LatLng(point[0], point[1])));
    }

    /**
     * Builds a maneuver of two points on the line y = 0, from fromX to toX metres. No direction is
     * set, because only the segment geometry is used here.
     */
    private static RouteManeuverOptions straight(double fromX, double toX) {
        double[] from = MappingServer.latLng(fromX, 0);
        double[] to = MappingServer.latLng(toX, 0);
        return new RouteManeuverOptions().points(List.of(
                new PointOptions().location(new LatLng(from[0], from[1])),
                new PointOptions().location(new LatLng(to[0], to[1]))));
    }
}
