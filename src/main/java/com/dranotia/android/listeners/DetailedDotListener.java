package com.dranotia.android.listeners;

import com.dranotia.android.MSTMap;
import com.dranotia.android.MSTPoint;

import java.util.Date;

/**
 * @hide
 */
public interface DetailedDotListener {

    /**
     * Called when raw DR dot is updated with tstamp.
     *
     * @param cpDot    {@link MSTPoint} contains updated raw DR dot.
     * @param cpMap    {@link MSTMap} the map on which dot is updated.
     * @param postDate {@link Date} fix instrument time of raw dot.
     */
    void onDRRawDotUpdated(MSTPoint cpDot, MSTMap cpMap, Date postDate);

    /**
     * Called when Snapped DR dot is updated with tstamp.
     *
     * @param cpDot    {@link MSTPoint} contains updated Snapped DR dot.
     * @param cpMap    {@link MSTMap} the map on which dot is updated.
     * @param postDate {@link Date} fix instrument time of snapped dot.
     */
    void onDRSnappedDotUpdated(MSTPoint cpDot, MSTMap cpMap, Date postDate);

    /**
     * Called when LE Raw dot is updated with tstamp.
     *
     * @param cpDot    {@link MSTPoint} contains updated LE raw dot.
     * @param cpMap    {@link MSTMap} the map on which dot is updated.
     * @param postDate {@link Date} fix instrument time of raw dot.
     */
    void onLERawDotUpdated(MSTPoint cpDot, MSTMap cpMap, Date postDate);

    /**
     * Called when LE Snapped dot is updated with tstamp.
     *
     * @param cpDot    {@link MSTPoint} contains updated Snapped LE dot.
     * @param cpMap    {@link MSTMap} the map on which dot is updated.
     * @param postDate {@link Date} fix instrument time of snapped dot.
     */
    void onLESnappedDotUpdated(MSTPoint cpDot, MSTMap cpMap, Date postDate);

}
