package com.dorvofen.azul.wrapper;

/**
 * A fingerprint debug position with its floor; built by the engine.
 */
public class PrismDebugDot {

    public double lat;
    public double lon;
    public long floorId;

    private PrismDebugDot(final double lat, final double lon, final long floorId) {
        this.lat = lat;
        this.lon = lon;
        this.floorId = floorId;
    }
}
