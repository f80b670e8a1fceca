/*
 * Wraps beacon POIs under a top-level data key for Moshi output. The no-arg constructor leaves
 * data null.
 */
package com.dorvofen.location.provider_managed.fingerprinting;

import java.util.List;

public class PoiBeaconsJson {
    private List<PoiBeacon> data;

    public PoiBeaconsJson() { }

    public PoiBeaconsJson(List<PoiBeacon> beacons) {
        data = beacons;
    }

    public List<PoiBeacon> getBeacons() {
        return data;
    }
}
