/*
 * Does nothing: initializeFlipper takes a context and React instance manager and returns at once.
 */
package com.mirorex.mobileapp;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

/**
 * No-op Flipper initializer.
 */
public class ReactNativeFlipper {
    public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
    }
}
