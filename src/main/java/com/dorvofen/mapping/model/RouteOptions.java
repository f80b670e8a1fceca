/*
 * Carries everything needed to build a route: the id, start and end point ids, the accessibility
 * flag, and the point, maneuver and step options. It is filled with chained setters and read by
 * the Route constructors, which turn each list into model objects. The list setters append to
 * final lists, so repeated calls add to the entries already there. Instances can be written to and
 * read from a Parcel, with the nested lists parcelled through their own CREATORs. Equality and
 * hashing cover every field.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RouteOptions implements Parcelable {
    long id;

    long startPointId;

    long endPointId;

    boolean isAccessible;

    /**
     * These lists are final and created here, so equals and hashCode use them without null checks.
     */
    final List<PointOptions> points = new ArrayList<>();

    final List<RouteManeuverOptions> maneuvers = new ArrayList<>();

    final List<RouteStepOptions> steps = new ArrayList<>();

    public RouteOptions() {
    }

    public RouteOptions id(long id) {
        this.id = id;
        return this;
    }

    public RouteOptions startPointId(long startPointId) {
        this.startPointId = startPointId;
        return this;
    }

    public RouteOptions endPointId(long endPointId) {
        this.endPointId = endPointId;
        return this;
    }

    public RouteOptions isAccessible(boolean isAccessible) {
        this.isAccessible = isAccessible;
        return this;
    }

    /**
     * Appends to any points already set; passing null makes addAll throw NullPointerException.
     */
    public RouteOptions points(List<PointOptions> points) {
        this.points.addAll(points);
        return this;
    }

    public RouteOptions maneuvers(List<RouteManeuverOptions> maneuverOptions) {
        this.maneuvers.addAll(maneuverOptions);
        return this;
    }

    public RouteOptions steps(List<RouteStepOptions> stepOptions) {
        this.steps.addAll(stepOptions);
        return this;
    }

    public long getId() {
        return id;
    }

    public long getStartPointId() {
        return startPointId;
    }

    public long getEndPointId() {
        return endPointId;
    }

    public boolean isAccessible() {
        return isAccessible;
    }

    /**
     * Returns the live list, which the Route constructors read to size and fill their own lists.
     */
    public List<PointOptions> getPoints() {
        return points;
    }

    public List<RouteManeuverOptions> getManeuvers() {
        return maneuvers;
    }

    public List<RouteStepOptions> getSteps() {
        return steps;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RouteOptions that = (RouteOptions) o;

        if (id != that.id) return false;
        if (startPointId != that.startPointId) return false;
        if (endPointId != that.endPointId) return false;
        if (isAccessible != that.isAccessible) return false;
        // List equality delegates to each element's equals, so maneuver landmarks do not affect
        // whether two route options compare equal.
        if (!points.equals(that.points)) return false;
        if (!maneuvers.equals(that.maneuvers)) return false;
        return steps.equals(that.steps);

    }

    @Override
    public int hashCode() {
        int result;
        // Each long is folded to 32 bits by XORing its halves before the multiply-by-31
        // accumulation, so the result depends on field order as well as on the values.
        result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (startPointId ^ (startPointId >>> 32));
        result = 31 * result + (int) (endPointId ^ (endPointId >>> 32));
        result = 31 * result + (isAccessible ? 1 : 0);
        result = 31 * result + points.hashCode();
        result = 31 * result + maneuvers.hashCode();
        result = 31 * result + steps.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "RouteOptions{" +
                "id=" + id +
                ", startPointId=" + startPointId +
                ", endPointId=" + endPointId +
                ", isAccessible=" + isAccessible +
                ", points=" + points +
                ", maneuvers=" + maneuvers +
                ", steps=" + steps +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly, since the Parcel data carries no
     * field names.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.startPointId);
        dest.writeLong(this.endPointId);
        // The flag goes out as one byte and reads back as true only when that byte equals 1.
        dest.writeByte(this.isAccessible ? (byte) 1 : (byte) 0);
        // Each typed list writes its size and then each element through that element's
        // writeToParcel; a maneuver with no direction fails at this point.
        dest.writeTypedList(this.points);
        dest.writeTypedList(this.maneuvers);
        dest.writeTypedList(this.steps);
    }

    /**
     * Reads in the same order as writeToParcel. The final lists start empty, so addAll leaves
     * exactly the parcelled contents.
     */
    protected RouteOptions(Parcel in) {
        this.id = in.readLong();
        this.startPointId = in.readLong();
        this.endPointId = in.readLong();
        this.isAccessible = in.readByte() == 1;
        this.points.addAll(in.createTypedArrayList(PointOptions.CREATOR));
        this.maneuvers.addAll(in.createTypedArrayList(RouteManeuverOptions.CREATOR));
        this.steps.addAll(in.createTypedArrayList(RouteStepOptions.CREATOR));
    }

    /**
     * Parcel calls this to rebuild a RouteOptions; newArray supports typed arrays of it.
     */
    public static final Parcelable.Creator<RouteOptions> CREATOR = new Parcelable.Creator<RouteOptions>() {
        @Override
        public RouteOptions createFromParcel(Parcel source) {
            return new RouteOptions(source);
        }

        @Override
        public RouteOptions[] newArray(int size) {
            return new RouteOptions[size];
        }
    };
}
