/*
 * Native module, named CallbackModule for JS, that returns the message JS sent through the
 * callback JS passed, unchanged and unchecked.
 */
package com.mirorex.mobileapp.modules;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import javax.annotation.Nonnull;

/**
 * Answers JS through a callback: the message it sent comes back to it.
 */
public class CallbackModule extends ReactContextBaseJavaModule {

    public CallbackModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        return "CallbackModule";
    }

    @ReactMethod
    public void sendCallback(String message, Callback callback) {
        // A React Native callback permits one invocation, and this call uses it; a null message
        // goes back as null.
        callback.invoke(message);
    }
}
