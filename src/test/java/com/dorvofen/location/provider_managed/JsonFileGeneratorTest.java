/*
 * Checks `JsonFileGenerator` on its own. `generateCustomConfig` overlays the `hardware.android`
 * section onto the building's `android` settings, and returns the building's settings object
 * itself when there is no `hardware` object. `generateNodesJson` turns a null name into "", adds a
 * blank `portalId` and replaces a null `metaData` with an empty object, keeping the other fields.
 */
package com.dorvofen.location.provider_managed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonFileGeneratorTest {

    /**
     * The building's `android` settings include `beaconMinToEnterFloor` 2 and
     * `beaconMinToStayOnFloor` 1, which the tests compare against. It has no floors and no beacon
     * families.
     */
    private static final String BUILDING = "{\"id\": \"1\", \"name\": \"B\", \"streetAddress\": \"S\", \"floors\": [],"
            + " \"android\": {\"markovNumReadings\": 50, \"markovReadingInterval\": 0.1, \"markovWalkThresholdMin\": 0.0002,"
            + " \"markovWalkThresholdMax\": 0.01, \"markovMaxQueueSize\": 50, \"markovComputedSpeedLinearValue1\": 148.4,"
            + " \"markovComputedSpeedLinearValue2\": 0.65, \"beaconBlackoutDurationWhenLostTop\": 7, \"beaconMinToEnterFloor\": 2,"
            + " \"beaconMinToStayOnFloor\": 1, \"beaconMaxSampleAgeWalking\": 4, \"beaconMaxSampleAgeStationary\": 15,"
            + " \"beaconMinSamplesToCalculateWalking\": 2, \"beaconMinSamplesToCalculateStationary\": 3, \"cameraHeight\": 1,"
            + " \"beaconFamilies\": []}}";

    /**
     * Parsed through `BuildingBundleManager` with Moshi's Kotlin reflection adapter, as each test
     * needs a `Building` instance.
     */
    private final Building building = new BuildingBundleManager(
            new Moshi.Builder().add(new KotlinJsonAdapterFactory()).build()).getBuilding(BUILDING);

    @Test
    public void androidHardwareSectionOverridesOnlyKnownKeys() {
        // `android` sets `beaconMinToEnterFloor` to 4. `notASetting` must be ignored without an
        // error, and the 9 under another key must not be applied.
        PlatformConfiguration config = JsonFileGenerator.generateCustomConfig(
                "{\"hardware\": {\"android\": {\"beaconMinToEnterFloor\": 4, \"notASetting\": 1},"
                        + " \"Some Other Phone\": {\"beaconMinToEnterFloor\": 9}}}", building);

        assertEquals(4, config.getBeaconMinToEnterFloor());
        // Settings the hardware section doesn't name keep the building's values, here 1.
        assertEquals(1, config.getBeaconMinToStayOnFloor());
    }

    @Test
    public void hardwareWithoutHardwareObjectKeepsBuildingSettings() {
        // `assertSame`: with no `hardware` object, the building's own settings object comes back,
        // not a copy.
        assertSame(building.getAndroid(), JsonFileGenerator.generateCustomConfig("{\"android\": {}}", building));
    }

    @Test
    public void nodesKeepTheirFieldsWithNullNameEmptyAndPortalIdBlank() throws JSONException {
        // Null `name` becomes "", the missing `portalId` becomes "", null `metaData` becomes an
        // empty object, and `floorId` 2 is kept.
        JSONObject node = JsonFileGenerator.generateNodesJson("{\"data\": [{\"id\": 1, \"floorId\": 2, \"name\": null,"
                + " \"level\": 0, \"description\": \"d\", \"metaData\": null, \"location\": {\"latitude\": 1, \"longitude\": 2}}]}")
                .getJSONArray("data").getJSONObject(0);

        assertEquals("", node.getString("name"));
        assertEquals("", node.getString("portalId"));
        assertEquals(0, node.getJSONObject("metaData").length());
        assertEquals(2, node.getInt("floorId"));
    }
}
