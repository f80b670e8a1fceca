package com.mirorex.mobileapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "PRODUCTION";
  public static final String APPLICATION_ID = "com.mirorex.mobileapp";
  public static final int VERSION_CODE = 174;
  public static final String VERSION_NAME = "2.0.6";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
}
