package com.mirorex.mobileapp;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.mirorex.mobileapp.host.JsHost;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

/**
 * A ReactApplication for screen tests, with no packages; run() makes a JsHost's context the current
 * React context of its host, as if React had started.
 */
public class ReactTestApp extends Application implements ReactApplication {
    private final ReactNativeHost host = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.emptyList();
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return host;
    }

    public JsHost run() throws Exception {
        JsHost js = new JsHost(this);
        Field current = ReactInstanceManager.class.getDeclaredField("mCurrentReactContext");
        current.setAccessible(true);
        current.set(host.getReactInstanceManager(), js.context);
        // React's back handling asks the bridge for its event module; JsHost's bridge has none.
        Field bridge = ReactContext.class.getDeclaredField("mCatalystInstance");
        bridge.setAccessible(true);
        CatalystInstance jsBridge = (CatalystInstance) bridge.get(js.context);
        DeviceEventManagerModule events = new DeviceEventManagerModule(js.context, null);
        bridge.set(js.context, Proxy.newProxyInstance(getClassLoader(), new Class<?>[]{CatalystInstance.class},
                (proxy, method, args) -> method.getName().equals("getNativeModule") && args[0] == DeviceEventManagerModule.class
                        ? events : method.invoke(jsBridge, args)));
        return js;
    }
}
