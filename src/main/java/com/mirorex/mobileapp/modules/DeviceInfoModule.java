/*
 * Exposes device facts to JavaScript through callbacks: the device model name, a per-install
 * random identifier and a stored terminated flag. getId reads the identifier from private shared
 * preferences once. If it is absent, getId generates and commits one, then caches it in a static
 * field so later calls in the same process skip storage. The terminated flag lives in a separate
 * preferences file named default. The getter reads that flag, the setter only ever writes false,
 * and both report exceptions to Crashlytics and answer false.
 */
package com.mirorex.mobileapp.modules;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.jaredrummler.android.device.DeviceName;

import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsNativeHelper;

import java.util.UUID;

import javax.annotation.Nonnull;

public class DeviceInfoModule extends ReactContextBaseJavaModule {

    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    /**
     * Shared by all instances of this module; because getId is a synchronized static method, two
     * first calls cannot each generate a different ID.
     */
    private static String uniqueID = null;

    public DeviceInfoModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        return "DeviceInfoModule";
    }

    @ReactMethod
    public void getDeviceModel(Callback callback){
        callback.invoke(DeviceName.getDeviceName());
    }

    @ReactMethod
    public void getDeviceId(Callback callback){
        callback.invoke(getId(getReactApplicationContext()));
    }

    @ReactMethod
    public void getAppTerminatedStatus(Callback callback){
        try {
            // When the context is null neither branch runs, so the callback is not invoked at all.
            if(getReactApplicationContext() != null) {
                // Mode 0 is private. A key that was never written reads as false. The application
                // context is used, so no activity needs to be attached.
                SharedPreferences appTerminated = getReactApplicationContext().getSharedPreferences("default", 0);
                callback.invoke(appTerminated.getBoolean("appTerminatedStatus", false));
            }
        } catch (Exception err){
            ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(err);
            callback.invoke(false);
        }
    }

    @ReactMethod
    public void setAppTerminatedStatus(Callback callback){
        try {
            if(getReactApplicationContext() != null) {
                SharedPreferences appTerminated = getReactApplicationContext().getSharedPreferences("default", 0);
                SharedPreferences.Editor editor = appTerminated.edit();
                editor.putBoolean("appTerminatedStatus", false);
                editor.apply();
                // Answers with false, the value just written; apply updates the in-memory
                // preferences at once, so a following get call already sees false even before the
                // disk write finishes.
                callback.invoke(false);
            }
        } catch (Exception err){
            ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(err);
            callback.invoke(false);
        }
    }

    /**
     * Looks first in the static cache, then in the PREF_UNIQUE_ID preferences file, and only
     * creates a random UUID when both are empty. The same string is returned until app data is
     * cleared.
     */
    synchronized public static String getId(ReactApplicationContext mContext) {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = mContext.getSharedPreferences(
                    PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                // commit writes synchronously, so the new ID is stored before it is returned and
                // the same value is read back on the next process start.
                editor.commit();
            }
        }
        return uniqueID;
    }
}
