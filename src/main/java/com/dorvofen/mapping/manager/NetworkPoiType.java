package com.dorvofen.mapping.manager;

/**
 * A POI type from poiTypes.json.
 */
class NetworkPoiType {
    long id;
    String description;
}
