/*
 * Lets JavaScript lock the activity currently in front to portrait or to landscape. Each call
 * reads the current activity at that moment and does nothing when none is attached.
 */
package com.mirorex.mobileapp.modules;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class OrientationModule extends ReactContextBaseJavaModule {
    public OrientationModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void orientationPotrait() {
        Activity currentActivity = this.getCurrentActivity();

        if(currentActivity != null){
            currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @ReactMethod
    public void orientationLandscape() {
        Activity currentActivity = this.getCurrentActivity();

        if(currentActivity != null){
            // Sensor landscape allows either landscape direction, following how the device is
            // held, rather than one fixed side.
            currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public String getName() {
        return "OrientationModule";
    }
}
