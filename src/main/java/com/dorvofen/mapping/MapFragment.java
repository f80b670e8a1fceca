/*
 * Wraps the platform Google map fragment so touches can be observed before the map handles them.
 * onCreateView places the map's own view inside a TouchableWrapper, whose dispatchTouchEvent
 * updates the gesture fields on every touch. getDorvofenMapAsync creates its DorvofenMap from the
 * first GoogleMap delivered and reuses it afterwards.
 */
package com.dorvofen.mapping;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Map fragment that reports a drag gesture to listeners once per touch sequence. It also hands out
 * one shared DorvofenMap.
 */
public class MapFragment extends com.google.android.gms.maps.MapFragment {

    // Listener interface
    public interface OnMapMovedListener {
        void onMapMoved();
    }

    /**
     * Listeners fire on the 11th ACTION_MOVE after a down, then not again until ACTION_UP or
     * ACTION_CANCEL.
     */
    private static final int NUM_MOVE_EVENTS_REQUIRED = 10;

    /**
     * The inner map view; getView returns it instead of the wrapper that is the real root.
     */
    private View mapView;
    private DorvofenMap map;

    private List<OnMapMovedListener> listeners = new ArrayList<>();
    /**
     * Gesture state set on down and cleared on up or cancel; the wrapper's dispatchTouchEvent is
     * the only code that changes it.
     */
    private boolean isMapClicked = false;
    private boolean isCallbackTriggered = false;
    private int numMoveActions = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        mapView = super.onCreateView(inflater, group, bundle);

        // container is the root view of the MapFragment
        TouchableWrapper container = new TouchableWrapper(getActivity());
        container.addView(mapView);

        return container;
    }

    @Override
    public View getView() {
        return mapView;
    }

    /**
     * If the map already exists, the callback runs immediately on the caller's thread; otherwise
     * it runs when getMapAsync delivers.
     */
    public void getDorvofenMapAsync(final OnDorvofenMapReadyCallback callback) {
        if (map != null) {
            callback.onDorvofenMapReady(map);
        } else {
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Several calls made before the map is ready each queue a callback. This check
                    // makes them all share one DorvofenMap.
                    if (map == null) {
                        // The application context is used, so the map keeps no reference to the
                        // activity.
                        map = new DorvofenMap(getActivity().getApplicationContext(), googleMap);
                    }
                    callback.onDorvofenMapReady(map);
                }
            });
        }
    }

    public void addOnTouchListener(OnMapMovedListener listener) {
        listeners.add(listener);
    }

    public void removeOnTouchListener(OnMapMovedListener listener) {
        listeners.remove(listener);
    }

    public class TouchableWrapper extends FrameLayout {
        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isMapClicked = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isMapClicked = false;
                    isCallbackTriggered = false;
                    numMoveActions = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Example: after a down, moves 1 to 10 only raise numMoveActions to 10. Move
                    // 11 passes every test and fires the listeners. From move 12 on,
                    // isCallbackTriggered blocks them until up or cancel.
                    if (!isMapClicked || isCallbackTriggered || (numMoveActions < NUM_MOVE_EVENTS_REQUIRED)) {
                        // Count move events up to the threshold before listeners are notified
                        if (numMoveActions < NUM_MOVE_EVENTS_REQUIRED) {
                            numMoveActions++;
                        }
                    } else {
                        // Iterates over a copy, so a listener may add or remove listeners inside
                        // onMapMoved without a ConcurrentModificationException.
                        for (OnMapMovedListener listener : new ArrayList<>(listeners)) {
                            listener.onMapMoved();
                        }
                        isCallbackTriggered = true;
                    }
                    break;
            }
            // The event is passed on in every case, so the map still pans and zooms; the wrapper
            // only observes.
            return super.dispatchTouchEvent(ev);
        }
    }
}
