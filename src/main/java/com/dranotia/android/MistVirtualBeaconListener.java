/*
 * Callback that receives the beacons spotted for one ranged region.
 */
package com.dranotia.android;

import java.util.List;

public interface MistVirtualBeaconListener {
    void setRangeBeacons(List<MSTBeacon> beaconArray, MSTBeaconRegion region);
}
