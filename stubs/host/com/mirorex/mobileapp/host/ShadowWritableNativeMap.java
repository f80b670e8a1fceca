/*
 * Stand-in for React Native's native map under Robolectric: the real one keeps its entries in C++
 * (the bridge can't load here), this one keeps them in a Java map that the JS host stand-in reads.
 */
package com.mirorex.mobileapp.host;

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
    protected void putString(String key, String value) {
        values.put(key, value);
    }
}
