/*
 * Exposes the build's SDK version and required core version to module registration.
 */
package com.dorvofen.mapping;

@SuppressWarnings("WeakerAccess")
final class Config {
    public static final String SDK_VERSION = BuildConfig.VERSION_NAME;
    public static final String CORE_REQUIRED_VERSION = BuildConfig.CORE_REQUIRED_VERSION;

    private Config() {}
}
