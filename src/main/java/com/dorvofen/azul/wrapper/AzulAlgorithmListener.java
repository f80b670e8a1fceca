/*
 * Callback contract through which the engine hands back its results. Each kind of output has its
 * own method: the blue dot, raw and edge estimates, floor changes, compass, the per-algorithm
 * positions, debug dots and log text. Coordinates come either as a LatLng or as separate latitude
 * and longitude doubles.
 */
package com.dorvofen.azul.wrapper;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Receives the engine's output; AzulWrapper calls it on the main looper.
 */
public interface AzulAlgorithmListener {

    /**
     * Here the heading is a float alongside the uncertainty and floor id, while the per-algorithm
     * callbacks below pass their heading or course as a double.
     */
    void onBluedotPositionUpdate(LatLng location, float heading, float positionUncertainty, long floorId);

    void onRawEstimatePositionUpdate(LatLng location);

    void onEstimatedEdgePositionsUpdate(List<EstimatedEdgePosition> list);

    void onFloorChanged(long newFloorId, BeaconSpec[] beacons, Edge[] edges);

    void onCompassUpdate(double degrees);

    void onMistAlgoPositionUpdate(double latitude, double longitude, long floorId);

    void onCMXAlgoPositionUpdate(double latitude, double longitude, double course, long estimatedFloor);

    void onGPSAlgoPositionUpdate(double latitude, double longitude, double heading, long floorId);

    void onColorDotPositionUpdate(double latitude, double longitude, double heading, long floorId,
                                  int r, int g, int b, int a, String message);

    void onPrismDebugRedDotPositionsUpdate(PrismDebugDot[] prismDebugDots);

    void onSendLogString(String logString);
}
