package com.dorvofen.core.internal;

import com.dorvofen.core.CoreModuleManager;

/**
 * A singleton class that creates common Core-related objects.
 */
public final class CoreFactory {

    private static final String TAG = CoreFactory.class.getSimpleName();

    /**
     * The singleton instance of this factory.
     */
    private static CoreFactory instance;

    /**
     * Static, so a connectivity set here survives killInstance.
     */
    private static ConnectivityI connectivity;

    /**
     * Held per factory instance, so after killInstance the next getAnalyticsCache builds a new
     * cache.
     */
    private AnalyticsCacheImpl analyticsCacheImpl;

    /*package*/ CoreFactory() {
        // Intentionally empty.
    }

    /**
     * Returns the singleton instance of this {@link CoreFactory}.
     *
     * @return the singleton instance of this {@link CoreFactory}
     */

    public static CoreFactory getInstance() {
        if (instance == null) {
            instance = new CoreFactory();
        }

        return instance;
    }

    /**
     * Kills the singleton instance of this {@link CoreFactory}, so the next call to
     * {@link #getInstance()} creates a new one.
     */

    public static void killInstance() {
        instance = null;
    }

    /**
     * Returns a new {@link CoreModuleManager} instance.
     *
     * @return a new {@link CoreModuleManager} instance
     */
    public static CoreModuleManager createCoreModuleManager() {
        // Builds a new manager on every call; nothing is kept.
        return new CoreModuleManager();
    }

    /**
     * Returns an {@link AnalyticsCache} instance.
     *
     * @return an {@link AnalyticsCache} instance
     */
    public static AnalyticsCache getAnalyticsCache() {

        CoreFactory factory = getInstance();

        if (factory.analyticsCacheImpl == null) {
            factory.analyticsCacheImpl = new AnalyticsCacheImpl();
        }

        return factory.analyticsCacheImpl;
    }

    /**
     * Returns a {@link ConnectivityI} instance.
     *
     * @return a {@link ConnectivityI} instance
     */
    public static ConnectivityI getConnectivity() {
        // When none is set, a new Connectivity is built on every call and not stored.
        return connectivity == null ? new Connectivity() : connectivity;
    }

    /**
     * Sets the {@link ConnectivityI} to use internally.
     *
     * @param c The type of {@link ConnectivityI} to use internally.
     */
    public static void setConnectivity(ConnectivityI c) {
        // Passing null makes getConnectivity fall back to a new Connectivity per call.
        connectivity = c;
    }

}
