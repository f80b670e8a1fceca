/*
 * Holds a floor's resource record (PDF and SVG URLs, a resolved SVG string, a zoom level,
 * timestamps and ids) as a builder-style value that can be passed between Android components as a
 * Parcel. Callers create it with the empty constructor and chain the setters. createdAt and
 * updateAt have no setter, so they are filled only by the Parcel constructor or by other code in
 * this package. writeToParcel and the Parcel constructor must handle the nine fields in the same
 * order. equals and hashCode use the same nine fields, so equal objects hash alike.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FloorResourceOptions implements Parcelable {
    long id;
    long floorId;
    String pdfUrl;
    String svgUrl;
    String svgResolved;
    long zoomLevel;
    String createdAt;
    String updateAt;
    long externalId;

    /**
     * Leaves every long at 0 and every String at null until the setters run.
     */
    public FloorResourceOptions() { }

    /**
     * Each setter returns this so calls chain, e.g. new FloorResourceOptions().id(3).floorId(7).
     */
    public FloorResourceOptions id(long id) {
        this.id = id;
        return this;
    }

    public FloorResourceOptions floorId(long floorId) {
        this.floorId = floorId;
        return this;
    }

    public FloorResourceOptions pdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
        return this;
    }

    public FloorResourceOptions svgUrl(String svgUrl) {
        this.svgUrl = svgUrl;
        return this;
    }

    public FloorResourceOptions svgResolved(String svgResolved) {
        this.svgResolved = svgResolved;
        return this;
    }

    public FloorResourceOptions zoomLevel(long zoomLevel) {
        this.zoomLevel = zoomLevel;
        return this;
    }

    public FloorResourceOptions externalId(long externalId) {
        this.externalId = externalId;

        return this;
    }

    // Parcelable

    protected FloorResourceOptions(Parcel in) {
        // Parcel values carry no names, so this read order must match writeToParcel exactly;
        // swapping two readLong calls would silently swap id and floorId.
        id = in.readLong();
        floorId = in.readLong();
        pdfUrl = in.readString();
        svgUrl = in.readString();
        svgResolved = in.readString();
        zoomLevel = in.readLong();
        createdAt = in.readString();
        updateAt = in.readString();
        externalId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(floorId);
        dest.writeString(pdfUrl);
        dest.writeString(svgUrl);
        dest.writeString(svgResolved);
        dest.writeLong(zoomLevel);
        dest.writeString(createdAt);
        dest.writeString(updateAt);
        dest.writeLong(externalId);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android finds this factory by the field name CREATOR when unmarshalling, so it must stay
     * public, static and final.
     */
    public static final Creator<FloorResourceOptions> CREATOR = new Creator<FloorResourceOptions>() {
        @Override
        public FloorResourceOptions createFromParcel(Parcel in) {
            return new FloorResourceOptions(in);
        }

        @Override
        public FloorResourceOptions[] newArray(int size) {
            return new FloorResourceOptions[size];
        }
    };

    // Object methods

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FloorResourceOptions that = (FloorResourceOptions) o;

        // Every field takes part, including the timestamps; a null String equals only another
        // null.
        if (id != that.id) return false;
        if (floorId != that.floorId) return false;
        if (zoomLevel != that.zoomLevel) return false;
        if (externalId != that.externalId) return false;
        if (pdfUrl != null ? !pdfUrl.equals(that.pdfUrl) : that.pdfUrl != null) return false;
        if (svgUrl != null ? !svgUrl.equals(that.svgUrl) : that.svgUrl != null) return false;
        if (svgResolved != null ? !svgResolved.equals(that.svgResolved) : that.svgResolved != null)
            return false;
        if (createdAt != null ? !createdAt.equals(that.createdAt) : that.createdAt != null)
            return false;
        return updateAt != null ? updateAt.equals(that.updateAt) : that.updateAt == null;
    }

    @Override
    public int hashCode() {
        // Each long is folded into an int by XORing its high and low halves, so id 1 and id 1L<<32
        // both give 1. The fields are then mixed in with the multiplier 31.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (floorId ^ (floorId >>> 32));
        result = 31 * result + (pdfUrl != null ? pdfUrl.hashCode() : 0);
        result = 31 * result + (svgUrl != null ? svgUrl.hashCode() : 0);
        result = 31 * result + (svgResolved != null ? svgResolved.hashCode() : 0);
        result = 31 * result + (int) (zoomLevel ^ (zoomLevel >>> 32));
        result = 31 * result + (createdAt != null ? createdAt.hashCode() : 0);
        result = 31 * result + (updateAt != null ? updateAt.hashCode() : 0);
        result = 31 * result + (int) (externalId ^ (externalId >>> 32));
        return result;
    }

    // Getters

    public long getId() {
        return id;
    }

    public long getFloorId() {
        return floorId;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public String getSvgUrl() {
        return svgUrl;
    }

    public String getSvgResolved() {
        return svgResolved;
    }

    public long getZoomLevel() {
        return zoomLevel;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdateAt() {
        return updateAt;
    }

    public long getExternalId() {
        return externalId;
    }
}
