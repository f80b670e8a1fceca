/*
 * Registers the location SDK with the core session as a lazily created singleton module and
 * exposes the hashed MAC address kept by LocationUtil. On core initialization it registers under
 * "PW_Location" with the SDK version, runs the base initialization, then removes any stored hashed
 * MAC address. prepareLocationBasedServices asks LocationUtil to process the address for a venue
 * and logs whether it ended up stored.
 */
package com.dorvofen.location.provider_cmx;

import android.content.Context;
import android.content.Intent;

import com.dorvofen.core.CoreModule;
import com.dorvofen.core.PwCoreSession;
import com.dorvofen.core.PwLog;

public class CMXProviderModule extends CoreModule {

    private static final String PACKAGE_NAME = CMXProviderModule.class.getSimpleName();
    private LocationUtil mLocationUtil;
    private static final String TAG = CMXProviderModule.class.getSimpleName();
    private static CMXProviderModule mInstance = null;

    // Returns a shared instance of the CMXProviderModule
    public static CMXProviderModule getInstance() {
        // If no instance exists, create a new instance
        if (mInstance == null) {
            mInstance = new CMXProviderModule();
        }

        return mInstance;
    }

    CMXProviderModule() {
        // Passes the core session's environment as it is when the instance is first built.
        super(PACKAGE_NAME, Config.SDK_VERSION, Config.CORE_REQUIRED_VERSION, PwCoreSession.getInstance().getEnvironment());
        this.mLocationUtil = new LocationUtil();
    }

    @Override
    protected void onCoreInitialized(Context context, boolean launchedFirstTime, boolean isDebug) {
        PwCoreSession.getInstance().registerSDK(context, "PW_Location", Config.SDK_VERSION);
        super.onCoreInitialized(context, launchedFirstTime, isDebug);
        // Clearing after the base call means a hash from an earlier run is not reused until
        // prepareLocationBasedServices stores a new one.
        this.mLocationUtil.removeHashedMacAddressFromSharedPreferences(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void prepareLocationBasedServices(Context ctx, String venueGuid) {
        // The boolean only selects a log line and is not returned to the caller.
        if (mLocationUtil.processMacAddressForLocationBasedServices(ctx, venueGuid) == true) {
            PwLog.d(TAG, "Hashed mac address is in SharedPreferences");
        } else {
            PwLog.d(TAG, "Hashed mac address is NOT in SharedPreferences");
        }
    }

    public boolean isHashedMacAddressAvailable(Context ctx) {
        return mLocationUtil.isHashedMacAddressAvailable(ctx);
    }

    public String retrieveHashedMacAddress(Context ctx) {
        return mLocationUtil.getHashedMacAddressFromSharedPreferences(ctx);
    }
}
