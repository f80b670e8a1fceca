package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines optional configurations for a {@link Building}. BuildingOptions
 * implement the builder pattern.
 *
 * @see Building
 */
public class BuildingOptions implements Parcelable {

    //region Instance variables

    private String name;

    /**
     * -1 marks the id as unset, and areComplete rejects it, so -1 cannot serve as a real id.
     */
    private long id = -1;

    private String streetAddress;

    private String venueGuid;

    /**
     * This is a floor level, matched against FloorOptions.getLevel().
     */
    private long initialFloor = 1;

    private LatLng location;

    private List<FloorOptions> floors;

    private Map<Long, PoiType> types;

    //endregion

    //region Constructors

    /**
     * Creates an empty BuildingOptions object.
     */
    public BuildingOptions() {
        floors = new ArrayList<FloorOptions>();
        types = new HashMap<Long, PoiType>();
    }

    /**
     * Creates a BuildingOptions object from a parcel.
     *
     * @param source The parcel from which to read BuildingOptions values.
     */
    protected BuildingOptions(Parcel source) {
        // Types are not written to the parcel, so a parceled copy always starts with an empty map.
        types = new HashMap<Long, PoiType>();
        this.name = source.readString();
        this.id = source.readLong();
        this.streetAddress = source.readString();
        this.venueGuid = source.readString();
        this.initialFloor = source.readLong();
        this.location = (LatLng) source.readValue(LatLng.class.getClassLoader());
        // The flag byte tells a null floor list from an empty one and must match writeToParcel.
        if (source.readByte() == 1) {
            floors = new ArrayList<FloorOptions>();
            source.readList(this.floors, FloorOptions.class.getClassLoader());
        } else {
            floors = null;
        }
    }

    //endregion

    //region Builder methods

    /**
     * Specifies the name of the building.
     *
     * @param name The name to associate with the building.
     * @return This BuildingOptions.
     */
    public BuildingOptions name(String name) {
        this.name = name;
        return this;
    }

    /**
     * Specifies the id of the building.
     *
     * @param id The id to associate with the building.
     * @return This BuildingOptions.
     */
    public BuildingOptions id(long id) {
        this.id = id;
        return this;
    }

    /**
     * Specifies the map of PoiTypes to associate with the building.
     *
     * @param types map of PoiTypes to be associated with the building.
     * @return This BuildingOptions.
     */
    public BuildingOptions types(Map<Long, PoiType> types) {
        // The map is stored as given, including null, and Building uses it as-is.
        this.types = types;
        return this;
    }

    /**
     * Specifies the initial floor to display.
     *
     * @param initialFloor The initial floor to display.
     * @return This BuildingOptions.
     */
    public BuildingOptions initialFloor(long initialFloor) {
        this.initialFloor = initialFloor;
        return this;
    }

    /**
     * Adds a floor to this BuildingOptions. Complete options must contain
     * at least one floor.
     *
     * @param floorOptions The options to use for generating the floor model.
     * @return This BuildingOptions.
     */
    public BuildingOptions floor(FloorOptions floorOptions) {
        floors.add(floorOptions);
        return this;
    }

    /**
     * Replaces the floors of this BuildingOptions with the floor
     * options from the provided collection.
     *
     * @param floorsOptions A collection of FloorOptions.
     * @return This BuildingOptions.
     */
    public BuildingOptions floors(Collection<FloorOptions> floorsOptions) {
        // The list is cleared before copying, so passing this object's own getFloors() list leaves
        // it empty.
        floors.clear();
        floors.addAll(floorsOptions);
        return this;
    }

    /**
     * Specifies the location of the building.
     *
     * @param location The location to associate with the building.
     * @return This BuildingOptions.
     */
    public BuildingOptions location(LatLng location) {
        this.location = location;
        return this;
    }

