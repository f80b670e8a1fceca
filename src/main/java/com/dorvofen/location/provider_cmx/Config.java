package com.dorvofen.location.provider_cmx;

/**
 * Simple class to store extra config items that don't need to be easily configured from
 * the outside by accident. Houses the SDK version and the required Core version.
 */
final class Config {

    /**
     * The current SDK version of the Location Services SDK
     */
    public static final String SDK_VERSION = "3.7.7";

    /**
     * Minimum version of Core SDK that is required for this build of the Location SDK to work.
     */
    public final static String CORE_REQUIRED_VERSION = "3.5.1";

    /**
     * Constants only and never instantiated. CMXProviderModule passes both versions to CoreModule.
     */
    private Config() {}
}
