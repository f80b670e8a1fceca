/*
 * Exposes one lazily created core module for the managed location provider, built with the
 * environment of the current core session. When core initialization completes, it registers the
 * location SDK with that session and then hands the callback to the base class.
 */
package com.dorvofen.location.provider_managed;

import android.content.Context;
import android.content.Intent;

import com.dorvofen.core.CoreModule;
import com.dorvofen.core.PwCoreSession;

public class ManagedProviderModule extends CoreModule {

    private static final String PACKAGE_NAME = "ManagedProviderModule";

    private static ManagedProviderModule mInstance;
    /**
     * The first call fixes the environment, and every later call returns that same instance, so a
     * later environment change does not reach the module.
     */
    public static ManagedProviderModule getInstance() {
        if (mInstance == null) {
            mInstance = new ManagedProviderModule(PACKAGE_NAME,
                    Config.SDK_VERSION,
                    "3.5.1",
                    PwCoreSession.getInstance().getEnvironment());
        }
        return mInstance;
    }

    ManagedProviderModule(String packageName, String sdkVersion, String packageVersion,
                          PwCoreSession.Environment env) {
        super(packageName, sdkVersion, packageVersion, env);
    }

    @Override
    protected void onCoreInitialized(Context context, boolean success, boolean error) {
        // Registration runs whatever the success and error flags say, and it runs before the base
        // class handles the callback.
        PwCoreSession.getInstance().registerSDK(context, "PW_Location", "3.7.7");
        super.onCoreInitialized(context, success, error);
    }

    @Override
    protected void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

}
