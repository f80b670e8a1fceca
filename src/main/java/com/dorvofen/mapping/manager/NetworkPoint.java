/*
 * Holds one navigation point read from a search result as plain package-visible fields with no
 * checks. Two points are the same point exactly when their id values match, so sets and maps of
 * points merge entries that share an id even if every other field differs.
 */
package com.dorvofen.mapping.manager;

import java.util.Map;

/**
 * Representation of a navigation point in search JSON result.
 *
 */
class  NetworkPoint {

    NetworkLocation location;
    String portalId;
    String imageUrl;
    long externalId;
    long id;
    long floorId;
    long level;
    String description;
    String name;
    long zoomLevel;
    Map<String, String> metaData;
    long buildingId;
    boolean isExit;
    boolean isActive;
    boolean isAccessible;
    String category;
    long poiType;
    double x;
    double y;
    long maxZoomLevel;
    String annotation;
    String customIconImageUrl;
    String createdAt;
    String updatedAt;

    /**
     * We override equals and hashcode based on the ID, since every
     * point should have a unique representation in the JSON result set.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof NetworkPoint)) return false;

        NetworkPoint point = (NetworkPoint) obj;

        return this.id == point.id;
    }

    /**
     * Folds the 64-bit id into an int by XORing its high half onto its low half, matching equals,
     * which also reads only id. For id = 2^32 + 5 this gives 1 XOR 5 = 4.
     */
    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        // Prints fields up to maxZoomLevel; annotation, the custom icon URL and both timestamps
        // are left out.
        return "NetworkPoint{" +
                "location=" + location +
                ", portalId='" + portalId + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", externalId=" + externalId +
                ", id=" + id +
                ", floorId=" + floorId +
                ", level=" + level +
                ", description='" + description + '\'' +
                ", name='" + name + '\'' +
                ", zoomLevel=" + zoomLevel +
                ", metaData=" + metaData +
                ", buildingId=" + buildingId +
                ", isExit=" + isExit +
                ", isActive=" + isActive +
                ", isAccessible=" + isAccessible +
                ", category='" + category + '\'' +
                ", poiType=" + poiType +
                ", x=" + x +
                ", y=" + y +
                ", maxZoomLevel=" + maxZoomLevel +
                '}';
    }
}
