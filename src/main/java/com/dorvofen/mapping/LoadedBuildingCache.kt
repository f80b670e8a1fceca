package com.dorvofen.mapping

import android.content.Context
import androidx.collection.LongSparseArray
import com.dorvofen.core.exceptions.PwException
import com.dorvofen.mapping.model.Building
import com.dorvofen.mapping.model.BuildingOptions

/**
 * Cache class for holding onto loaded representations of [Building] instances.
 *
 *
 * This cache expects that every [Building] kept in it is unique, in that each building only
 * appears once in the cache's internal storage.
 */
class LoadedBuildingCache private constructor() {

    /**
     * Get a previously loaded [Building] by ID from the cache.
     *
     * @param buildingId the ID of the cached [Building].
     * @return the cached [Building], or null if the cache has not seen it before.
     */
    fun getBuilding(buildingId: Long): Building? {
        // Returns null for an id that was never added or was deleted.
        return buildingsById[buildingId]
    }

    /**
     * Add a new [Building] to the cache (if it has not yet been seen), or retrieve the
     * existing [Building] which came from the passed in [BuildingOptions].
     *
     * @param context the context to use as a base for encapsulating the building options if it does
     * not already exist in the cache based on id.
     * @param options the building options used to make a building in case the cache does not
     * already have this building.
     * @return a newly constructed (and cached) [Building] based on the options provided, or
     * a previously cached building matching the provided building options, based on id.
     */
    @Throws(PwException::class)
    fun addBuilding(context: Context, options: BuildingOptions): Building {
        // Only the id is compared. If the id is already cached, that instance is returned and the
        // new options are ignored.
        var building = buildingsById.get(options.id)
        if (building == null) {
            // If the Building constructor throws PwException, nothing is cached for this id.
            building = Building(context, options)
            buildingsById.put(options.id, building)
        }
        return building
    }

    /**
     * Replaces any building already cached under the same id.
     */
    fun addBuilding(building: Building) {
        buildingsById.put(building.id, building)
    }

    val buildings: List<Building>
        /**
         * Gets a list of all of the buildings in this cache.
         *
         * @return a new list of all the [Building] instances in this cache.
         */
        get() {
            // A snapshot, so later cache changes do not alter the returned list. Entries follow
            // LongSparseArray key order, which is ascending id.
            val buildings: MutableList<Building> = ArrayList(buildingsById.size())
            val size = buildingsById.size()
            for (i in 0 until size) {
                buildings.add(buildingsById.valueAt(i))
            }
            return buildings
        }

    /**
     * Delete a building from the cache if it exists.
     *
     * @param buildingId the building id
     */
    fun delete(buildingId: Long) {
        // Deleting an id that is not cached does nothing.
        val cached = buildingsById[buildingId]
        if (cached != null) {
            buildingsById.delete(buildingId)
        }
    }

    /**
     * The storage lives in the companion, so every instance shares the same map.
     */
    companion object {
        private val TAG = LoadedBuildingCache::class.java.simpleName

        // Buildings stored by id.
        private val buildingsById = LongSparseArray<Building>()

        /**
         * Get the cache singleton instance.
         *
         * @return the loaded building cache.
         */
        private val loadedCache by lazy {
            LoadedBuildingCache()
        }

        @JvmStatic
        val cache get() = loadedCache
    }
}
