package com.dorvofen.mapping.bluedot;

import android.location.Location;
import android.os.Bundle;

import com.dorvofen.core.PwLog;

final class PwMapUtils {
    static final int FLOOR_UNAVAILABLE = -88;

    private PwMapUtils() {
    }

    /**
     * Returns correct floorId from {@link Location}
     * @param location  {@link Location}
     * @return          floorId
     */
    static long getFloorIdFromLocation(Location location) {

        // Stays -1 when location is null, because the NPE is caught. Stays -1 when there are no
        // extras. Becomes FLOOR_UNAVAILABLE when extras exist but lack the floor key.
        long floorId = -1;
		try {
	        Bundle extras = location.getExtras();
	        if (extras != null) {
	            floorId = extras.getLong("com.dorvofen.location.LocationExtras.FloorId", FLOOR_UNAVAILABLE);
	        }
		} catch (NullPointerException e) {
            PwLog.e("Location is returned back as null ", e.toString());
		}
		return floorId;
    }

    /**
     * Returns the unique identifier of the location provider that determined this location.
     *
     * @param location {@link Location} to find the provider.
     * @return the unique identifier of the location provider that determined this location or null if none exist
     */
    static String getLocationProviderFromLocation(Location location) {
        // Unlike getFloorIdFromLocation, a null location is rejected here instead of being logged.
        if (location == null) {
            throw new IllegalArgumentException("location can't be null");
        }

        Bundle extras = location.getExtras();
        if (extras != null) {
            return extras.getString("com.dorvofen.location.LocationExtras.Provider", null);
        }
        return null;
    }
}
