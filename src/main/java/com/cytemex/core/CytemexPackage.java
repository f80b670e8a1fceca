/*
 * Registers this library's three native modules with React Native and adds no custom views. Each
 * call builds fresh module instances bound to the given context.
 */
package com.cytemex.core;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CytemexPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(
                new CustomTimerModule(reactContext),
                new SeosAPI(reactContext),
                new WalletSuppressAPI(reactContext)
        ); // Add new modules here
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList(); // No custom views
    }
}
