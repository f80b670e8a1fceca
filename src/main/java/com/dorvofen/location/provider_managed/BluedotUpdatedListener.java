package com.dorvofen.location.provider_managed;

import com.google.android.gms.maps.model.LatLng;

/**
 * Told of each engine position: the first after (re)initialization through onBluedotAcquired, the
 * rest through onBluedotUpdated.
 */
public interface BluedotUpdatedListener {

    void onBluedotAcquired(LatLng bluedotLocation, long floorId, float accuracy);

    void onBluedotUpdated(LatLng bluedotLocation, long floorId, float accuracy);
}
