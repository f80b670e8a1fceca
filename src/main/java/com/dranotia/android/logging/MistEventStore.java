package com.dranotia.android.logging;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Handles from store and getHandles are opaque objects that only the implementation that produced
 * them can read. Callers hand them back to get and remove unchanged.
 */
public interface MistEventStore {

    /**
     * Stores the passed in event without any validation.
     */
    Object store(String sessionName, String event) throws IOException;

    /**
     * Gets an event based on the handle returned from event store.
     * Note it is implementation specific to determine how to get the
     * event based on the opaque handle object.
     */
    String get(Object eventHandle) throws IOException;

    /**
     * Removes the underlying event.
     */
    void remove(Object handle) throws IOException;

    /**
     * Gets a map of session name to an object that represents a handle to a
     * stored, unsent log collection. The caller and implementation know
     * what this handle means.
     */
    Map<String, List<Object>> getHandles() throws IOException;

    /**
     * Gets the directory that should be used to cache data from the cloud.
     */
    File getCacheDirectory() throws IOException;

    /**
     * Deletes the cache directory and all the files and subdirectories within.
     */
    boolean deleteCacheDirectory(File location) throws IOException;
}
