/*
 * Describes one maneuver of a route: its index, floor, distance, bearing, turn direction, portal
 * and turn flags, points and landmark maneuvers. Values are set through chained setters that
 * return this, and the points and landmarks setters append rather than replace. The object can
 * travel in a Parcel, and the write method and the Parcel constructor must keep the same field
 * order. Equality and hashing cover every field except landmarks.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RouteManeuverOptions implements Parcelable {
    int index;

    long floorId;

    double distance;

    boolean portalManeuver;

    boolean turnManeuver;

    float bearing; // bearing for maneuver

    Direction direction;

    final List<PointOptions> points = new ArrayList<>();

    /**
     * Left out of equals and hashCode, so two options differing only in landmarks compare equal.
     */
    private List<LandmarkManeuverOptions> landmarks = new ArrayList<>();

    /**
     * Empty constructor for the builder style. Direction stays null until direction() is called,
     * and writeToParcel needs it set.
     */
    public RouteManeuverOptions() {
    }

    public int getIndex() {
        return index;
    }

    public RouteManeuverOptions index(int index) {
        this.index = index;
        return this;
    }

    public long getFloorId() {
        return floorId;
    }

    public RouteManeuverOptions floorId(long id) {
        floorId = id;
        return this;
    }

    public double getDistance() {
        return distance;
    }

    public RouteManeuverOptions distance(double distance) {
        this.distance = distance;
        return this;
    }

    public List<LandmarkManeuverOptions> getLandmarks() {
        return landmarks;
    }

    /**
     * Appends to the existing landmarks, so calling it twice keeps the entries of both lists.
     */
    public RouteManeuverOptions landmarkManeuverOptions(List<LandmarkManeuverOptions> landmarkManeuverOptions) {
        this.landmarks.addAll(landmarkManeuverOptions);
        return this;
    }

    public boolean isPortalManeuver() {
        return portalManeuver;
    }

    public RouteManeuverOptions portalManeuver(boolean maneuver) {
        portalManeuver = maneuver;
        return this;
    }

    public boolean isTurnManeuver() {
        return turnManeuver;
    }

    public RouteManeuverOptions turnManeuver(boolean maneuver) {
        turnManeuver = maneuver;
        return this;
    }

    public float bearing() {
        return bearing;
    }

    public RouteManeuverOptions bearing(float bearing) {
        this.bearing = bearing;
        return this;
    }

    public Direction getDirection() {
        return direction;
    }

    public RouteManeuverOptions direction(Direction direction) {
        this.direction = direction;
        return this;
    }

    public List<PointOptions> getPoints() {
        return points;
    }

    /**
     * Appends the given points after any already added; the list itself is final and is never
     * replaced.
     */
    public RouteManeuverOptions points(Collection<? extends PointOptions> pointOptions) {
        points.addAll(pointOptions);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RouteManeuverOptions that = (RouteManeuverOptions) o;

        if (index != that.index) return false;
        if (floorId != that.floorId) return false;
        // Double.compare and Float.compare treat NaN as equal to NaN and 0.0 as different from
        // -0.0, unlike ==.
        if (Double.compare(that.distance, distance) != 0) return false;
        if (portalManeuver != that.portalManeuver) return false;
        if (turnManeuver != that.turnManeuver) return false;
        if (Float.compare(that.bearing, bearing) != 0) return false;
        if (direction != that.direction) return false;
        return points != null ? points.equals(that.points) : that.points == null;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = index;
        // Folds the 64-bit floor id into 32 bits by XORing its high and low halves.
        result = 31 * result + (int) (floorId ^ (floorId >>> 32));
        temp = Double.doubleToLongBits(distance);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (portalManeuver ? 1 : 0);
        result = 31 * result + (turnManeuver ? 1 : 0);
        // Both +0.0f and -0.0f test equal to +0.0f with !=, so either contributes 0; every other
        // bearing contributes its raw float bits.
        result = 31 * result + (bearing != +0.0f ? Float.floatToIntBits(bearing) : 0);
        result = 31 * result + (direction != null ? direction.hashCode() : 0);
        result = 31 * result + (points != null ? points.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // floorId is not part of this text.
        return "RouteManeuverOptions{" +
                "index=" + index +
                ", distance=" + distance +
                ", portalManeuver=" + portalManeuver +
                ", turnManeuver=" + turnManeuver +
                ", bearing=" + bearing +
                ", direction=" + direction +
                ", points=" + points +
                ", landmarks=" + landmarks +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in a fixed order that the Parcel constructor reads back in the same order.
     * Adding or reordering a field needs the same change in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.index);
        dest.writeLong(this.floorId);
        dest.writeDouble(this.distance);
        // Each boolean is written as one byte: 1 for true, 0 for false.
        dest.writeByte(this.portalManeuver ? (byte) 1 : (byte) 0);
        dest.writeByte(this.turnManeuver ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.bearing);
        // The direction is stored as its enum ordinal, so it must be non-null here, and reordering
        // the Direction constants changes how stored parcels read back.
        dest.writeInt(this.direction.ordinal());
        dest.writeTypedList(this.points);
        dest.writeTypedList(this.landmarks);
    }

    protected RouteManeuverOptions(Parcel in) {
        this.index = in.readInt();
        this.floorId = in.readLong();
        this.distance = in.readDouble();
        // Any byte other than 1 reads as false.
        this.portalManeuver = in.readByte() == 1;
        this.turnManeuver = in.readByte() == 1;
        this.bearing = in.readFloat();
        // Maps the stored ordinal back to a constant; an ordinal outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        this.direction = Direction.values()[in.readInt()];
        // createTypedArrayList rebuilds each element through the given CREATOR.
        this.points.addAll(in.createTypedArrayList(PointOptions.CREATOR));
        this.landmarks.addAll(in.createTypedArrayList(LandmarkManeuverOptions.CREATOR));
    }

    /**
     * Parcel uses this to recreate instances, including elements of typed lists such as the
     * maneuvers in RouteOptions.
     */
    public static final Parcelable.Creator<RouteManeuverOptions> CREATOR = new Parcelable.Creator<RouteManeuverOptions>() {
        @Override
        public RouteManeuverOptions createFromParcel(Parcel source) {
            return new RouteManeuverOptions(source);
        }

        @Override
        public RouteManeuverOptions[] newArray(int size) {
            return new RouteManeuverOptions[size];
        }
    };

    /**
     * These constants are parcelled by ordinal, so their order is part of the stored form.
     */
    public enum Direction {
        STRAIGHT,
        LEFT,
        RIGHT,
        BEAR_LEFT,
        BEAR_RIGHT,
        FLOOR_CHANGE
    }
}
