/*
 * Draws debug location dots as markers on the wrapped map's Google Map, with one colour per
 * location provider. List updates for "edge" and "beacon" replace that provider's whole set of
 * dots. Single updates for "cmx", "fingerprint", "raw", "vble" and "gps" each keep at most one
 * marker, which is replaced on every fix. Nothing is drawn while showDebugDots is false, and
 * switching it off removes every marker. Dot bitmaps are rendered once from drawables in the
 * constructor and reused for all markers.
 */
package com.dorvofen.mapping.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorvofen.location_core.LocationDebugInfo;
import com.dorvofen.mapping.DorvofenMap;
import com.dorvofen.mapping.R;

import java.util.ArrayList;
import java.util.List;

public class DebugDotManager {

    /**
     * Rendered once by initDebugDots; greenDot marks "edge" list dots and redDot marks "beacon"
     * list dots.
     */
    private Bitmap greenDot;
    private Bitmap orangeDot;
    private Bitmap redDot;
    private Bitmap tealDot;
    private Bitmap purpleDot;
    private Bitmap yellowDot;
    private Bitmap greyDot;

    /**
     * Latest single dot for each provider, or null when none is shown.
     */
    private Marker rawMarker;
    private Marker vbleMarker;
    private Marker cmxMarker;
    private Marker fingerprintMarker;
    private Marker gpsMarker;

    /**
     * Markers from list updates: "edge" lists go into greenDotMarkers and "beacon" lists go into
     * redDotMarkers.
     */
    private List<Marker> edgeMarkers;
    private List<Marker> greenDotMarkers;
    private List<Marker> redDotMarkers;

    private DorvofenMap map;
    private boolean showDebugDots = false;

    DebugDotManager(DorvofenMap map, boolean showDebugDots) {
        this.map = map;
        this.showDebugDots = showDebugDots;
        // The bitmaps are loaded through map.getContext(), so the map must already have a context
        // when this object is built.
        initDebugDots();
    }

    private void initDebugDots() {
        greenDot = getBitmap(map.getContext(), R.drawable.green_dot);
        orangeDot = getBitmap(map.getContext(), R.drawable.orange_dot);
        redDot = getBitmap(map.getContext(), R.drawable.red_dot);
        tealDot = getBitmap(map.getContext(), R.drawable.teal_dot);
        purpleDot = getBitmap(map.getContext(), R.drawable.purple_dot);
        yellowDot = getBitmap(map.getContext(), R.drawable.yellow_dot);
        greyDot = getBitmap(map.getContext(), R.drawable.grey_dot);

        edgeMarkers = new ArrayList<>();
        greenDotMarkers = new ArrayList<>();
        redDotMarkers = new ArrayList<>();
    }

    public void showDebugDots(boolean isShowDebugDots) {
        showDebugDots = isShowDebugDots;
        // Switching dots on draws nothing by itself; dots appear with the next add call.
        if (!showDebugDots)
            clearDebugDots();
    }

    public void addDebugDots(List<LocationDebugInfo> debugInfoList, String locationProvider) {
        if (showDebugDots) {
            // Provider names other than "edge" and "beacon" are ignored.
            switch (locationProvider) {
                case "edge":
                    updateMarkers(greenDotMarkers,debugInfoList,greenDot);
                    break;
                case "beacon":
                    updateMarkers(redDotMarkers,debugInfoList,redDot);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Removes every marker of the previous batch before adding the new one, so only the latest
     * list is visible; an empty list just clears the dots.
     */
    private void updateMarkers(List<Marker> existingMarkers, List<LocationDebugInfo> newDotsList,
                               Bitmap newDotBitmap) {
        if (!existingMarkers.isEmpty()) {
            for (Marker oldDot : existingMarkers) {
                oldDot.remove();
            }
        }
        // Clearing after removal keeps the list in step with what is on the map.
        existingMarkers.clear();

        for (LocationDebugInfo debugDotInfo : newDotsList) {
            MarkerOptions newDot = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(newDotBitmap))
                    .position(new LatLng(debugDotInfo.getLatitude(),
                            debugDotInfo.getLongitude()))
                    .draggable(false)
                    .visible(true);
            // The returned marker is kept so that the next batch or clearDebugDots can remove it.
            existingMarkers.add(map.getGoogleMap().addMarker(newDot));
        }
    }

    public void addDebugDot(LocationDebugInfo debugDotInfo) {
        if (showDebugDots) {
            // An unknown provider leaves every marker unchanged.
            switch (debugDotInfo.getProvider()) {
                case "cmx":
                    cmxMarker = updateMarker(cmxMarker, debugDotInfo, purpleDot);
                    break;
                case "fingerprint":
                    fingerprintMarker = updateMarker(fingerprintMarker, debugDotInfo, yellowDot);
                    break;
                case "raw":
                    rawMarker = updateMarker(rawMarker, debugDotInfo, orangeDot);
                    break;
                case "vble":
                    vbleMarker = updateMarker(vbleMarker, debugDotInfo, tealDot);
                    break;
                case "gps":
                    gpsMarker = updateMarker(gpsMarker, debugDotInfo, greyDot);
                    break;
            }
        }
    }

    /**
     * Returns the new marker, which the caller must store in its field; otherwise the next update
     * could not remove it.
     */
    private Marker updateMarker(Marker existingMarker, LocationDebugInfo debugDotInfo,
                               Bitmap newDot) {
        if (existingMarker != null)
            existingMarker.remove();

        MarkerOptions markerOptions = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(newDot))
                .position(new LatLng(debugDotInfo.getLatitude(),
                        debugDotInfo.getLongitude()))
                .visible(true)
                .draggable(false);

        return map.getGoogleMap().addMarker(markerOptions);
    }

    /**
     * Resets every list and single-marker field, so later updates start from an empty map.
     */
    private void clearDebugDots() {
        //clear edge dots
        if (!edgeMarkers.isEmpty()) {
            for (Marker edgeDot : edgeMarkers) {
                edgeDot.remove();
            }
            edgeMarkers.clear();
        }
        // clear green dots
        if (!greenDotMarkers.isEmpty()) {
            for (Marker greenDot : greenDotMarkers) {
                greenDot.remove();
            }
            greenDotMarkers.clear();
        }
        // clear red dots
        if (!redDotMarkers.isEmpty()) {
            for (Marker redDot : redDotMarkers) {
                redDot.remove();
            }
            redDotMarkers.clear();
        }

        // clear raw dot
        if (rawMarker != null) {
            rawMarker.remove();
            rawMarker = null;
        }

        // clear vble dot
        if (vbleMarker != null) {
            vbleMarker.remove();
            vbleMarker = null;
        }

        // clear cmx dot
        if (cmxMarker != null) {
            cmxMarker.remove();
            cmxMarker = null;
        }

        // clear fingerprint dot
        if (fingerprintMarker != null) {
            fingerprintMarker.remove();
            fingerprintMarker = null;
        }

        // clear gps dot
        if (gpsMarker != null) {
            gpsMarker.remove();
            gpsMarker = null;
        }
    }

    /**
     * Draws the drawable into an ARGB_8888 bitmap of its intrinsic size; returns null if the
     * resource yields no drawable.
     */
    private Bitmap getBitmap(Context context, int drawableRes) {
    Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
    Canvas canvas = new Canvas();
    Bitmap bitmap = null;
    if (drawable != null) {
        bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
    }
    return bitmap;
}
}
