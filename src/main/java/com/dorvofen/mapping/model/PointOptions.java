/*
 * Carries one map point as a mutable value that is filled in with chained setters and moved
 * between Android components through a Parcel. writeToParcel and the protected Parcel constructor
 * write and read the same fields in the same order, and CREATOR passes incoming parcels to that
 * constructor. Every field is package-private, so code in this package can read or set it directly
 * without the setters. Field order in the parcel is the real contract: changing one side without
 * the other shifts every later value.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Map;

/**
 * Parcelable description of a point: a POI or a routing network point. The fluent setters return
 * this so calls can be chained. The marker showing it on a map is kept but not parcelled.
 */
public class PointOptions implements Parcelable {
    /**
     * These seven longs open the parcel in this declared order; each starts at 0 until a setter or
     * the parcel fills it.
     */
    long id;
    long floorId;
    long buildingId;
    long level;
    long zoomLevel;
    long maxZoomLevel;
    long poiType;
    String name;
    String description;
    String category;
    String imageUrl;
    String portalId;
    String annotation;
    String iconUrl;
    String customIconImageUrl;
    boolean isExit;
    boolean isAccessible;
    boolean isActive;
    LatLng location;
    Map<String, String> metaData;
    /**
     * A new instance starts at 1.0f, and no setter is shown, so the value changes only through
     * direct package access or by restoring from a parcel, which writes it last.
     */
    float iconScale = 1.0f;
    /**
     * Kept only in memory: writeToParcel skips it, so an instance rebuilt from a parcel has a null
     * marker and needs one assigned again.
     */
    Marker marker;

    /**
     * Empty constructor for the builder style; fields keep Java defaults (0, null, false) and
     * iconScale 1.0f until set.
     */
    public PointOptions() {
    }

    public PointOptions id(long id) {
        this.id = id;
        return this;
    }

    public long getId() {
        return id;
    }

    public PointOptions floorId(long floorId) {
        this.floorId = floorId;
        return this;
    }

    public long getFloorId() {
        return floorId;
    }

    public PointOptions buildingId(long buildingId) {
        this.buildingId = buildingId;
        return this;
    }

    public long getBuildingId() {
        return buildingId;
    }

    public PointOptions level(long level) {
        this.level = level;
        return this;
    }

    public long getLevel() {
        return level;
    }

    public PointOptions zoomLevel(long zoomLevel) {
        this.zoomLevel = zoomLevel;
        return this;
    }

    public long getZoomLevel() {
        return zoomLevel;
    }

    public PointOptions maxZoomLevel(long maxZoomLevel) {
        this.maxZoomLevel = maxZoomLevel;
        return this;
    }

    public long getMaxZoomLevel() {
        return maxZoomLevel;
    }

    public PointOptions poiType(long poiType) {
        this.poiType = poiType;
        return this;
    }

    public long getPoiType() {
        return poiType;
    }

