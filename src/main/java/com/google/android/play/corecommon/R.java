package com.google.android.play.corecommon;

/**
 * Resource constants.
 */
public final class R {
  private R() {} // Prevent instantiation.
  /**
   * The used style constants.
   */
  public static final class style {
    private style() {} // Prevent instantiation.
    public static final int Theme_PlayCore_Transparent = 2131886910;
  }
}
