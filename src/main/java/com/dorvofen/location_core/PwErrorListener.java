package com.dorvofen.location_core;

/**
 * Told of errors raised while locating.
 */
public interface PwErrorListener {

    void onError(LocationException e);
}
