/*
 * Holds one position fix for a device on top of what Entity carries: building, level, MAC address,
 * update time and a LatLng. BlueDotJsonAdapter builds it from JSON, and it can be passed between
 * components as a Parcelable. setCoordinates turns a GPS Location into map x/y for a given level,
 * and isOld compares the update time with the current clock.
 */
package com.dorvofen.location.provider_cmx.bluedot;

import android.graphics.PointF;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.dorvofen.location.provider_cmx.model.Entity;

import java.util.Date;

public class PwBlueDot extends Entity implements Parcelable {
    /**
     * One minute in milliseconds (60 × 1000 = 60000), the age beyond which isOld reports true.
     */
    public static final int ONE_MINUTE = 60 * 1000;

    public static final float ACCURACY = 8.5052f;

    private long buildingId;
    private int level;
    private String macAddress;
    private Date updatedAt;

    private LatLng location;

    private PwBlueDot() {
    }

    /**
     * Instances built here always have a non-null updatedAt; only the Parcel constructor can leave
     * it null.
     */
    public PwBlueDot(long updatedAtTimeMillis) {
        this();
        this.updatedAt = new Date(updatedAtTimeMillis);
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
        // Returns a copy, so callers cannot change the stored time through the Date they receive.
        return new Date(updatedAt.getTime());
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public LatLng getLocation() {
        return this.location;
    }

    public boolean isOld() {
        // The comparison is strict: a dot updated exactly 60000 ms ago is not old yet, while one
        // at 60001 ms is.
        return new Date().getTime() - updatedAt.getTime() > ONE_MINUTE;
    }

    /**
     * Converts a GPS location into an x/y coordinate on the map image of the given floor,
     * scaling it by the ratio between a fixed reference GPS location and that floor's
     * reference point on the image.
     *
     * @param location   GPS location to convert
     * @param floorLevel floor level (0, 1 or 2); any other value yields a zero reference
     */
    private PointF mseCoordinateForGPSLocation(Location location, int floorLevel) {
        Location baseLocation = new Location("gps");
        baseLocation.setLatitude(33.773681640625);
        baseLocation.setLongitude(-84.32725524902344);
        PointF basePoint;
        PointF floor1 = new PointF(52.4f, 111.100f);
        PointF floor2 = new PointF(47.100f, 99.900f);
        PointF floor3 = new PointF(47.700f, 98.000f);
        Location coordFloor;
        // The reference points are named floor1 to floor3 but assigned in reverse: level 0 uses
        // floor3 and level 2 uses floor1. All three levels share the same base GPS location.
        switch (floorLevel) {
            case 0:
                basePoint = floor3;
                coordFloor = baseLocation;
                break;
            case 1:
                basePoint = floor2;
                coordFloor = baseLocation;
                break;
            case 2:
                basePoint = floor1;
                coordFloor = baseLocation;
                break;
            default:
                basePoint = new PointF(0, 0);
                coordFloor = new Location("gps");
                break;
        }
        // Each axis is scaled by the base coordinate over the reference point, with x taken from
        // latitude and y from longitude. For an input equal to the base location on level 2, x =
        // 33.7737 × 33.7737 / 52.4 ≈ 21.77 and y = (-84.3273)² / 111.1 ≈ 64.01.
        double latRatio = coordFloor.getLatitude() / basePoint.x;
        double longRatio = coordFloor.getLongitude() / basePoint.y;
        float x = (float) (location.getLatitude() * latRatio);
        float y = (float) (location.getLongitude() * longRatio);

        return new PointF(x, y);
    }

    public void setCoordinates(Location location, int floorLevel) {
        PointF coord = mseCoordinateForGPSLocation(location, floorLevel);
        // The float overload called here is inherited from Entity.
        setCoordinates(coord.x, coord.y);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Entity's equality must hold first. Using getClass() rather than instanceof means an
        // instance of a subclass never equals a plain PwBlueDot.
        if (!super.equals(o)) return false;

        PwBlueDot pwBlueDot = (PwBlueDot) o;

        if (buildingId != pwBlueDot.buildingId) return false;
        if (level != pwBlueDot.level) return false;
        if (location != null ? !location.equals(pwBlueDot.location) : pwBlueDot.location != null)
            return false;
        if (macAddress != null ? !macAddress.equals(pwBlueDot.macAddress) :
                pwBlueDot.macAddress != null)
            return false;
        //noinspection SimplifiableIfStatement
        if (updatedAt != null ? !updatedAt.equals(pwBlueDot.updatedAt) : pwBlueDot.updatedAt !=
                null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the high 32 bits of the long into the low ones, and hashes the same fields that
        // equals compares, so equal dots hash alike.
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

    /**
     * Reads the fields in exactly the order writeToParcel writes them, after Entity's own.
     * Changing one side without the other corrupts every field that follows.
     */
    protected PwBlueDot(Parcel in) {
        super(in);
        buildingId = in.readLong();
        level = in.readInt();
        macAddress = in.readString();
        long tmpUpdatedAt = in.readLong();
        // -1 is the marker that writeToParcel uses for a null date.
        updatedAt = tmpUpdatedAt != -1 ? new Date(tmpUpdatedAt) : null;
        location = (LatLng) in.readValue(LatLng.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(buildingId);
        dest.writeInt(level);
        dest.writeString(macAddress);
        dest.writeLong(updatedAt != null ? updatedAt.getTime() : -1L);
        // writeValue records the value's type along with it, so readValue needs a class loader
        // that can find LatLng.
        dest.writeValue(location);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so this returns 0.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR; it routes each read to the Parcel constructor.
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
}
