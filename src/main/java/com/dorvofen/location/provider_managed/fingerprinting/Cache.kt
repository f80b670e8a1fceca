package com.dorvofen.location.provider_managed.fingerprinting

/**
 * @exclude Interface
 *
 * Defines a simple interface for saving and reading string values to
 * a cache.
 */
interface Cache {
    /**
     * Saves a string value to the cache with a given key.
     *
     * @exclude
     */
    fun write(key: String, value: String)

    /**
     * Reads a string value from the cache with a given key.
     *
     * @exclude
     */
    fun read(key: String): String
}
