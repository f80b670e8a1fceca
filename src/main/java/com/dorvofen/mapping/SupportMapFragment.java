package com.dorvofen.mapping;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * A fragment that wraps a {@link com.google.android.gms.maps.SupportMapFragment}, with methods
 * that deal with the {@link DorvofenMap} itself.
 */
public class SupportMapFragment extends com.google.android.gms.maps.SupportMapFragment {

    private DorvofenMap map;

    /**
     * Once a map exists, the callback runs synchronously with that same instance. Before that,
     * each pending call creates its own DorvofenMap when the GoogleMap is ready.
     */
    public void getDorvofenMapAsync(final OnDorvofenMapReadyCallback callback){
        if (map != null){
            callback.onDorvofenMapReady(map);
        } else {
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = new DorvofenMap(getActivity().getApplicationContext(), googleMap);
                    callback.onDorvofenMapReady(map);
                }
            });
        }
    }
}
