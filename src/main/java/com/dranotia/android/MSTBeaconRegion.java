package com.dranotia.android;

/**
 * A region to range virtual beacons in.
 */
public class MSTBeaconRegion {
}
