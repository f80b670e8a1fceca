package com.dorvofen.location.provider_managed;

import com.dorvofen.core.PwLog;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;

/**
 * Parses building JSON into {@link Building} objects.
 */
public class BuildingBundleManager {
    /**
     * Tag for the verbose parse-failure logs below.
     */
    private static final String TAG = BuildingBundleManager.class.getSimpleName();

    private Moshi moshi;

    /**
     * Creates a manager that parses with the given {@link Moshi} instance.
     */
    public BuildingBundleManager(Moshi moshi) {
        this.moshi = moshi;
    }

    /**
     * Parses the given JSON string into a {@link Building}.
     *
     * @return New {@link Building}, or null if parsing fails.
     */
    public Building getBuilding(String jsonString) {
        // Every exception type is caught and only logged at verbose level, so callers see any
        // parse failure only as a null return.
        try {
            // The adapter is requested on every call rather than stored.
            JsonAdapter<Building> jsonAdapter = moshi.adapter(Building.class);
            return jsonAdapter.fromJson(jsonString);
        } catch (IOException e) {
            PwLog.v(TAG, "Error when parsing Venue Object: " + e.getMessage());
        } catch (Exception e) {
            PwLog.v(TAG, "Parse Error : " + e.getMessage());
        }
        return null;
    }
}
