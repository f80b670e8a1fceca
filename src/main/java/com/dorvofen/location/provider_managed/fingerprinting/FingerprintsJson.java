/*
 * Wraps the fingerprint data array, and getFingerprints returns null when that key is absent.
 */
package com.dorvofen.location.provider_managed.fingerprinting;

import java.util.List;

public class FingerprintsJson {
    private List<FingerprintReading> data = null;

    public List<FingerprintReading> getFingerprints() { return data; }
}
