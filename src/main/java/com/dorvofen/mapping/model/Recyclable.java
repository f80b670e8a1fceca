package com.dorvofen.mapping.model;

/**
 * An object that holds resources it can release once it is no longer shown.
 */
public interface Recyclable {
    void onRecycle();

    boolean isRecycled();
}
