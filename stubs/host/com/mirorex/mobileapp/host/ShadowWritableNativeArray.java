/*
 * Stand-in for React Native's native array under Robolectric: the real one keeps its items in C++
 * (the bridge can't load here), this one keeps them in a Java list that the JS host stand-in reads.
 */
package com.mirorex.mobileapp.host;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(WritableNativeArray.class)
public class ShadowWritableNativeArray {
    final List<Object> values = new ArrayList<>();

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void pushMap(ReadableMap value) {
        values.add(value);
    }
}
