/*
 * Wraps the top-level data array of the beacons JSON, and the list starts empty if the data key is
 * absent.
 */
package com.dorvofen.location.provider_managed.fingerprinting;

import java.util.ArrayList;
import java.util.List;

public class BeaconsJson {
    private List<FingerprintBeacon> data = new ArrayList<>();

    public List<FingerprintBeacon> getBeacons() {
        return data;
    }
}
