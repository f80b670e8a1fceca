/*
 * Gives JavaScript one native one-shot timer and one native repeating timer, each reporting
 * through a device event with no payload. Both run on a Handler bound to the main looper. Each set
 * call first clears its own previous timer, so at most one timeout and one interval are pending at
 * any time. Each clear removes the pending runnable by identity.
 */
package com.cytemex.core;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class CustomTimerModule extends ReactContextBaseJavaModule {
    /**
     * Runnables run on the main thread, whichever thread calls the set methods.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable timeoutRunnable;
    private Runnable intervalRunnable;

    public CustomTimerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "CustomTimer";
    }

    @ReactMethod
    public void setCustomTimeout(int delay) {
        clearCustomTimeout();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                getReactApplicationContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onTimeout", null);
            }
        };
        // Fires once after delay milliseconds. The field keeps the runnable after it fires, so a
        // later clear just removes nothing.
        handler.postDelayed(timeoutRunnable, delay);
    }

    @ReactMethod
    public void clearCustomTimeout() {
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    @ReactMethod
    public void setCustomInterval(int interval) {
        clearCustomInterval();
        intervalRunnable = new Runnable() {
            @Override
            public void run() {
                getReactApplicationContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("onIntervalTick", null);
                // Re-posting this same instance keeps it equal to intervalRunnable, which is what
                // lets clearCustomInterval remove the next pending tick.
                handler.postDelayed(this, interval);
            }
        };
        // The first tick fires immediately rather than after one interval. For example,
        // setCustomInterval(1000) ticks at about 0, 1000 and 2000 ms.
        handler.post(intervalRunnable);
    }

    @ReactMethod
    public void clearCustomInterval() {
        if (intervalRunnable != null) {
            handler.removeCallbacks(intervalRunnable);
            intervalRunnable = null;
        }
    }
}
