/*
 * Supplies a lazily created singleton module that reports itself to Core by its simple class name,
 * with this package's version and the Core version it needs. When Core signals initialization, the
 * module registers the SDK name and version, then lets the parent handler finish.
 */
package com.dorvofen.location.provider_gps;

import android.content.Context;
import android.content.Intent;

import com.dorvofen.core.CoreModule;
import com.dorvofen.core.PwCoreSession;

public class GpsProviderModule extends CoreModule {

    // Name under which this module is reported to Core.
    private static final String PACKAGE_NAME = GpsProviderModule.class.getSimpleName();
    private static GpsProviderModule mInstance;

    /**
     * Get instance of the GpsProviderModule.
     *
     * @return instance of GpsProviderModule to work with
     */
    public static GpsProviderModule getInstance() {
        // The first call builds the instance and reads the Core session's environment once. Later
        // calls return the same object, even if the environment has changed since.
        if (mInstance == null) {
            mInstance = new GpsProviderModule(PACKAGE_NAME, Config.SDK_VERSION,
                    Config.CORE_REQUIRED_VERSION,
                    PwCoreSession.getInstance().getEnvironment());
        }

        return mInstance;
    }

    GpsProviderModule(String pkgName, String pkgVersion, String coreVersion,
                      PwCoreSession.Environment environment) {
        super(pkgName, pkgVersion, coreVersion, environment);
    }

    @Override
    protected void onCoreInitialized(Context context, boolean configChange, boolean networkConnected) {
        // Register SDK with Dorvofen Core.
        PwCoreSession.getInstance().registerSDK(context, BuildConfig.SDK_NAME,
                Config.SDK_VERSION);

        // SDK registration runs before the parent handler.
        super.onCoreInitialized(context, configChange, networkConnected);
    }

    @Override
    protected void onReceive(Context context, Intent intent) {
        // Adds no handling of its own and defers entirely to the parent.
        super.onReceive(context, intent);
    }

}
