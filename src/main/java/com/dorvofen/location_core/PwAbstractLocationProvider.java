/*
 * Base for location providers that holds shared plumbing: a weakly held Context, a connectivity
 * detector, a location interceptor and an mUpdating flag. Here the flag is set by
 * requestLocationUpdates and cleared by removeLocationUpdates. Subclasses that override those
 * methods must call super, or set mUpdating themselves, for isUpdating to stay right. Only the
 * three-argument constructor sets the detector and interceptor, so their getters return null
 * otherwise.
 */
package com.dorvofen.location_core;

import android.content.Context;

import java.lang.ref.WeakReference;

public abstract class PwAbstractLocationProvider implements PwLocationProvider {

    protected boolean mUpdating;
    /**
     * Weak so the provider does not keep an Activity or other Context alive; getContext returns
     * null once it has been collected.
     */
    private WeakReference<Context> mContextWeakReference;
    private PwLocationProviderConnectivityDetector pwLocationProviderConnectivityDetector;
    private PwLocationInterceptor mPwLocationInterceptor;

    protected PwAbstractLocationProvider(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }
        mContextWeakReference = new WeakReference<Context>(context);
    }

    protected PwAbstractLocationProvider(Context context,
                                         PwLocationProviderConnectivityDetector pwLocationProviderConnectivityDetector,
                                         PwLocationInterceptor pwLocationInterceptor) {
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }

        if (pwLocationProviderConnectivityDetector == null) {
            throw new IllegalArgumentException("pwLocationProviderConnectivityDetector should not be null");
        }

        if (pwLocationInterceptor == null) {
            throw new IllegalArgumentException("pwLocationInterceptor should not be null");
        }

        mContextWeakReference = new WeakReference<Context>(context);
        this.pwLocationProviderConnectivityDetector = pwLocationProviderConnectivityDetector;
        this.mPwLocationInterceptor = pwLocationInterceptor;
    }


    /**
     * Leaves the Context reference unset, so getContext throws NullPointerException for objects
     * built this way, and the detector and interceptor stay null.
     */
    protected PwAbstractLocationProvider() {
    }

    public boolean isUpdating() {
        return mUpdating;
    }

    @Override
    public void requestLocationUpdates(PwLocationListener pwLocationListener) {
        if (pwLocationListener == null)
            throw new IllegalArgumentException("pwLocationListener can't be null");
        mUpdating = true;
    }

    @Override
    public void removeLocationUpdates(PwLocationListener pwLocationListener) {
        // Does not check the listener, so null is accepted and simply clears the updating state.
        mUpdating = false;
    }

    public PwLocationInterceptor getLocationInterceptor() {
        return mPwLocationInterceptor;
    }

    protected PwLocationProviderConnectivityDetector getPwLocationProviderConnectivityDetector() {
        return pwLocationProviderConnectivityDetector;
    }

    public Context getContext() {
        return mContextWeakReference.get();
    }


    @Override
    public long getFirstUpdateTime() {
        return 0;
    }

}
