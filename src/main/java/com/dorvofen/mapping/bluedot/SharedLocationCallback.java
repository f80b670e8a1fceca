package com.dorvofen.mapping.bluedot;

import com.dorvofen.mapping.model.SharedLocation;

import java.util.List;

/**
 * Receives the locations other users share, or a failure to get them.
 */
public interface SharedLocationCallback {
    void onSuccess(List<SharedLocation> sharedLocations);

    void onFailure();
}
