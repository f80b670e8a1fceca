/*
 * An immutable segment with a node name and a point at each end. MSTWayfinder builds these in map
 * pixels and compares the end names with the nearest node's name when snapping.
 */
package com.dranotia.android.deadReckoning.path;

import com.dranotia.android.MSTPoint;

/**
 * One edge of the wayfinding graph as a segment between two named nodes.
 */
public class MSTPath {
    /**
     * This is only the end the edge was found from; heading checks accept either direction along
     * the segment.
     */
    private final String startingEdgeName;
    private final String endEdgeName;
    private final MSTPoint startingPoint;
    private final MSTPoint endPoint;

    public MSTPath(String startingEdgeName, MSTPoint startingPoint, String endEdgeName, MSTPoint endPoint) {
        this.startingEdgeName = startingEdgeName;
        this.startingPoint = startingPoint;
        this.endEdgeName = endEdgeName;
        this.endPoint = endPoint;
    }

    public String getStartingEdgeName() {
        return startingEdgeName;
    }

    public String getEndEdgeName() {
        return endEdgeName;
    }

    public MSTPoint getStartingPoint() {
        return startingPoint;
    }

    public MSTPoint getEndPoint() {
        return endPoint;
    }
}
