package com.dorvofen.location.provider_gps;

/**
 * Automatically generated file. DO NOT MODIFY
 */
@SuppressWarnings("ALL")
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dorvofen.location.provider_gps";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "3.7.7";
    public static final String CORE_REQUIRED_VERSION = "3.5.1";
    public static final String SDK_NAME = "PW_Location";
    public static final String SDK_VERSION = "3.7.6";
}
