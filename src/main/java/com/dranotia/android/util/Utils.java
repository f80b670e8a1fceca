/*
 * Builds a device MSTPoint from a JSON sample holding X, Y and Heading, returning null when a
 * coordinate is absent or cannot be parsed.
 */
package com.dranotia.android.util;

import android.text.TextUtils;
import android.util.Log;

import com.dranotia.android.MSTPoint;
import com.dranotia.android.MSTPointType;

import org.json.JSONObject;

public class Utils {
    public static final String TAG = "Utils";

    public static MSTPoint getMstPointFromDRJsonBlob(JSONObject sample) {
        MSTPoint mstPoint = null;
        try {
            String xStr = sample.optString("X");
            String yStr = sample.optString("Y");
            String headingStr = sample.optString("Heading");
            // -1 marks a missing value: optString gives an empty string for an absent key, so the
            // value stays -1. For {"X":"2.5","Y":"4"} the point is (2.5, 4) with heading -1.
            double x = -1;
            double y = -1;
            double heading = -1;
            if (!TextUtils.isEmpty(xStr)) {
                x = Double.valueOf(xStr);
            }
            if (!TextUtils.isEmpty(yStr)) {
                y = Double.valueOf(yStr);
            }
            if (!TextUtils.isEmpty(headingStr)) {
                heading = Double.valueOf(headingStr);
            }
            // A coordinate that is absent or parses to exactly -1 yields null; a parse error is
            // caught below and also yields null.
            if (x != -1 && y != -1) {
                mstPoint = new MSTPoint(x, y, MSTPointType.Device, heading);
            }
        } catch (Exception e){
            Log.e(TAG, "Exception while getting MSTPoint from DR Json Blob" + e.getMessage());
        }

        return mstPoint;
    }
}
