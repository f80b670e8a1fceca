package com.dorvofen.mapping;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorvofen.mapping";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "3.9.11";
  // Fields from build type: release
  public static final String SDK_NAME = "PW_Mapping";
  public static final String CORE_REQUIRED_VERSION = "3.5.1";
}
