package com.mirorex.mobileapp.wayfinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvofen.mapping.manager.MappingProvider;
import com.dorvofen.standin.MappingServer;
import com.mirorex.mobileapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WayfindingActivityTest {

    private WayfindingActivity activity;

    private WayfindingActivity open(long buildingId, String poiIdentifier) {
        MappingServer.get();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Robolectric.setupContentProvider(MappingProvider.class, "com.mirorex.mobileapp.Dorvofen.MappingProvider");
        double[] position = MappingServer.latLng(50, 50);
        String json = "{\"baseUrl\":\"https://resort.example/\",\"poiIdentifier\":\"" + poiIdentifier + "\",\"siteId\":\"7\","
                + "\"buildingId\":\"" + buildingId + "\",\"locationName\":\"Harbor Resort\",\"position\":\"{\\\"latitude\\\":\\\""
                + position[0] + "\\\",\\\"longitude\\\":\\\"" + position[1] + "\\\"}\"}";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WayfindingActivity.class).putExtra("BUILDING_LOCATION", json);
        activity = Robolectric.buildActivity(WayfindingActivity.class, intent).setup().get();
        return activity;
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void opensTheBuildingAndListsItsFloors() {
        open(MappingServer.BUILDING_ID, "");
        await(() -> view(R.id.map_loading_view).getVisibility() == View.GONE);
        RecyclerView floors = view(R.id.floor_recyclerview);
        assertEquals(View.VISIBLE, floors.getVisibility());
        assertEquals(2, floors.getAdapter().getItemCount());
    }
}
