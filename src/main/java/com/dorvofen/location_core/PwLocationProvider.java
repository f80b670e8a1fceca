package com.dorvofen.location_core;

/**
 * A source of locations that delivers updates to a {@link PwLocationListener}.
 */
public interface PwLocationProvider {

    boolean isAvailable();

    void requestLocationUpdates(PwLocationListener pwLocationListener);

    void removeLocationUpdates(PwLocationListener pwLocationListener);

    String locationProviderName();

    /**
     * @return the settings intent action that lets the user enable this provider
     */
    String getSettingIntentAction();

    long getFirstUpdateTime();
}
