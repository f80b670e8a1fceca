/*
 * Re-exports build values for this package; SDK_VERSION comes from the build's version name.
 */
package com.dorvofen.location.provider_gps;

final class Config {
    private Config() {}

    public static final String CORE_REQUIRED_VERSION = BuildConfig.CORE_REQUIRED_VERSION;
    public static final String SDK_VERSION = BuildConfig.VERSION_NAME;
}
