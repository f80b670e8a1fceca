/*
 * Holds a venue's id, name, address, GUID, organization and building list, set through chained
 * methods that each return this. equals and hashCode cover all six fields, so two instances with
 * equal field values are equal. The object is Parcelable, and the constructor that reads a Parcel
 * must read fields in the exact order writeToParcel writes them.
 */
package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <p>
 * <code>VenueOptions</code> defines a venue, such as its name, address, and the list of
 * <code>BuildingInfo</code>.
 * </p>
 *
 * <p>
 * RELATED TYPES:
 * <code>BuildingInfo</code>.
 * </p>
 */
public class VenueOptions implements Parcelable {

    private long id;
    private String name;
    private String address;
    private String venueGUID;
    private String organization;
    /**
     * Starts empty and is replaced only when read from a Parcel. There it becomes null if it was
     * null when written.
     */
    private List<BuildingInfo> buildings = new ArrayList<BuildingInfo>();

    /**
     * Creates an object that contains options for creating a venue.
     */
    public VenueOptions() { }

    public VenueOptions name(final String name) {
        this.name = name;
        return this;
    }

    public VenueOptions id(final long id) {
        this.id = id;
        return this;
    }

    public VenueOptions address(final String address) {
        this.address = address;
        return this;
    }

    public VenueOptions venueGUID(final String venueGUID) {
        this.venueGUID = venueGUID;
        return this;
    }

    public VenueOptions organization(final String organization) {
        this.organization = organization;
        return this;
    }

    /**
     * Copies into the existing list rather than keeping the argument. Passing the list from
     * getBuildings empties it, because clear runs before addAll. A null collection makes addAll
     * throw NullPointerException.
     */
    public VenueOptions buildings(final Collection<BuildingInfo> buildings) {
        this.buildings.clear();
        this.buildings.addAll(buildings);
        return this;
    }
    
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Returns the GUID of the venue, or <code>null</code> if it was not set.
     */
    public String getVenueGUID() {
        return venueGUID;
    }

    public String getOrganization() {
        return organization;
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it alter this object, its
     * equality and its hash.
     */
    public List<BuildingInfo> getBuildings() {
        return buildings;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        VenueOptions other = (VenueOptions) o;

        if (id != other.id) {
            return false;
        }
        if (name != null ? !name.equals(other.name) : other.name != null) {
            return false;
        }
        if (address != null ? !address.equals(other.address) : other.address != null) {
            return false;
        }
        if (venueGUID != null ? !venueGUID.equals(other.venueGUID) : other.venueGUID != null) {
            return false;
        }
        if (organization != null ? !organization.equals(other.organization) : other.organization != null) {
            return false;
        }
        // The double negation returns true when both lists are null or both are equal.
        return !(buildings != null ? !buildings.equals(other.buildings) : other.buildings != null);

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves, then combines the
        // remaining fields with the usual factor of 31.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (address != null ? address.hashCode() : 0);
        result = 31 * result + (venueGUID != null ? venueGUID.hashCode() : 0);
        result = 31 * result + (organization != null ? organization.hashCode() : 0);
        result = 31 * result + (buildings != null ? buildings.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "VenueOptions{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", address='" + address + '\'' +
                ", venueGUID='" + venueGUID + '\'' +
                ", organization='" + organization + '\'' +
                ", buildings=" + buildings +
                '}';
    }

    /**
     * Creates the object from parcelable data.
     */
    protected VenueOptions(final Parcel parcel) {
        id = parcel.readLong();
        name = parcel.readString();
        address = parcel.readString();
        venueGUID = parcel.readString();
        organization = parcel.readString();
        // The flag byte written by writeToParcel tells whether a list follows. 0x01 means a list
        // follows, and any other value leaves buildings null.
        if (parcel.readByte() == 0x01) {
            buildings = new ArrayList<BuildingInfo>();
            parcel.readList(buildings, BuildingOptions.class.getClassLoader());
        } else {
            buildings = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int i) {
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeString(address);
        parcel.writeString(venueGUID);
        parcel.writeString(organization);
        // A marker byte is written before the list so that a null list survives the round trip
        // instead of being rebuilt as an empty one.
        if (buildings == null) {
            parcel.writeByte((byte) 0x00);
        } else {
            parcel.writeByte((byte) 0x01);
            parcel.writeList(buildings);
        }
    }

    /**
     * A Parcelable creator.
     */
    public static final Creator<VenueOptions> CREATOR = new Creator<VenueOptions>() {
        @Override
        public VenueOptions createFromParcel(Parcel parcel) {
            return new VenueOptions(parcel);
        }

        @Override
        public VenueOptions[] newArray(int i) {
            return new VenueOptions[i];
        }
    };
}
