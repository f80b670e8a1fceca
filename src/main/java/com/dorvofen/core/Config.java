package com.dorvofen.core;

/**
 * Class that defines library wide configurations and constants.
 */
public final class Config {

    /**
     * This is resolved when Config is first initialized. The constant String fields below are
     * inlined and do not trigger that initialization.
     */
    static final PwCoreSession.Environment ENVIRONMENT = PwCoreSession.getInstance().getEnvironment();

    /**
     * Whether or not built in debug mode.
     */
    public static final boolean DEBUG = BuildConfig.DEBUG;

    /**
     * Current library version.
     */
    public static final String SDK_VERSION = BuildConfig.VERSION_NAME;

    public static final String MARS_URL = "https://mars-api.sdk.example/v1.0/api/register/";
    
    private Config() {
    }

}
