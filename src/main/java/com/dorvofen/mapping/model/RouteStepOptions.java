/*
 * Describes one step of a route: its index, building, floor and the points its line passes
 * through. Route uses the building and floor ids to decide when the step is shown, and RouteStep
 * draws the points as a polyline. It is built with chained setters or with the four-argument
 * constructor. It compares and hashes on all four fields. It is parcelled in a fixed field order
 * that the Parcel constructor reads back.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RouteStepOptions implements Parcelable {

    final List<PointOptions> points = new ArrayList<>();

    int index;

    long buildingId;

    long floorId;

    public RouteStepOptions() {
    }

    public RouteStepOptions(int index, long buildingId, long floorId, List<PointOptions> pointOptions) {
        this.index = index;
        this.buildingId = buildingId;
        this.floorId = floorId;
        // Copies the given points into the final list; later calls to points() append after them.
        this.points.addAll(pointOptions);
    }

    public int getIndex() {
        return index;
    }

    public RouteStepOptions index(int index) {
        this.index = index;
        return this;
    }

    public long getBuildingId() {
        return buildingId;
    }

    public RouteStepOptions setBuildingId(long buildingId) {
        this.buildingId = buildingId;
        return this;
    }

    public long getFloorId() {
        return floorId;
    }

    public RouteStepOptions floorId(long floorId) {
        this.floorId = floorId;
        return this;
    }

    public List<PointOptions> getPoints() {
        return points;
    }

    public RouteStepOptions points(Collection<? extends PointOptions> pointOptions) {
        points.addAll(pointOptions);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RouteStepOptions that = (RouteStepOptions) o;

        if (index != that.index) return false;
        if (buildingId != that.buildingId) return false;
        if (floorId != that.floorId) return false;
        return points != null ? points.equals(that.points) : that.points == null;

    }

    @Override
    public int hashCode() {
        int result = index;
        // Each long id is folded to an int by XORing its high and low halves.
        result = 31 * result + (int) (buildingId ^ (buildingId >>> 32));
        result = 31 * result + (int) (floorId ^ (floorId >>> 32));
        result = 31 * result + (points != null ? points.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "RouteStepOptions{" +
                "index=" + index +
                ", buildingId=" + buildingId +
                ", floorId=" + floorId +
                ", points=" + points +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor below: index, building, floor, then
        // points.
        dest.writeInt(this.index);
        dest.writeLong(this.buildingId);
        dest.writeLong(this.floorId);
        dest.writeTypedList(this.points);
    }

    protected RouteStepOptions(Parcel in) {
        this.index = in.readInt();
        this.buildingId = in.readLong();
        this.floorId = in.readLong();
        // Points are rebuilt through PointOptions.CREATOR and added to the empty final list.
        this.points.addAll(in.createTypedArrayList(PointOptions.CREATOR));
    }

    public static final Parcelable.Creator<RouteStepOptions> CREATOR = new Parcelable.Creator<RouteStepOptions>() {
        @Override
        public RouteStepOptions createFromParcel(Parcel source) {
            return new RouteStepOptions(source);
        }

        @Override
        public RouteStepOptions[] newArray(int size) {
            return new RouteStepOptions[size];
        }
    };
}
