package com.dorvofen.azul.wrapper;

/**
 * A position the engine estimates on one edge of the graph; built by the engine.
 */
public class EstimatedEdgePosition {

    public double lat;
    public double lon;

    private EstimatedEdgePosition(final double lat, final double lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
