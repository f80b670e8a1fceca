package com.dorvofen.mapping.manager;

/**
 * The corners of a portal's area.
 */
class NetworkPortalReferencePoint {
    NetworkLocation topRight;
    NetworkLocation bottomLeft;
}
