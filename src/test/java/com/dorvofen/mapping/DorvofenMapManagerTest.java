package com.dorvofen.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.dorvofen.mapping.manager.MappingProvider;
import com.dorvofen.mapping.model.Building;
import com.dorvofen.mapping.model.FloorOptions;
import com.dorvofen.mapping.model.PointOptions;
import com.dorvofen.standin.MappingServer;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DorvofenMapManagerTest {

    private MapFixture fixture;

    @Before
    public void setUp() {
        fixture = new MapFixture();
    }

    @Test
    public void addBuildingDownloadsDecryptsAndDrawsTheBuilding() {
        Building building = fixture.loadBuilding();

        assertEquals("Harbor Test Building", building.getName());
        List<FloorOptions> floors = building.getFloorOptions();
        assertEquals(2, floors.size());
        assertEquals(1, floors.get(0).getLevel());
        assertEquals(2, floors.get(1).getLevel());
        assertEquals(names(floors.get(0).getPoiOptions()), List.of("Entrance", "Cafe"));
        assertEquals(names(floors.get(1).getPoiOptions()), List.of("Gallery", "Storage"));
        assertEquals("Dining", building.getBuildingOptions().getTypes().get(1L).getDescription());

        // Drawn: the selected (initial, lowest) floor's POIs as markers, and its SVG floor plan as
        // a tile overlay on the first load.
        assertEquals(MappingServer.FLOOR_1, building.getSelectedFloor().getId());
        List<String> titles = new ArrayList<>();
        for (Marker marker : fixture.map.getGoogleMap().getMarkers()) {
            titles.add(marker.getTitle());
        }
        assertTrue(titles.containsAll(List.of("Entrance", "Cafe")));
        assertFalse(titles.contains("Gallery"));
        List<TileOverlay> overlays = fixture.map.getGoogleMap().getTileOverlays();
        assertEquals(1, overlays.size());

        // One bundle, one key (with the JWT), each floor plan fetched once.
        List<String> requests = fixture.server.requests();
        assertTrue(requests.contains("GET /location-provider-bundles/live/42/building.bndl 200"));
        assertTrue(requests.contains("GET /v3.0/keys 200"));
        assertEquals(1, requests.stream().filter(r -> r.equals("GET /maps/floor-101.svg 200")).count());

        // Stored in the MappingProvider.
        MapFixture.await(() -> count(MappingProvider.Companion.getCONTENT_URI_POIS()) == 4);
        // Network points by name: the stairs on both floors.
        MapFixture.await(() -> count(android.net.Uri.withAppendedPath(
                MappingProvider.Companion.getCONTENT_URI_POINTS(), "Stair")) == 2);
    }

    @Test
    public void secondAddUsesTheCachedBundle() {
        fixture.loadBuilding();
        fixture.server.clearRequests();

        Building again = fixture.loadBuilding();

        assertEquals(2, again.getFloorOptions().size());
        List<String> requests = fixture.server.requests();
        assertTrue(requests.contains("GET /location-provider-bundles/live/42/building.bndl 304"));
        assertFalse(requests.contains("GET /v3.0/keys 200"));
    }

    @Test
    public void unknownBuildingReachesOnFailure() {
        Object result = fixture.addBuilding(999);

        assertTrue(result instanceof Throwable);
        assertTrue(fixture.server.requests().contains("GET /location-provider-bundles/live/999/building.bndl 404"));
    }

    private int count(android.net.Uri uri) {
        try (Cursor cursor = fixture.activity.getContentResolver().query(uri, null, null, null, null)) {
            return cursor == null ? -1 : cursor.getCount();
        }
    }

    private static List<String> names(List<PointOptions> points) {
        List<String> names = new ArrayList<>();
        for (PointOptions point : points) {
            names.add(point.getName());
        }
        return names;
    }
}
