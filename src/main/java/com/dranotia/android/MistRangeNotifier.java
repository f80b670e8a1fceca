/*
 * Callback handing over the beacons ranged within one given region.
 */
package com.dranotia.android;

import java.util.List;

public interface MistRangeNotifier {
    void didRangeBeaconsInRegion(List<MSTBeacon> beacons, MSTBeaconRegion region);
}
