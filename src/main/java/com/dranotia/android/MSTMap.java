package com.dranotia.android;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

/**
 * A floor map of a site as the maps query returns it. Sizes are in metres, ppm is pixels per
 * metre, and mapOrigin is the top-left corner of a GOOGLE map.
 */
public class MSTMap {
    public String mapId;
    public String mapName;
    public String mapImageURL;
    public String wayfindingPath;
    public String siteSurveyPath;
    public String siteId;
    public String micelloValue;
    public MapType mapType;
    public LatLng mapOrigin;
    public Bitmap map;
    public double mapHeight;
    public double mapWidth;
    public double mapScale;
    public double ppm;
    public double originX;
    public double originY;

    public LatLng getMapOrigin() {
        return mapOrigin;
    }

    public String getSiteId() {
        return siteId;
    }

    public double getPpm() {
        return ppm;
    }

    public double getMapWidth() {
        return mapWidth;
    }

    public double getMapHeight() {
        return mapHeight;
    }

    public String getMapName() {
        return mapName;
    }
}
