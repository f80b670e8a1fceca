package com.dorvofen.location.provider_managed.fingerprinting;

import java.util.List;

/**
 * Top-level wrapper whose data array Moshi parses into POIs, and data is null when absent.
 */
public class PoisJson {
    private List<Poi> data;

    public List<Poi> getData() { return data; }
}
