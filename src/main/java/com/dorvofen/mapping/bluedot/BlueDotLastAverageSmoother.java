package com.dorvofen.mapping.bluedot;

import android.location.Location;

import androidx.collection.LongSparseArray;

/**
 * BlueDotLastAverageSmoother acts as a cache for storing
 * values of Location objects received in a callback.
 */
final class BlueDotLastAverageSmoother {
    public static final String TAG = BlueDotLastAverageSmoother.class.getSimpleName();

    /**
     * The minimum-update count is only stored and exposed here. Nothing in this class enforces it.
     */
    private static final int MAX_TIME_IN_MILLS = 2000;
    private static final int MIN_LOCATION_UPDATES = 8;

    private static BlueDotLastAverageSmoother instance = null;
    private final LongSparseArray<Location> locations;
    private final int minLocationUpdates;
    private final int maxTime;

    // The oldest location still in the cache after the last update.
    private Location lastLocation;

    /**
     * @return Singleton instance of BlueDotLastAverageSmoother with max cache time of
     * 2000 milliseconds and a minimum location updates of 8.
     */
    static BlueDotLastAverageSmoother getInstance() {
        // Created on first call, after which all callers share one cache.
        if (instance == null) {
            instance = new BlueDotLastAverageSmoother(MAX_TIME_IN_MILLS, MIN_LOCATION_UPDATES);
        }
        return instance;
    }

    /**
     * BlueDotLastAverageSmoother acts as a cache of locations with a max cache time.
     * @param maxTimeInMilliseconds the max time a location should live in cache.
     * @param numLocations the minimum number of location updates.
     */
    private BlueDotLastAverageSmoother(int maxTimeInMilliseconds, int numLocations) {
        maxTime = maxTimeInMilliseconds;
        minLocationUpdates = numLocations;
        locations = new LongSparseArray<>();
    }

    /**
     * Add a location to the cache where the key is the time the location was added.
     * After the new location is cached, locations older than the max time are removed
     * and a location object is returned that has its lat and lon values replaced with
     * the average of the cached locations. The oldest remaining cached location is kept
     * as the last location.
     * @param location The new location about to be stored in the cache.
     * @return A new average location that has it's lat and lon values replaced with the
     * computed average.
     */
    Location addLocation(Location location) {
        if (location != null) {

            // The key is wall-clock milliseconds, so two adds in the same millisecond share a key
            // and the later one replaces the earlier.
            final long currentTime = System.currentTimeMillis();

            // Store the location into our sparse array.
            locations.put(currentTime, location);

            // Remove old locations that are no longer valid based on max time.
            for (int i = 0; i < locations.size(); i++) {
                final long key = locations.keyAt(i);
                // An entry stays while its age is at most maxTime. At time 10000, key 8000 stays
                // and key 7999 is removed.
                if (currentTime > (key + getMaxTime())) {
                    locations.removeAt(i);
                    // Steps back because removeAt shifts the later entries down by one index.
                    i--;
                }
            }

            // The new location has age 0 and always survives the pruning. The cache is therefore
            // never empty here, so the average never divides by zero and index 0, the oldest key,
            // exists.
            Location averaged = averageLocation(location);

            // Keep the oldest location still in the cache.
            lastLocation = locations.valueAt(0);

            return averaged;
        } else {
            // Throw an exception so users know they forgot to add the location.
            throw new IllegalArgumentException("location can't be null");
        }
    }

    /**
     * This method sums up the lat values of each location in the cache and divides
     * by the number of locations *key=old -> key=new* to get the average lat. Same goes
     * for lon values. The returned location is a new Location object and the rest of the fields
     * are populated with the passed in location object.
     * @param location The location to be cached whose lat and lon fields will be
     *                 replaced with the computed average.
     * @return A new Location object whose lat and lon fields whose value are computed from the cache.
     */
    private Location averageLocation(Location location) {

        // Computes the plain arithmetic mean: latitudes 10.0 and 10.2 give 10.1.
        final int length = locations.size();
        // Sum all lat and lon values.
        double sumAllLat = 0;
        double sumAllLon = 0;

        for (int i = 0; i < length; i++) {
            Location locationToSmooth = locations.valueAt(i);
            sumAllLat += locationToSmooth.getLatitude();
            sumAllLon += locationToSmooth.getLongitude();
        }

        // The copy constructor carries every other field, such as time, accuracy and extras, over
        // from the newest location.
        final Location averaged = new Location(location);
        averaged.setLatitude(sumAllLat / length);
        averaged.setLongitude(sumAllLon / length);
        return averaged;
    }

    private LongSparseArray<Location> getLocations() {
        return locations;
    }

    /**
     * @return The max time a location should reside in our cache.
     */
    int getMaxTime() {
        return maxTime;
    }

    /**
     * @return The minimum number of location updates.
     */
    int getMinLocationUpdates() {
        return minLocationUpdates;
    }

    /**
     * Clears the cached locations.
     */
    void clearLocations() {
        // lastLocation keeps its value after the cache is cleared.
        locations.clear();
    }

    /**
     * @return The oldest {@link Location} that was in the cache after the last update.
     */
    Location getLastLocation() {
        return lastLocation;
    }
}
