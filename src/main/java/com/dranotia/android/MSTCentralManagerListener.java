package com.dranotia.android;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * The indoor-only callbacks plus the location in world coordinates.
 */
public interface MSTCentralManagerListener extends MSTCentralManagerIndoorOnlyListener {
    void onLocationUpdated(LatLng location, MSTMap[] maps, SourceType sourceType, Date date);
}
