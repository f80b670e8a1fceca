/*
 * Native module, named OpenSettingsModule for JS, whose one method builds a package URI from the
 * app's own package name and starts the system app-details settings screen for it.
 */
package com.mirorex.mobileapp.modules;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import javax.annotation.Nonnull;

/**
 * Opens this app's screen in the system settings, where the user can grant the permissions
 * declined earlier.
 */
public class OpenSettingsModule extends ReactContextBaseJavaModule {

    public OpenSettingsModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        return "OpenSettingsModule";
    }

    @ReactMethod
    public void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getReactApplicationContext().getPackageName(), null));
        // The React application context is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK or Android throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getReactApplicationContext().startActivity(intent);
    }
}
