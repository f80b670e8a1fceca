/*
 * Lets JavaScript open the native inbox screen and request the inbox badge count. openInboxScreen
 * passes the site code as the sitecode_param extra, which InboxActivity reads to choose its logo.
 * Reorder-to-front brings an existing inbox instance forward instead of stacking another.
 * getContentCardCount returns nothing directly; it emits Braze's unviewed content-card count as
 * the same inboxBadgeCount event InboxActivity sends on back.
 */
package com.mirorex.mobileapp.modules;

import android.app.Activity;
import android.content.Intent;

import com.braze.Braze;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.mirorex.mobileapp.InboxActivity;

import javax.annotation.Nonnull;

public class InboxModule extends ReactContextBaseJavaModule {
    public InboxModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        return "InboxModule";
    }

    @ReactMethod
    public void openInboxScreen(String sitecodeParam) {
        Activity currentActivity = this.getCurrentActivity();

        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, InboxActivity.class);
            intent.putExtra("sitecode_param",sitecodeParam);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(intent);
        }
    }

    @ReactMethod
    public void getContentCardCount() {
        // Does nothing without an attached activity, because the Braze instance is obtained from
        // the current activity.
        if(getReactApplicationContext() != null && getCurrentActivity() != null) {
            getReactApplicationContext().getJSModule(RCTNativeAppEventEmitter.class).emit("inboxBadgeCount", Braze.getInstance(getCurrentActivity()).getContentCardUnviewedCount());
        }
    }
}
