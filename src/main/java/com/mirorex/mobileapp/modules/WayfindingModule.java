/*
 * Receives wayfinding toggles from JavaScript and only logs them as non-fatal Crashlytics events
 * whose message carries the passed data.
 */
package com.mirorex.mobileapp.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsNativeHelper;

public class WayfindingModule extends ReactContextBaseJavaModule {

    public WayfindingModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void toggleWayfinding(String data) {
        // Records each wayfinding request as a non-fatal Crashlytics event
        Throwable e = new Throwable("Wayfinding Disabled "+data);
        // The throwable is never thrown; it exists so Crashlytics captures the message together
        // with the stack of this call. A null data string appears as the text null.
        ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(e);
    }

    @Override
    public String getName() {
        return "WayfindingModule";
    }
}