    public PointOptions name(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public PointOptions description(String description) {
        this.description = description;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public PointOptions category(String category) {
        this.category = category;
        return this;
    }

    public String getCategory() {
        return category;
    }

    public PointOptions imageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public PointOptions portalId(String portalId) {
        this.portalId = portalId;
        return this;
    }

    public String getPortalId() {
        return portalId;
    }

    public PointOptions annotation(String annotation) {
        this.annotation = annotation;
        return this;
    }

    public String getAnnotation() {
        return annotation;
    }

    public PointOptions iconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        return this;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public PointOptions customIconImageUrl(String customIconImageUrl) {
        this.customIconImageUrl = customIconImageUrl;
        return this;
    }

    public String getCustomIconImageUrl() {
        return customIconImageUrl;
    }

    public PointOptions isExit(boolean isExit) {
        this.isExit = isExit;
        return this;
    }

    public boolean isExit() {
        return isExit;
    }

    public PointOptions isAccessible(boolean isAccessible) {
        this.isAccessible = isAccessible;
        return this;
    }

    public boolean isAccessible() {
        return isAccessible;
    }

    public PointOptions isActive(boolean isActive) {
        this.isActive = isActive;
        return this;
    }

    public boolean isActive() {
        return isActive;
    }

    public PointOptions location(LatLng location) {
        this.location = location;
        return this;
    }

    public LatLng getLocation() {
        return location;
    }

    /**
     * Stores the caller's map reference itself, so later changes the caller makes to that map show
     * up here.
     */
    public PointOptions metaData(Map<String, String> metaData) {
        this.metaData = metaData;
        return this;
    }

    public Map<String, String> getMetaData() {
        return metaData;
    }

    public PointOptions marker(Marker marker) {
        this.marker = marker;
        return this;
    }

    public float getIconScale() {
        return iconScale;
    }

    @Override
    public String toString() {
        // Prints only id, name, floorId, level and location; name is quoted, so a null name shows
        // as 'null'.
        return "PointOptions{id=" + id + ", name='" + name + "', floorId=" + floorId + ", level=" + level
                + ", location=" + location + '}';
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are among the parcelled contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the wire format: seven longs, eight strings, three flag bytes, location,
        // metadata, then iconScale, exactly matching the reads in the Parcel constructor.
        dest.writeLong(this.id);
        dest.writeLong(this.floorId);
        dest.writeLong(this.buildingId);
        dest.writeLong(this.level);
        dest.writeLong(this.zoomLevel);
        dest.writeLong(this.maxZoomLevel);
        dest.writeLong(this.poiType);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.category);
        dest.writeString(this.imageUrl);
        dest.writeString(this.portalId);
        dest.writeString(this.annotation);
        dest.writeString(this.iconUrl);
        dest.writeString(this.customIconImageUrl);
        // Each flag takes one byte, 1 for true and 0 for false.
        dest.writeByte(this.isExit ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isAccessible ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isActive ? (byte) 1 : (byte) 0);
        // LatLng is itself Parcelable, so it is nested with its class name, which is why the
        // reader needs LatLng's class loader.
        dest.writeParcelable(this.location, flags);
        // The reader gets this back as a HashMap, so any other Map implementation set here is not
        // preserved across the parcel.
        dest.writeMap(this.metaData);
        dest.writeFloat(this.iconScale);
    }

    /**
     * readHashMap returns a raw HashMap, so assigning it to Map<String, String> is unchecked.
     */
    @SuppressWarnings("unchecked")
    protected PointOptions(Parcel in) {
        this.id = in.readLong();
        this.floorId = in.readLong();
        this.buildingId = in.readLong();
        this.level = in.readLong();
        this.zoomLevel = in.readLong();
        this.maxZoomLevel = in.readLong();
        this.poiType = in.readLong();
        this.name = in.readString();
        this.description = in.readString();
        this.category = in.readString();
        this.imageUrl = in.readString();
        this.portalId = in.readString();
        this.annotation = in.readString();
        this.iconUrl = in.readString();
        this.customIconImageUrl = in.readString();
        // Only a byte equal to 1 counts as true; any other value reads as false.
        this.isExit = in.readByte() == 1;
        this.isAccessible = in.readByte() == 1;
        this.isActive = in.readByte() == 1;
        this.location = in.readParcelable(LatLng.class.getClassLoader());
        // Loader is passed so the map's String entries can be rebuilt; the result is always a
        // fresh HashMap.
        this.metaData = in.readHashMap(String.class.getClassLoader());
        this.iconScale = in.readFloat();
    }

    /**
     * Android looks up this public static field by the name CREATOR to unparcel the class, so it
     * must keep that name and modifiers.
     */
    public static final Creator<PointOptions> CREATOR = new Creator<PointOptions>() {
        @Override
        public PointOptions createFromParcel(Parcel source) {
            return new PointOptions(source);
        }

        @Override
        public PointOptions[] newArray(int size) {
            return new PointOptions[size];
        }
    };
}
