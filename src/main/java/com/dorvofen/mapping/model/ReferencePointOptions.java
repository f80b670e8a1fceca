/*
 * Places a floor plan with a rotation and four corner locations, set through chained setters and
 * moved between components as a Parcel. writeToParcel and the Parcel constructor both use the
 * order rotation, then top-left, top-right, bottom-left and bottom-right, and CREATOR feeds
 * incoming parcels to that constructor.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The four corners that place a floor plan on the map, and its rotation.
 */
public class ReferencePointOptions implements Parcelable {
    /**
     * Stored and parcelled as given; this class does not normalise its range or check its units.
     */
    double rotation;
    LocationOptions topLeft;
    LocationOptions topRight;
    LocationOptions bottomLeft;
    LocationOptions bottomRight;

    /**
     * Empty builder constructor: rotation starts at 0 and all four corners at null until set.
     */
    public ReferencePointOptions() {
    }

    public ReferencePointOptions rotation(double rotation) {
        this.rotation = rotation;
        return this;
    }

    public ReferencePointOptions topLeft(LocationOptions topLeft) {
        this.topLeft = topLeft;
        return this;
    }

    public ReferencePointOptions topRight(LocationOptions topRight) {
        this.topRight = topRight;
        return this;
    }

    public ReferencePointOptions bottomLeft(LocationOptions bottomLeft) {
        this.bottomLeft = bottomLeft;
        return this;
    }

    public ReferencePointOptions bottomRight(LocationOptions bottomRight) {
        this.bottomRight = bottomRight;
        return this;
    }

    public double getRotation() {
        return rotation;
    }

    public LocationOptions getTopLeft() {
        return topLeft;
    }

    public LocationOptions getTopRight() {
        return topRight;
    }

    public LocationOptions getBottomLeft() {
        return bottomLeft;
    }

    public LocationOptions getBottomRight() {
        return bottomRight;
    }

    /**
     * Reads in exactly the order writeToParcel writes; swapping two corner reads would silently
     * exchange those corners rather than fail.
     */
    protected ReferencePointOptions(Parcel in) {
        rotation = in.readDouble();
        // Each corner is a nested Parcelable, so LocationOptions' class loader is needed to
        // rebuild it.
        topLeft = in.readParcelable(LocationOptions.class.getClassLoader());
        topRight = in.readParcelable(LocationOptions.class.getClassLoader());
        bottomLeft = in.readParcelable(LocationOptions.class.getClassLoader());
        bottomRight = in.readParcelable(LocationOptions.class.getClassLoader());
    }

    /**
     * Writes rotation first, then the corners clockwise from top-left except that bottom-left
     * precedes bottom-right; the reader mirrors this.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(rotation);
        dest.writeParcelable(topLeft, flags);
        dest.writeParcelable(topRight, flags);
        dest.writeParcelable(bottomLeft, flags);
        dest.writeParcelable(bottomRight, flags);
    }

    /**
     * 0 means no file descriptors are among the contents.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this public static field by its name CREATOR when unparcelling this type.
     */
    public static final Creator<ReferencePointOptions> CREATOR = new Creator<ReferencePointOptions>() {
        @Override
        public ReferencePointOptions createFromParcel(Parcel in) {
            return new ReferencePointOptions(in);
        }

        @Override
        public ReferencePointOptions[] newArray(int size) {
            return new ReferencePointOptions[size];
        }
    };
}
