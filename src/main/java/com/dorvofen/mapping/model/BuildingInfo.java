/*
 * Holds a building's id, external id, name and venue guid, set once in the constructor and read
 * through getters. It is Parcelable: writeToParcel writes the four fields in a fixed order, and
 * CREATOR rebuilds an instance through the protected Parcel constructor, which reads them back in
 * that same order.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Basic building information.
 */
public class BuildingInfo implements Parcelable {
    private long id;
    private long externalId;

    private String name;
    private String venueGuid;

    public BuildingInfo(long id, long externalId, String name, String venueGuid) {
        this.id = id;
        this.externalId = externalId;
        this.name = name;
        this.venueGuid = venueGuid;
    }

    /**
     * Get building id
     *
     * @return building id
     */
    public long getId() {
        return id;
    }

    /**
     * Get building external id
     *
     * @return building external id
     */
    public long getExternalId() {
        return externalId;
    }
    /**
     * Name of the building
     *
     * @return name of the building
     */
    public String getName() {
        return name;
    }

    /**
     * Venue guid
     *
     * @return venue guid
     */
    public String getVenueGuid() {
        return venueGuid;
    }

    //region Parcelable

    protected BuildingInfo(Parcel in) {
        // Reads must match the write order exactly, two longs then two strings; swapping them
        // would put the external id into id without any error.
        this.id = in.readLong();
        this.externalId = in.readLong();
        this.name = in.readString();
        this.venueGuid = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero signals that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(externalId);
        dest.writeString(name);
        dest.writeString(venueGuid);
    }

    public static final Parcelable.Creator<BuildingInfo> CREATOR = new Parcelable.Creator<BuildingInfo>() {
        public BuildingInfo createFromParcel(Parcel in) {
            return new BuildingInfo(in);
        }

        public BuildingInfo[] newArray(int size) {
            // The array starts with all elements null.
            return new BuildingInfo[size];
        }
    };

    //endregion
}
