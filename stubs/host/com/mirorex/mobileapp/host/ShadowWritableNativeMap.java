/*
 * Stand-in for React Native's native map under Robolectric: the real one keeps its entries in C++
 * (the bridge can't load here), this one keeps them in a Java map that the JS host stand-in reads.
 */
package com.mirorex.mobileapp.host;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(WritableNativeMap.class)
public class ShadowWritableNativeMap {
    final Map<String, Object> values = new LinkedHashMap<>();

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Implementation
    protected void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Implementation
    protected void putInt(String key, int value) {
        values.put(key, value);
    }

    @Implementation
    protected void putNull(String key) {
        values.put(key, null);
    }

    @Implementation
    protected void putString(String key, String value) {
        values.put(key, value);
    }

    @Implementation
    protected void putMap(String key, ReadableMap value) {
        values.put(key, value);
    }

    @Implementation
    protected void putArray(String key, ReadableArray value) {
        values.put(key, value);
    }
}
