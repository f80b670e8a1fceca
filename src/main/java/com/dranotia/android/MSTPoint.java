/*
 * Serializable x/y position with optional motion, location type, latency and heading data. The
 * constructors chain down to the x/y one, so any field a constructor does not take keeps its Java
 * default (false, 0 or null).
 */
package com.dranotia.android;

import java.io.Serializable;

public class MSTPoint implements Serializable {
    protected double x;
    protected double y;

    protected boolean hasMotion;
    protected MSTPointType mstPointType;
    protected double latency;
    protected double heading;
    protected boolean headingFlag;

    public MSTPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Private, and reached only through the seven-argument constructor.
     */
    private MSTPoint(double x, double y, boolean hasMotion, MSTPointType mstPointType, double latency) {
        this(x, y);
        this.hasMotion = hasMotion;
        this.mstPointType = mstPointType;
        this.latency = latency;
    }

    public MSTPoint(double x, double y, boolean hasMotion, MSTPointType mstPointType, double latency, double heading, boolean headingFlag) {
        this(x, y, hasMotion, mstPointType, latency);
        this.heading = heading;
        this.headingFlag = headingFlag;
    }


    /**
     * Sets only type and heading: hasMotion and headingFlag stay false and latency stays 0.
     */
    public MSTPoint(double x, double y, MSTPointType mstPointType, double heading) {
        this(x, y);
        this.mstPointType = mstPointType;
        this.heading = heading;
    }

    public double getX() {
        return x;
    }
    public double getY() {
        return y;
    }
    public boolean isHasMotion() {
        return hasMotion;
    }
    /**
     * The only setter; every other field is fixed once constructed.
     */
    public void setHasMotion(boolean hasMotion) {
        this.hasMotion = hasMotion;
    }
    public MSTPointType getLocationType() {
        return mstPointType;
    }
    public double getLatency() {
        return latency;
    }
    public double getHeading() {
        return heading;
    }
    public boolean getHeadingFlag() {
        return headingFlag;
    }

    @Override
    public String toString() {
        // Prints only the coordinates, e.g. (2.5,7.0), and none of the other fields.
        return "(" + x + "," + y + ")";
    }
}
