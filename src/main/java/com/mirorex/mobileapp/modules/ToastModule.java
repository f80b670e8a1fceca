/*
 * Native module, named ToastModule for JS, that shows a toast on the React application context.
 */
package com.mirorex.mobileapp.modules;

import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import javax.annotation.Nonnull;

/**
 * Shows a native toast for JS; duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
 */
public class ToastModule extends ReactContextBaseJavaModule {

    public ToastModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        return "ToastModule";
    }

    @ReactMethod
    public void show(String message, int duration) {
        // The duration from JS reaches Toast.makeText as is, with no check; AppStart's example
        // sends 0 and reads the text back through ShadowToast.
        Toast.makeText(getReactApplicationContext(), message, duration).show();
    }
}
