/*
 * Registers the app's native modules with React Native. The framework asks this package for
 * modules and view managers. It answers with eleven module instances, each built on the given
 * context, and with no view managers.
 */
package com.mirorex.mobileapp.packages;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.mirorex.mobileapp.modules.CallbackModule;
import com.mirorex.mobileapp.modules.DeviceInfoModule;
import com.mirorex.mobileapp.modules.InboxModule;
import com.mirorex.mobileapp.modules.OpenSettingsModule;
import com.mirorex.mobileapp.modules.OrientationModule;
import com.mirorex.mobileapp.modules.SegmentModule;
import com.mirorex.mobileapp.modules.TaggingModule;
import com.mirorex.mobileapp.modules.ToastModule;
import com.mirorex.mobileapp.modules.WayfindingModule;
import com.mirorex.mobileapp.modules.WebViewModule;
import com.mirorex.mobileapp.modules.WifiModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Packager implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext context) {
        // A fresh list and fresh module instances are built on every call, so each React context
        // gets its own modules bound to that context, and nothing is cached between calls.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new ToastModule(context));
        modules.add(new CallbackModule(context));
        modules.add(new OpenSettingsModule(context));
        modules.add(new WifiModule(context));
        modules.add(new WayfindingModule(context));
        modules.add(new WebViewModule(context));
        modules.add(new DeviceInfoModule(context));
        modules.add(new OrientationModule(context));
        modules.add(new InboxModule(context));
        modules.add(new TaggingModule(context));
        modules.add(new SegmentModule(context));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext context) {
        // The empty list means this package adds no custom native UI components, so only the
        // modules above are exposed to JavaScript.
        return Collections.emptyList();
    }

}
