package com.dorvofen.mapping.manager;

/**
 * The corners that place a floor plan on the map.
 */
class NetworkReferencePoint {
    double rotation;
    NetworkLocation topLeft;
    NetworkLocation topRight;
    NetworkLocation bottomLeft;
    NetworkLocation bottomRight;
}
