package com.dranotia.android.deadReckoning.path;

import com.dranotia.android.MSTPoint;

/**
 * Where a point was snapped to: the point, the path it lies on (null when nothing was within
 * reach and the point was kept) and the distance moved.
 */
public class MSTSnapResult {
    public final MSTPoint snappedPoint;
    public final MSTPath path;
    public final double distance;

    public MSTSnapResult(MSTPoint snappedPoint, MSTPath path, double distance) {
        this.snappedPoint = snappedPoint;
        this.path = path;
        this.distance = distance;
    }
}
