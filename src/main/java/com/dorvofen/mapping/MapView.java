/*
 * Extends the Google MapView with drag detection and a single reused DorvofenMap. It watches
 * touches in onInterceptTouchEvent rather than through a wrapper view. The four constructors pass
 * straight to the parent.
 */
package com.dorvofen.mapping;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.List;

public class MapView extends com.google.android.gms.maps.MapView {

    // Listener interface
    public interface OnMapMovedListener {
        void onMapMoved();
    }

    /**
     * Listeners fire on the 11th ACTION_MOVE after a down, once per gesture. ACTION_UP or
     * ACTION_CANCEL resets the count.
     */
    private static final int NUM_MOVE_EVENTS_REQUIRED = 10;

    /**
     * Created on the first map-ready callback and handed to every later caller.
     */
    private DorvofenMap map;

    private List<OnMapMovedListener> listeners = new ArrayList<>();
    private boolean isMapClicked = false;
    private boolean isCallbackTriggered = false;
    private int numMoveActions = 0;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MapView(Context context, GoogleMapOptions googleMapOptions) {
        super(context, googleMapOptions);
    }

    public void getDorvofenMapAsync(final OnDorvofenMapReadyCallback callback) {
        if (map != null) {
            callback.onDorvofenMapReady(map);
        } else {
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Several calls made before the map is ready each queue a callback. This check
                    // gives them all the same instance, built with the view's own context.
                    if (map == null) {
                        map = new DorvofenMap(getContext(), googleMap);
                    }
                    callback.onDorvofenMapReady(map);
                }
            });
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isMapClicked = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isMapClicked = false;
                isCallbackTriggered = false;
                numMoveActions = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // A move only counts toward the threshold until ten have been seen. After a down,
                // the next move fires the listeners, and later moves do nothing until up or cancel
                // resets everything.
                if (!isMapClicked || isCallbackTriggered || (numMoveActions < NUM_MOVE_EVENTS_REQUIRED)) {
                    // Count move events up to the threshold before listeners are notified
                    if (numMoveActions < NUM_MOVE_EVENTS_REQUIRED) {
                        numMoveActions++;
                    }
                } else {
                    // Iterates over a copy, so listeners may register or unregister while being
                    // notified.
                    for (OnMapMovedListener listener : new ArrayList<>(listeners)) {
                        listener.onMapMoved();
                    }
                    isCallbackTriggered = true;
                }
                break;
        }
        // The parent's decision is returned unchanged, so counting never affects whether the map
        // receives the touch.
        return super.onInterceptTouchEvent(ev);
    }

    public void addOnTouchListener(OnMapMovedListener listener) {
        listeners.add(listener);
    }

    public void removeOnTouchListener(OnMapMovedListener listener) {
        listeners.remove(listener);
    }
}
