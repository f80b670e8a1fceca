package com.dorvofen.mapping.manager;

/**
 * The floor plan of a {@link NetworkFloor}: its SVG URL and, once fetched, the SVG itself.
 */
class NetworkFloorResource {
    long id;
    long floorId;
    String svgUrl;
    String svgResolved;
    long zoomLevel;
    long externalId;
}
