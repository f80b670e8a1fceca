/*
 * Holds two corners of a portal's area, top-right and bottom-left; unlike ReferencePointOptions it
 * is not Parcelable.
 */
package com.dorvofen.mapping.model;

/**
 * The corners of a portal's area.
 */
public class PortalReferencePointOptions {
    LocationOptions topRight;
    LocationOptions bottomLeft;

    public PortalReferencePointOptions topRight(LocationOptions topRight) {
        this.topRight = topRight;
        return this;
    }

    public PortalReferencePointOptions bottomLeft(LocationOptions bottomLeft) {
        this.bottomLeft = bottomLeft;
        return this;
    }

    public LocationOptions getTopRight() {
        return topRight;
    }

    public LocationOptions getBottomLeft() {
        return bottomLeft;
    }
}