    /**
     * Specifies the street address of the building.
     *
     * @param streetAddress The street address of the building.
     * @return This BuildingOptions.
     */
    public BuildingOptions streetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
        return this;
    }

    /**
     * Specifies the venue guid of the building.
     *
     * @param venueGuid The venue guid of the building.
     * @return This BuildingOptions.
     */
    public BuildingOptions venueGuid(String venueGuid) {
        this.venueGuid = venueGuid;
        return this;
    }

    //endregion

    //region Accessors

    /**
     * Gets the name of the building.
     *
     * @return The name of the building.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the identifier of the building.
     *
     * @return The identifier of the building.
     */
    public long getId() {
        return id;
    }

    /**
     * Gets the street address of the building.
     *
     * @return The street address of the building.
     */
    public String getStreetAddress() {
        return streetAddress;
    }

    /**
     * Gets the venue guid of the building.
     *
     * @return The venue guid of the building.
     */
    public String getVenueGuid() {
        return venueGuid;
    }

    /**
     * Gets the level of the initial floor to be displayed.
     *
     * @return The level of the initial floor.
     */
    public long getInitialFloor() {
        return initialFloor;
    }

    /**
     * Gets the location of the building.
     *
     * @return The location of the building.
     */
    public LatLng getLocation() {
        return location;
    }

    /**
     * Gets the floors available in the building.
     *
     * @return The floors available in the building.
     */
    public List<FloorOptions> getFloors() {
        // This is the live list. Building keeps the same reference, so later edits are visible to
        // it.
        return floors;
    }

    /**
     * Gets the PoiTypes in the building.
     *
     * @return The PoiTypes in the building.
     */
    public Map<Long, PoiType> getTypes() {
        return types;
    }

    /**
     * Returns whether the BuildingOptions are complete.
     *
     * @return true if the name, id, location, at least one floor and the
     *         venue guid have been configured, false otherwise.
     */
    public boolean areComplete() {
        // The street address, initial floor and types are not required. An empty name or venue
        // guid still counts as set.
        return this.name != null &&
                this.id != -1 &&
                this.location != null &&
                this.floors != null &&
                this.floors.size() > 0 &&
                this.venueGuid != null;
    }

    //endregion

    //region Overridden methods

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BuildingOptions that = (BuildingOptions) o;

        // Types are not compared. Floors are compared as lists, so order matters.
        if (id != that.id) return false;
        if (initialFloor != that.initialFloor) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (streetAddress != null ? !streetAddress.equals(that.streetAddress) : that.streetAddress != null)
            return false;
        if (venueGuid != null ? !venueGuid.equals(that.venueGuid) : that.venueGuid != null)
            return false;
        if (location != null ? !location.equals(that.location) : that.location != null)
            return false;
        return !(floors != null ? !floors.equals(that.floors) : that.floors != null);

    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        // The long is folded to an int by XOR of its high and low halves, matching equals field
        // for field.
        result = 31 * result + (int) (id ^ (id >>> 32));
        result = 31 * result + (streetAddress != null ? streetAddress.hashCode() : 0);
        result = 31 * result + (venueGuid != null ? venueGuid.hashCode() : 0);
        result = 31 * result + (int) (initialFloor ^ (initialFloor >>> 32));
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (floors != null ? floors.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BuildingOptions{" +
                "name='" + name + '\'' +
                ", id=" + id +
                ", streetAddress='" + streetAddress + '\'' +
                ", venueGuid='" + venueGuid + '\'' +
                ", initialFloor=" + initialFloor +
                ", location=" + location +
                ", floors=" + floors +
                '}';
    }

    //endregion

    //region Parcelable methods

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor, and types are not written.
        dest.writeString(this.name);
        dest.writeLong(this.id);
        dest.writeString(this.streetAddress);
        dest.writeString(this.venueGuid);
        dest.writeLong(this.initialFloor);
        // writeValue records the type, so readValue can rebuild the LatLng or a null.
        dest.writeValue(this.location);
        if (this.floors == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(this.floors);
        }
    }

    public static final Parcelable.Creator<BuildingOptions> CREATOR = new Parcelable.Creator<BuildingOptions>() {
        public BuildingOptions createFromParcel(Parcel source) {
            return new BuildingOptions(source);
        }

        public BuildingOptions[] newArray(int size) {
            return new BuildingOptions[size];
        }
    };

    //endregion
}
