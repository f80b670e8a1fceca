/*
 * Starts the React Native side of the app and supplies the host that ReactApplication asks for.
 * One field holds the host, which gives the package list, the JS entry module "index" and build
 * flags for developer support, the new architecture and the JS engine. onCreate registers an
 * activity lifecycle callback, then initialises SoLoader, then loads the new-architecture entry
 * point only when that flag is set, and finally passes on the host's React instance manager.
 */
package com.mirorex.mobileapp;

import android.app.Application;

import com.cytemex.core.CytemexPackage;
import com.dorvofen.core.PwActivityLifecycleCallback;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.mirorex.mobileapp.packages.Packager;

import java.util.Arrays;
import java.util.List;

/**
 * The app's Application: hosts React Native with the main package and the app's own packages.
 */
public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost =
      new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          // CytemexPackage is the package whose modules (CustomTimer, SeosAPI,
          // PassPresentationSuppression) the tests install on their own.
          return Arrays.<ReactPackage>asList(new MainReactPackage(), new Packager(), new CytemexPackage());
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        protected boolean isNewArchEnabled() {
          return BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
        }

        @Override
        protected Boolean isHermesEnabled() {
          return BuildConfig.IS_HERMES_ENABLED;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Registered first, so the callback sees every activity from the launcher on;
    // PwCoreSessionTest shows it starting the session when an activity is created.
    registerActivityLifecycleCallbacks(new PwActivityLifecycleCallback());
    SoLoader.init(this, /* native exopackage */ false);
    // Comes after SoLoader.init because the entry point's load relies on SoLoader being ready.
    if (BuildConfig.IS_NEW_ARCHITECTURE_ENABLED) {
      DefaultNewArchitectureEntryPoint.load();
    }
    ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
  }
}
