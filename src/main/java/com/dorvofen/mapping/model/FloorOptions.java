/*
 * Holds the values for building a Floor: each fluent setter stores one value and returns the same
 * instance so calls can be chained, and the getters hand the values to the Floor constructors. The
 * resource and POI option lists start empty and are replaced, not copied, by their setters.
 * getBounds turns the four reference corners into a LatLngBounds. Instances also travel through
 * Android Parcels: writeToParcel and the Parcel constructor handle the fields in one fixed order,
 * and CREATOR rebuilds instances from that stream.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Options used to build a {@link Floor}.
 */
public class FloorOptions implements Parcelable {

    /**
     * Starts empty; the Parcel constructor fills this same list in place, which works because
     * field initializers run before the constructor body.
     */
    List<FloorResourceOptions> resources = new ArrayList<>();
    private long id;
    private long buildingId;
    private long level;
    private String name;
    private double width;
    private double height;
    private String locationMapHierarchy;
    String originalMapUrl;
    boolean isOutdoor;
    long offsetX;
    long offsetY;
    long maxZoomLevel;
    ReferencePointOptions referencePoints;
    long externalId;

    /**
     * Also filled in place by the Parcel constructor; Floor treats a null list here as no POIs.
     */
    List<PointOptions> poiOptions = new ArrayList<>();

    public FloorOptions id(long id) {
        this.id = id;
        return this;
    }

    public FloorOptions name(String name) {
        this.name = name;
        return this;
    }

    public FloorOptions level(long level) {
        this.level = level;
        return this;
    }

    public FloorOptions buildingId(long buildingId) {
        this.buildingId = buildingId;
        return this;
    }

    public FloorOptions width(double width) {
        this.width = width;
        return this;
    }

    public FloorOptions height(double height) {
        this.height = height;
        return this;
    }

    public FloorOptions locationMapHierarchy(String locationMapHierarchy) {
        this.locationMapHierarchy = locationMapHierarchy;
        return this;
    }

    public FloorOptions originalMapUrl(String mapUrl) {
        this.originalMapUrl = mapUrl;
        return this;
    }

    public FloorOptions isOutdoor(boolean isOutdoor) {
        this.isOutdoor = isOutdoor;
        return this;
    }

    public FloorOptions offsetX(long offsetX) {
        this.offsetX = offsetX;
        return this;
    }

    public FloorOptions offsetY(long offsetY) {
        this.offsetY = offsetY;
        return this;
    }

    /**
     * Stores the caller's list itself; the first entry's zoom level later decides when Floor shows
     * its tile overlay.
     */
    public FloorOptions resources(List<FloorResourceOptions> resources) {
        this.resources = resources;
        return this;
    }

    public FloorOptions maxZoomLevel(long maxZoomLevel) {
        this.maxZoomLevel = maxZoomLevel;
        return this;
    }

    public FloorOptions referencePoints(ReferencePointOptions referencePoints) {
        this.referencePoints = referencePoints;
        return this;
    }

    public FloorOptions externalId(long externalId) {
        this.externalId = externalId;
        return this;
    }

    /**
     * Stores the caller's list itself; passing null makes Floor build no POIs.
     */
    public FloorOptions poiOptions(List<PointOptions> poiOptions) {
        this.poiOptions = poiOptions;
        return this;
    }

    public long getId() {
        return id;
    }

    public long getBuildingId() {
        return buildingId;
    }

    public long getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public String getLocationMapHierarchy() {
        return locationMapHierarchy;
    }

    public String getOriginalMapUrl() {
        return originalMapUrl;
    }

    public boolean isOutdoor() {
        return isOutdoor;
    }

    public long getOffsetX() {
        return offsetX;
    }

    public long getOffsetY() {
        return offsetY;
    }

    public List<FloorResourceOptions> getResources() {
        return resources;
    }

    public long getMaxZoomLevel() {
        return maxZoomLevel;
    }

    public ReferencePointOptions getReferencePoints() {
        return referencePoints;
    }

    public long getExternalId() {
        return externalId;
    }

    public List<PointOptions> getPoiOptions() {
        return poiOptions;
    }

    /**
     * Builds the smallest LatLngBounds that encloses all four reference corners.
     */
    public LatLngBounds getBounds() {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        // LatLngBounds.Builder.build() throws IllegalStateException when no point was included.
        // With null referencePoints this method returns null.
        if (referencePoints != null) {
            boundsBuilder.include(referencePoints.getBottomLeft().toLatLng());
            boundsBuilder.include(referencePoints.getTopLeft().toLatLng());
            boundsBuilder.include(referencePoints.getTopRight().toLatLng());
            boundsBuilder.include(referencePoints.getBottomRight().toLatLng());
        } else {
            return null;
        }
        return boundsBuilder.build();
    }



    /**
     * Leaves numbers at zero, strings and referencePoints null and both lists empty, for the
     * fluent setters to fill.
     */
    public FloorOptions() {

    }

