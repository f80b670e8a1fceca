/*
 * Keeps an ordered record of building ids, capped at MAX_BUILDINGS, and evicts the oldest id first
 * when a new one is added to a full record.
 */
package com.dorvofen.mapping.manager

import java.util.ArrayDeque

internal class MapCache private constructor() {
    companion object {
        private val mapCache : MapCache by lazy{
            MapCache()
        }
        /**
         * This deque lives in the companion object, so every MapCache reference works on the same
         * one.
         */
        private val cache : ArrayDeque<Long> = ArrayDeque<Long>()
        private const val MAX_BUILDINGS = 1

        @JvmStatic
        fun getCache() : MapCache{
            return mapCache
        }
    }

    /**
     * With MAX_BUILDINGS at 1, adding 5 to an empty cache returns Result(true, -1L). Adding 7 next
     * polls 5 off the front, leaves [7] and returns Result(true, 5). Ids are not checked for
     * duplicates.
     */
    fun addToCache(id: Long) : Result{
        if(cache.size < MAX_BUILDINGS){
            cache.addLast(id)
            return Result(true, -1L)
        }else{
            val first = cache.pollFirst()
            cache.addLast(id)
            return Result(true, first)
        }
    }

    fun remove(id: Long) : Boolean{
        return cache.remove(id)
    }

    fun isEmpty() : Boolean{
        return cache.isEmpty()
    }

    fun clear() : Unit{
        cache.clear()
    }

    fun getCachedBuildings() : List<Long>{
        return cache.toList()
    }
}
