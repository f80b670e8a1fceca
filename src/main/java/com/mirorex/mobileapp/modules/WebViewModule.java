/*
 * Opens web content for JavaScript in one of two ways. toggleWebview starts WebViewActivity with
 * the raw parameter string in the WEBVIEW_PARAMS extra. toggleSSOWebview opens a URL in a Custom
 * Tab. Both use reorder-to-front so an already open screen is brought forward.
 */
package com.mirorex.mobileapp.modules;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.mirorex.mobileapp.WebViewActivity;

import javax.annotation.Nonnull;

public class WebViewModule extends ReactContextBaseJavaModule {

    public WebViewModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        return "WebViewModule";
    }

    @ReactMethod
    public void toggleWebview(String webviewParams) {
        Activity currentActivity = this.getCurrentActivity();

        if (currentActivity != null) {

            Intent intent = new Intent(currentActivity, WebViewActivity.class);
            intent.putExtra("WEBVIEW_PARAMS",webviewParams);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(intent);
        }
    }

    @ReactMethod
    public void toggleSSOWebview(String url) {
        // Any exception from building or launching the tab is printed and dropped, and JavaScript
        // receives no result either way.
        try {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            // setFlags replaces whatever flags the builder put on the intent instead of adding to
            // them.
            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            customTabsIntent.launchUrl(this.getCurrentActivity(), Uri.parse(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
