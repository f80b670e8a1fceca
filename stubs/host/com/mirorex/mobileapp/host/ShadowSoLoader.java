/*
 * Stand-in for React Native's native library loader under Robolectric (the JVM host here): the app's
 * .so files (Hermes, the bridge) are Android-native and can't load, so initialising and loading do
 * nothing: their native methods stay unbound, and calling one fails with UnsatisfiedLinkError.
 */
package com.mirorex.mobileapp.host;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {

    @Implementation
    protected static void init(Context context, boolean nativeExopackage) {
    }

    @Implementation
    protected static boolean loadLibrary(String shortName) {
        return true;
    }
}
