package com.dorvofen.mapping;

/**
 * Called once a {@link DorvofenMap} is ready to be used.
 */
public interface OnDorvofenMapReadyCallback {
    void onDorvofenMapReady(DorvofenMap dorvofenMap);
}
