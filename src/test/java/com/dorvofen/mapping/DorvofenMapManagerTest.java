/*
 * Checks that adding a building through the manager stores its data in MappingProvider, and that a
 * repeat add reuses the cached bundle. Each test gets a fresh MapFixture and loads the server's
 * building. Provider rows are written asynchronously, so counts are polled with MapFixture.await
 * rather than read once.
 */
package com.dorvofen.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.dorvofen.mapping.manager.MappingProvider;
import com.dorvofen.mapping.model.Building;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
    public void anAddedBuildingIsKeptInTheMappingProvider() {
        fixture.loadBuilding();

        // 4 is the number of POI rows this building is expected to produce.
        MapFixture.await(() -> count(MappingProvider.Companion.getCONTENT_URI_POIS()) == 4);
        // Network points by name: the stairs on both floors.
        MapFixture.await(() -> count(android.net.Uri.withAppendedPath(
                MappingProvider.Companion.getCONTENT_URI_POINTS(), "Stair")) == 2);
    }

    @Test
    public void anAddedBuildingIsFoundByName() {
        fixture.loadBuilding();

        MapFixture.await(() -> count(android.net.Uri.withAppendedPath(
                MappingProvider.Companion.getCONTENT_URI_BUILDINGS(), "Harbor")) == 1);
    }

    @Test
    public void secondAddUsesTheCachedBundle() {
        fixture.loadBuilding();
        // Clears the log so the checks below see only the second add's requests.
        fixture.server.clearRequests();

        Building again = fixture.loadBuilding();

        // Both floors still load even though the bundle was not downloaded again.
        assertEquals(2, again.getFloorOptions().size());
        List<String> requests = fixture.server.requests();
        // A 304 reply means the server reported the bundle unchanged, so the cached copy is used.
        assertTrue(requests.contains("GET /location-provider-bundles/live/42/building.bndl 304"));
        assertFalse(requests.contains("GET /v3.0/keys 200"));
    }

    private int count(android.net.Uri uri) {
        try (Cursor cursor = fixture.activity.getContentResolver().query(uri, null, null, null, null)) {
            // A null cursor gives -1, so an await condition stays false instead of throwing;
            // try-with-resources skips close on null.
            return cursor == null ? -1 : cursor.getCount();
        }
    }
}
