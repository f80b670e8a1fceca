/*
 * Registers the mapping SDK as a core module under the MaaSMapping name, with its own version, the
 * core version it needs and the core session's environment. getInstance builds the single instance
 * lazily. When the core reports initialization, the SDK name and version are registered with the
 * core session before the parent's handling runs.
 */
package com.dorvofen.mapping;

import android.content.Context;

import com.dorvofen.core.CoreModule;
import com.dorvofen.core.PwCoreSession;

public final class MappingModule extends CoreModule {

    private static final String PACKAGE_NAME = "MaaSMapping";
    private static MappingModule mInstance;

    public static MappingModule getInstance() {
        if (mInstance == null) {

            // The environment is read once, on first creation, and is kept for the instance's
            // lifetime.
            mInstance = new MappingModule(
                    PACKAGE_NAME,
                    Config.SDK_VERSION,
                    Config.CORE_REQUIRED_VERSION,
                    PwCoreSession.getInstance().getEnvironment());

        }
        return mInstance;
    }

    private MappingModule(String packageName, String sdkVersion, String requiredCoreVersion, PwCoreSession.Environment environment) {
        super(packageName, sdkVersion, requiredCoreVersion, environment);
    }

    @Override
    protected void onCoreInitialized(Context context, boolean wasUpdated, boolean loginPerformed) {
        PwCoreSession.getInstance().registerSDK(context, BuildConfig.SDK_NAME, Config.SDK_VERSION);
        super.onCoreInitialized(context, wasUpdated, loginPerformed);
    }
}