    /**
     * Compares every field except poiOptions, so two options that differ only in their POIs are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FloorOptions that = (FloorOptions) o;

        if (id != that.id) {
            return false;
        }
        if (buildingId != that.buildingId) {
            return false;
        }
        if (level != that.level) {
            return false;
        }
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike ==.
        if (Double.compare(that.width, width) != 0) {
            return false;
        }
        if (Double.compare(that.height, height) != 0) {
            return false;
        }
        if (isOutdoor != that.isOutdoor) {
            return false;
        }
        if (offsetX != that.offsetX) {
            return false;
        }
        if (offsetY != that.offsetY) {
            return false;
        }
        if (maxZoomLevel != that.maxZoomLevel) {
            return false;
        }
        if (externalId != that.externalId) {
            return false;
        }
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        if (locationMapHierarchy != null ? !locationMapHierarchy.equals(that.locationMapHierarchy) : that
                .locationMapHierarchy != null) {
            return false;
        }
        if (originalMapUrl != null ? !originalMapUrl.equals(that.originalMapUrl) : that.originalMapUrl != null) {
            return false;
        }
        if (resources != null ? !resources.equals(that.resources) : that.resources != null) {
            return false;
        }
        return !(referencePoints != null ? !referencePoints.equals(that.referencePoints) : that.referencePoints !=
                null);

    }

    /**
     * Hashes only fields that equals also compares, leaving out resources, referencePoints and
     * poiOptions, so equal objects still get equal hashes.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        // Folds the high 32 bits onto the low 32 bits; for id = (1L << 32) + 5 this gives 1 ^ 5 =
        // 4.
        result = (int)(id ^ (id >>> 32));
        result = 31 * result + (int)(buildingId ^ (buildingId >>> 32));
        result = 31 * result + (int)(level ^ (level >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        // Doubles are hashed through their bit pattern, which matches the Double.compare checks in
        // equals.
        temp = Double.doubleToLongBits(width);
        result = 31 * result + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(height);
        result = 31 * result + (int)(temp ^ (temp >>> 32));
        result = 31 * result + (locationMapHierarchy != null ? locationMapHierarchy.hashCode() : 0);
        result = 31 * result + (originalMapUrl != null ? originalMapUrl.hashCode() : 0);
        result = 31 * result + (isOutdoor ? 1 : 0);
        result = 31 * result + (int)(offsetX ^ (offsetX >>> 32));
        result = 31 * result + (int)(offsetY ^ (offsetY >>> 32));
        result = 31 * result + (int)(maxZoomLevel ^ (maxZoomLevel >>> 32));
        result = 31 * result + (int)(externalId ^ (externalId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Lists poiOptions too, although equals ignores them.
        return "FloorOptions{" +
                "id=" + id +
                ", buildingId=" + buildingId +
                ", level=" + level +
                ", name='" + name + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", locationMapHierarchy='" + locationMapHierarchy + '\'' +
                ", originalMapUrl='" + originalMapUrl + '\'' +
                ", isOutdoor=" + isOutdoor +
                ", offsetX=" + offsetX +
                ", offsetY=" + offsetY +
                ", resources=" + resources +
                ", maxZoomLevel=" + maxZoomLevel +
                ", referencePoints=" + referencePoints +
                ", externalId=" + externalId +
                ", poiOption=" + poiOptions +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor read for read; a new field has to go
        // at the same position in both.
        dest.writeLong(this.id);
        dest.writeLong(this.buildingId);
        dest.writeLong(this.level);
        dest.writeString(this.name);
        dest.writeDouble(this.width);
        dest.writeDouble(this.height);
        dest.writeString(this.locationMapHierarchy);
        dest.writeString(this.originalMapUrl);
        dest.writeByte(isOutdoor ? (byte) 1 : (byte) 0);
        dest.writeLong(this.offsetX);
        dest.writeLong(this.offsetY);
        dest.writeTypedList(this.resources);
        dest.writeLong(this.maxZoomLevel);
        // writeValue records a type tag with the value, so a null referencePoints also survives
        // the round trip.
        dest.writeValue(this.referencePoints);
        dest.writeLong(this.externalId);
        dest.writeTypedList(this.poiOptions);
    }

    protected FloorOptions(Parcel in) {
        this.id = in.readLong();
        this.buildingId = in.readLong();
        this.level = in.readLong();
        this.name = in.readString();
        this.width = in.readDouble();
        this.height = in.readDouble();
        this.locationMapHierarchy = in.readString();
        this.originalMapUrl = in.readString();
        // The flag travels as one byte, written as 1 or 0; any nonzero byte reads back as true.
        this.isOutdoor = in.readByte() != 0;
        this.offsetX = in.readLong();
        this.offsetY = in.readLong();
        // Reads into the list created by the field initializer, rebuilding each item with the
        // resource creator.
        in.readTypedList(this.resources, FloorResourceOptions.CREATOR);
        this.maxZoomLevel = in.readLong();
        // The class loader lets readValue rebuild the ReferencePointOptions instance recorded by
        // writeValue.
        this.referencePoints = (ReferencePointOptions) in.readValue(ReferencePointOptions.class.getClassLoader());
        this.externalId = in.readLong();
        in.readTypedList(this.poiOptions, PointOptions.CREATOR);
    }

    /**
     * Android uses this creator to rebuild instances from a Parcel and to allocate typed arrays.
     */
    public static final Creator<FloorOptions> CREATOR = new Creator<FloorOptions>() {
        @Override
        public FloorOptions createFromParcel(Parcel source) {
            return new FloorOptions(source);
        }

        @Override
        public FloorOptions[] newArray(int size) {
            return new FloorOptions[size];
        }
    };
}
