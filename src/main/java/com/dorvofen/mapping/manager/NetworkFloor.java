/*
 * Plain field holder for one floor as parsed from JSON, with its plan resources, geographic
 * reference corners and POIs.
 */
package com.dorvofen.mapping.manager;

import java.util.List;

/**
 * A floor of a {@link NetworkBuilding}.
 */
class NetworkFloor {
    long id;
    String name;
    String originalMapUrl;
    long level;
    long buildingId;
    boolean isOutdoor;
    double height;
    double width;
    long offsetX;
    long offsetY;
    String locationMapHierarchy;
    /**
     * One entry per plan resource, each with its own zoom level.
     */
    List<NetworkFloorResource> resources;
    long maxZoomLevel;
    NetworkReferencePoint referencePoints;
    long externalId;
    List<NetworkPoint> pois;
}
