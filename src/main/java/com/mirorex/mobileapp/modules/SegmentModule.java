/*
 * Exposes one React Native method, initializeNativeSegment. It builds a Segment Analytics client
 * for the given key with lifecycle and screen tracking turned on, installs it as the process-wide
 * singleton, and reports the outcome through one of two callbacks.
 */
package com.mirorex.mobileapp.modules;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.segment.analytics.Analytics;

public class SegmentModule extends ReactContextBaseJavaModule {

    public SegmentModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "SegmentModule";
    }

    //initialize Native Segment SDK.
    @ReactMethod
    public void initializeNativeSegment(String segmentkey, Callback successCallback, Callback errorCallback) {
        try {
            Analytics analytics = new Analytics.Builder(getReactApplicationContext(), segmentkey)
                    .trackApplicationLifecycleEvents() // Enable this to record certain application events automatically!
                    .recordScreenViews() // Enable this to record screen views automatically!
                    .build();


            // Segment allows the singleton to be set only once; a second call throws, and that
            // exception is reported through errorCallback.
            Analytics.setSingletonInstance(analytics);

            successCallback.invoke("Segment Initialized");

        } catch (Exception e) {
            errorCallback.invoke(e.getMessage());
        }
    }
}
