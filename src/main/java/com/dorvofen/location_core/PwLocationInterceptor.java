/*
 * Abstract Android LocationListener that subclasses implement to receive platform location
 * callbacks. It also holds a provider string and a PwLocationListener, set and read through plain
 * setters and a getter, for subclasses to use.
 */
package com.dorvofen.location_core;

import android.location.LocationListener;

public abstract class PwLocationInterceptor implements LocationListener {

    public static final String KEY_EXTRA_MAP_INDEX = "mapIndex";

    protected String provider;
    protected PwLocationListener mPwLocationListener;

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setPwLocationListener(PwLocationListener pwLocationListener) {
        this.mPwLocationListener = pwLocationListener;
    }

    public PwLocationListener getPwLocationListener() {
        return mPwLocationListener;
    }
}
