package com.dorvofen.core;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.dorvofen.core.analytics.AnalyticsNetworkTaskScheduler;

/**
 * PwCoreModule is provided with PwCore for registering {@link com.google.android.gms.common.api.GoogleApiClient}
 * and holding the analytics network task scheduler.
 */
public final class PwCoreModule extends CoreModule {

    private transient static final String TAG = "PwCoreModule";

    /**
    * Field that store the singleton instance.
    */
    private volatile transient static PwCoreModule mInstance = null;

    private static String mPackageName = "MaaSCore";
    private GoogleApiClient googleApiClient;
    private AnalyticsNetworkTaskScheduler scheduler;


    /**
     * Double-checked locking. The volatile field means the unlocked first check only ever sees a
     * fully built instance. The second check stops two threads that both saw null from each
     * building one.
     */
    public static PwCoreModule getInstance(){
        if (mInstance == null) {
                synchronized(PwCoreModule.class) {
                    if (mInstance == null) {
                        mInstance = new PwCoreModule();
                    }
                }
        }
        return mInstance;
    }


    /**
     * Constructor used for protected instances like Singletons.
     */
    protected PwCoreModule() {
        super(mPackageName, Config.SDK_VERSION, Config.SDK_VERSION, Config.ENVIRONMENT);
        PwLog.d(TAG, "Initializing PwCoreModule for environment: " + Config.ENVIRONMENT);
    }

    public void registerGoogleApiClient(GoogleApiClient googleApiClient) {
        if (googleApiClient == null) {
            throw new IllegalArgumentException("Attempting to register a null GoogleApiClient");
        }

        // A later call replaces any client registered earlier.
        this.googleApiClient = googleApiClient;
    }

    @SuppressWarnings("unused")
    public GoogleApiClient getGoogleApiClient() throws NoClassDefFoundError {
        return googleApiClient;
    }

    public com.dorvofen.core.analytics.AnalyticsNetworkTaskScheduler getScheduler(Context context) {
        // This locks the same class monitor as getInstance. If no scheduler exists yet, a null
        // context returns null. Once a scheduler is created, later contexts are ignored.
        synchronized (PwCoreModule.class){
            // if the scheduler is null and context not null
            if (scheduler == null && context != null){
                // create the scheduler
                scheduler = new AnalyticsNetworkTaskScheduler(context);
            }
        }
        return scheduler;
    }
}
