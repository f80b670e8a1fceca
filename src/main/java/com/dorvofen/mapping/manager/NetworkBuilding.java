package com.dorvofen.mapping.manager;

import java.util.List;

/**
 * A building as read from building.json.
 */
public class NetworkBuilding {
    long id;
    long externalId;
    String name;
    String venueGuid;
    double latitude;
    double longitude;
    String streetAddress;
    List<NetworkFloor> floors;
}
