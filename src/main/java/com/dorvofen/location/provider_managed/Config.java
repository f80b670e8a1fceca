/*
 * Holds the SDK version string and the core version required from BuildConfig.
 */
package com.dorvofen.location.provider_managed;

final class Config {
    public static final String SDK_VERSION = "3.7.7";

    public static final String CORE_REQUIRED_VERSION = BuildConfig.CORE_REQUIRED_VERSION;

    private Config() { }
}
