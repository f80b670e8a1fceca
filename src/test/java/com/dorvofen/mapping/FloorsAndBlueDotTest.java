/*
 * Checks three things on a loaded building: the tile overlay drawn from the floor plan, the blue
 * dot driven by the GPS provider, and location sharing with other devices. Before each test, setUp
 * loads the building, attaches the GPS provider and sets the location mode. Each test then feeds
 * fixes through fixture.locate, which simulates a platform location carrying a floor id extra and
 * runs the main looper. Results that appear asynchronously are polled with MapFixture.await.
 */
package com.dorvofen.mapping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;

import com.dorvofen.mapping.bluedot.SharedLocationCallback;
import com.dorvofen.mapping.model.Building;
import com.dorvofen.mapping.model.SharedLocation;
import com.dorvofen.standin.MappingServer;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FloorsAndBlueDotTest {

    private MapFixture fixture;
    private Building building;

    @Before
    public void setUp() {
        fixture = new MapFixture();
        building = fixture.loadBuilding();
        // As WayfindingActivity: provider, locate-me mode.
        fixture.manager.setLocationProvider(fixture.gps(), building);
        fixture.manager.setMyLocationMode(1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theFloorPlanIsDrawnIntoTiles() {
        // One overlay, drawn from the selected floor's SVG (a #eeeeee square over the floor) into PNG
        // tiles, kept in the disk cache.
        List<TileOverlay> overlays = fixture.map.getGoogleMap().getTileOverlays();
        assertEquals(1, overlays.size());
        // This is the point 50 m east and 50 m north of the building's corner.
        double[] middle = MappingServer.latLng(50, 50);
        int zoom = 21;
        // Web Mercator tile coordinates at zoom 21, where 1 << 21 = 2097152 tiles per side: x =
        // (lon + 180) / 360 · 2^zoom and y = (1 − ln(tan φ + sec φ) / π) / 2 · 2^zoom. The integer
        // part picks the tile and the fraction gives the position inside it.
        double x = (middle[1] + 180) / 360 * (1 << zoom);
        double lat = Math.toRadians(middle[0]);
        double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * (1 << zoom);
        Tile tile = overlays.get(0).getTileProvider().getTile((int) x, (int) y, zoom);
        Bitmap png = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        // The fractional part scaled by the bitmap size gives the pixel under the middle point,
        // which must be opaque #eeeeee.
        assertEquals(0xffeeeeee, png.getPixel((int) (x % 1 * png.getWidth()), (int) (y % 1 * png.getHeight())));
        // Requesting the same tile a second time must return identical bytes.
        assertArrayEquals(tile.data, overlays.get(0).getTileProvider().getTile((int) x, (int) y, zoom).data);
    }

    @Test
    public void blueDotShowsTheProvidersLocationOnItsFloor() {
        List<Location> updates = new ArrayList<>();
        // Collects every location update the manager passes on, so the number of updates can be
        // checked.
        fixture.manager.addLocationUpdateListener(updates::add);
        fixture.manager.setMyLocationEnabled(true);

        fixture.locate(20, 80, MappingServer.FLOOR_2);
        // The dot marker is added asynchronously, so the test waits until it exists.
        MapFixture.await(() -> blueDot() != null);

        // The floor id carried by the fix has switched the building's selected floor.
        assertEquals(MappingServer.FLOOR_2, building.getSelectedFloor().getId());
        Marker dot = blueDot();
        assertTrue(dot.isVisible());
        double[] expected = MappingServer.latLng(20, 80);
        // A tolerance of 1e-7 degrees is about a centimetre.
        assertEquals(expected[0], dot.getPosition().latitude, 1e-7);
        assertEquals(expected[1], dot.getPosition().longitude, 1e-7);
        // The first circle on the map is taken as the accuracy circle.
        Circle accuracy = fixture.map.getGoogleMap().getCircles().get(0);
        assertTrue(accuracy.isVisible());
        // A single fix must produce exactly one update.
        assertEquals(1, updates.size());
        assertEquals(expected[0], fixture.manager.getCurrentLocation().getLatitude(), 1e-7);

        fixture.manager.setMyLocationEnabled(false);
        assertFalse(dot.isVisible());
        // Disabling my-location must also remove the GPS location request.
        assertTrue(shadowOf(fixture.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void sharesItsLocationAndRetrievesTheOthersOnItsFloor() throws Exception {
        fixture.manager.setMyLocationEnabled(true);
        // Seeds the server with another device on the same building and floor, so retrieval has
        // something to return.
        fixture.server.putDeviceLocation(new JSONObject().put("buildingId", MappingServer.BUILDING_ID)
                .put("floorId", MappingServer.FLOOR_2).put("deviceId", "friend").put("displayName", "Friend")
                .put("location", new JSONObject().put("latitude", 36.1).put("longitude", -115.17)));

        fixture.manager.startSharingUserLocation("me", "phone");
        fixture.manager.startRetrievingSharedLocations(new SharedLocationCallbackRecorder());
        fixture.locate(20, 60, MappingServer.FLOOR_2);
        // Two entries means the friend plus this device's shared fix; the recorder must also have
        // seen the friend.
        MapFixture.await(() -> fixture.server.deviceLocations().size() == 2 && received.get() != null);

        JSONObject mine = null;
        // This device's entry is found by the display name "me" passed to
        // startSharingUserLocation.
        for (JSONObject location : fixture.server.deviceLocations().values()) {
            if ("me".equals(location.optString("displayName"))) {
                mine = location;
            }
        }
        // The shared floor is the one carried by the simulated fix.
        assertEquals(MappingServer.FLOOR_2, mine.getLong("floorId"));
        boolean friendSeen = false;
        for (SharedLocation location : received.get()) {
            friendSeen |= "friend".equals(location.getDeviceId());
        }
        assertTrue(friendSeen);

        fixture.manager.stopRetrievingSharedLocations();
        fixture.manager.stopSharingUserLocation();
    }

    /**
     * Set by the recorder and read by the await condition in the test above.
     */
    private final AtomicReference<List<SharedLocation>> received = new AtomicReference<>();

    /**
     * Stores a list only when it contains the friend, so earlier lists without it don't end the
     * wait. Failures are ignored, so the wait times out instead.
     */
    private final class SharedLocationCallbackRecorder implements SharedLocationCallback {
        @Override
        public void onSuccess(List<SharedLocation> sharedLocations) {
            for (SharedLocation location : sharedLocations) {
                if ("friend".equals(location.getDeviceId())) {
                    received.set(sharedLocations);
                }
            }
        }

        @Override
        public void onFailure() {
        }
    }

    /**
     * Identifies the blue dot by its icon resource and returns null before it is drawn, which
     * keeps await polling.
     */
    private Marker blueDot() {
        for (Marker marker : fixture.map.getGoogleMap().getMarkers()) {
            if (marker.getIcon() != null && marker.getIcon().getResourceId() == R.drawable.mapping_my_location_blue_dot) {
                return marker;
            }
        }
        return null;
    }
}
