/*
 * Holds one device position report: building, level, MAC address, update time and LatLng, on top
 * of Entity's fields. Its x/y are set either directly or from a GPS location through a per-floor
 * scale. It can be sent through a Parcel, where this class's fields are written and read in the
 * same order after Entity's own. Equality, hashing and printing are based on these fields. isOld()
 * treats reports older than one minute as stale.
 */
package com.dorvofen.location.provider_managed.cmx.bluedot;

import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.dorvofen.location.provider_cmx.model.Entity;

import java.util.Date;

/**
 * This class represents a blue dot, or a location model of the user's device.
 */
public class PwBlueDot extends Entity implements Parcelable {

    /**
     * Parcelable factory; each instance is rebuilt through the protected Parcel constructor below.
     */
    public static final Creator<PwBlueDot> CREATOR = new Creator<PwBlueDot>() {
        @Override
        public PwBlueDot createFromParcel(Parcel in) {
            return new PwBlueDot(in);
        }

        @Override
        public PwBlueDot[] newArray(int size) {
            return new PwBlueDot[size];
        }
    };

    /**
     * In milliseconds, compared against the age of updatedAt in isOld().
     */
    public static final int ONE_MINUTE = 1000 * 60;
    private long buildingId;
    private int level;
    private String macAddress;
    private Date updatedAt;
    private LatLng location;

    /**
     * This constructor creates an empty PwBlueDot. It is private, so that it is only accessible
     * through the other constructor, which sets {@link PwBlueDot#updatedAt}.
     */
    private PwBlueDot() {

    }

    /**
     * The only public constructor, so every instance made in code has a non-null updatedAt; only
     * the Parcel constructor can leave it null.
     */
    public PwBlueDot(long updatedAt) {
        this();
        this.updatedAt = new Date(updatedAt);
    }

    /**
     * Latitude is multiplied by the origin latitude divided by the floor's x scale, and longitude
     * by the origin longitude divided by the y scale. Floors 0 to 2 share one origin and differ
     * only in scale. For any other floor the origin stays at 0,0 and the scale at 0,0, so both
     * divisions give NaN and the returned point is NaN.
     */
    private PointF mseCoordinateForGPSLocation(Location locationCoordinate, int floor) {
        // Map scales are hard-coded per floor against a single origin location
        double minGPSLongitude = -84.32725524902344;
        double minGPSLatitude = 33.773681640625;

        Location minGPSLocation = new Location(LocationManager.GPS_PROVIDER);
        minGPSLocation.setLatitude(minGPSLatitude);
        minGPSLocation.setLongitude(minGPSLongitude);

        PointF floor0MapScale = new PointF(47.7f, 98.0f);
        PointF floor1MapScale = new PointF(47.1f, 99.9f);
        PointF floor2MapScale = new PointF(52.4f, 111.1f);

        Location originLocation = new Location(LocationManager.GPS_PROVIDER);
        PointF mapScale = new PointF(0, 0);

        switch (floor) {
            case 0:
                originLocation = minGPSLocation;
                mapScale = floor0MapScale;
                break;

            case 1:
                originLocation = minGPSLocation;
                mapScale = floor1MapScale;
                break;

            case 2:
                originLocation = minGPSLocation;
                mapScale = floor2MapScale;
                break;

        }

        // Example: an origin latitude of 30 with an x scale of 60 gives 0.5, so a location at
        // latitude 30 maps to x=15.
        double mapScaleX = originLocation.getLatitude() / mapScale.x;
        double mapScaleY = originLocation.getLongitude() / mapScale.y;

        double mse_loc_x = locationCoordinate.getLatitude() * mapScaleX;
        double mse_loc_y = locationCoordinate.getLongitude() * mapScaleY;

        return new PointF((float) mse_loc_x, (float) mse_loc_y);
    }

    public long getBuildingId() {
        return buildingId;
    }

    public void setBuildingId(long buildingId) {
        this.buildingId = buildingId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getMACAddress() {
        return macAddress;
    }

    public void setMACAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public Date getUpdatedAt() {
        // Returns a copy, so callers cannot change the stored time through the returned Date.
        return new Date(updatedAt.getTime());
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public LatLng getLocation() {
        return location;
    }

    public boolean isOld() {
        long currentTime = new Date().getTime();
        long updatedAtTime = updatedAt.getTime();

        // The test is strictly greater than: a dot updated exactly 60,000 ms ago is still fresh,
        // and one updated 60,001 ms ago is old. A future updatedAt gives a negative difference and
        // never counts as old.
        return currentTime - updatedAtTime > ONE_MINUTE;
    }

    /**
     * Sets X and Y coordinates to the location coordinates in respect to the given floor mapscale.
     *
     * @param locationCoordinate The location to map to X and Y coordinates
     * @param level The floor level whose map scale is used to map the location
     *              latitude and longitude to X and Y coordinates
     */
    public void setCoordinates(Location locationCoordinate, int level) {
        // Converts using the level argument rather than the stored level field, then hands the
        // result to the two-argument setCoordinates.
        PointF mappedPoint = mseCoordinateForGPSLocation(locationCoordinate, level);
        setCoordinates(mappedPoint.x, mappedPoint.y);
    }

    //region Object methods

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Entity's own equality must hold before this class's fields are compared.
        if (!super.equals(o)) return false;

        PwBlueDot that = (PwBlueDot) o;

        if (buildingId != that.buildingId) return false;
        if (level != that.level) return false;
        if (location != null ? !location.equals(that.location) : that.location != null)
            return false;
        if (macAddress != null ? !macAddress.equals(that.macAddress) : that.macAddress != null)
            return false;
        return updatedAt != null ? updatedAt.equals(that.updatedAt) : that.updatedAt == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit buildingId into an int by XORing its high and low halves, the same
        // result as Long.hashCode.
        result = 31 * result + (int) (buildingId ^ (buildingId >>> 32));
        result = 31 * result + level;
        result = 31 * result + (macAddress != null ? macAddress.hashCode() : 0);
        result = 31 * result + (updatedAt != null ? updatedAt.hashCode() : 0);
        result = 31 * result + (location != null ? location.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PwBlueDot{" +
                "buildingId=" + buildingId +
                ", level=" + level +
                ", macAddress='" + macAddress + '\'' +
                ", updatedAt=" + updatedAt +
                ", location=" + location +
                '}';
    }

    //endregion

    //region Parcelable methods

    protected PwBlueDot(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them, after Entity's data;
        // -1 marks a null updatedAt.
        super(in);
        buildingId = in.readLong();
        level = in.readInt();
        macAddress = in.readString();
        long updatedAtLong = in.readLong();
        updatedAt = (updatedAtLong != -1 ? new Date(updatedAtLong) : null);
        location = (LatLng) in.readValue(LatLng.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(buildingId);
        dest.writeInt(level);
        dest.writeString(macAddress);
        // -1 stands for a null updatedAt, so a Date of exactly -1 ms would be read back as null.
        dest.writeLong(updatedAt != null ? updatedAt.getTime() : -1L);
        // writeValue records the LatLng together with its type, and the constructor reads it back
        // with readValue using LatLng's class loader.
        dest.writeValue(location);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no special contents such as file descriptors are written.
        return 0;
    }

    //endregion
}
