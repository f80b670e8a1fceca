package com.dorvofen.location_core;

/**
 * Why a location update failed: 7 when there is no internet, 8 for other failures.
 */
public class PwLocationUpdateResult {

    private final int resultCode;

    public PwLocationUpdateResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
