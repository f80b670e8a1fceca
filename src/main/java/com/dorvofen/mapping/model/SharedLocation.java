package com.dorvofen.mapping.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>A location shared by a device, user or item.</p>
 */
public class SharedLocation implements Parcelable {

    /**
     * Latitude of the device/item's sharable location.
     */
    private double latitude;

    /**
     * Longitude of the device/item's sharable location.
     */
    private double longitude;

    /**
     * Name of the device/item.
     */
    private String deviceName;

    /**
     * Timestamp for the location update.
     */
    private long timestamp;

    /**
     * Building ID of the location to be shared.
     */
    private long buildingId;

    /**
     * Floor ID of the location to be shared.
     */
    private long floorId;

    /**
     * Unique ID of the device/user/item that is sharing location.
     */
    private String deviceId;

    /**
     * Source name for the shared location.
     */
    private String source;

    /**
     * Confidence factor of the location.
     */
    private double confidenceFactor;

    /**
     * User type associated with shared location.
     */
    private String deviceType;

    /**
     * Only source, confidenceFactor and deviceType get defaults here. Coordinates, ids and
     * timestamp stay zero, and the names stay null.
     */
    protected SharedLocation() {
        source = "client";
        confidenceFactor = 0.5;
        deviceType = "";
    }

    /**
     * internalSharedLocation and its location must be non-null. Source and confidence come from
     * the input rather than the client defaults.
     */
    public SharedLocation(final InternalSharedLocation internalSharedLocation) {
        this.latitude = internalSharedLocation.location.latitude;
        this.longitude = internalSharedLocation.location.longitude;
        this.deviceName = internalSharedLocation.displayName;
        this.deviceId = internalSharedLocation.deviceId;
        // Whole seconds since the epoch, truncated: 1,234,567 ms becomes 1234.
        this.timestamp = System.currentTimeMillis() / 1000L;
        this.buildingId = internalSharedLocation.buildingId;
        this.floorId = internalSharedLocation.floorId;
        this.source = internalSharedLocation.source;
        this.confidenceFactor = internalSharedLocation.confidenceFactor;
        this.deviceType = internalSharedLocation.userType;

    }

    /**
     * Constructor to create a SharedLocation with an explicit timestamp.
     */
    public SharedLocation(final String deviceName, final String deviceType, final double latitude, final double longitude, final long timestamp,
                          final String deviceId, final long buildingId, final long floorId) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.deviceName = deviceName;
        // Stored as given, so callers should pass seconds to match getTimestamp.
        this.timestamp = timestamp;
        this.deviceId = deviceId;
        this.buildingId = buildingId;
        this.floorId = floorId;
        this.source = "client";
        this.confidenceFactor = 0.5;
        this.deviceType = deviceType;
    }

    /**
     * Constructor to create a SharedLocation.
     * @param deviceName Name associated with the device.
     * @param deviceType Type associated with the device.
     * @param deviceId Unique Id associated with the device.
     * @param latitude Latitude of the device location.
     * @param longitude Longitude of the device location.
     * @param buildingId Building Id of the device location.
     * @param floorId Floor Id of the device location.
     */
    public SharedLocation(final String deviceName, final String deviceType, final String deviceId,
                          final double latitude, final double longitude, final long buildingId, final long floorId) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        this.timestamp = System.currentTimeMillis() / 1000L;
        this.buildingId = buildingId;
        this.floorId = floorId;
        // Both public constructors fix source to "client" and confidence to 0.5, and no setter
        // changes them.
        this.source = "client";
        this.confidenceFactor = 0.5;
        this.deviceType = deviceType;
    }

    /**
     * The latitude of the shared location.
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * The latitude of the shared location.
     */
    public void setLatitude(final double latitude) {
        this.latitude = latitude;
    }

    /**
     * The longitude of the shared location.
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * The longitude of the shared location.
     */
    public void setLongitude(final double longitude) {
        this.longitude = longitude;
    }

    /**
     * The deviceName of the device/user/item sharing location.
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * The deviceName(display name) of the device/user/item sharing location.
     */
    public void setDeviceName(final String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * UNIX timestamp of location update(measured in seconds).
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * UNIX timestamp of location update(measured in seconds).
     */
    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The Unique deviceId associated with the device/user/item.
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * The Unique deviceId associated with the device/user/item.
     *
     * @param deviceId unique device id
     */
    public void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * The associated buildingId.
     */
    public long getBuildingId() {
        return buildingId;
    }

    /**
     * The associated floorId.
     */
    public long getFloorId() {
        return floorId;
    }

    /**
     * Specifies location source.
     */
    public String getSource() {
        return source;
    }

    /**
     * Returns the measure of confidence for the location.
     */
    public double getConfidenceFactor() {
        return confidenceFactor;
    }

    /**
     * The associated deviceType.
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * Creates the object from parcelable data.
     */
    protected SharedLocation(final Parcel parcel) {
        // Fields are read in exactly the order writeToParcel writes them. A field added to one
        // method must be added to the other at the same position.
        latitude = parcel.readDouble();
        longitude = parcel.readDouble();
        deviceName = parcel.readString();
        timestamp = parcel.readLong();
        deviceId = parcel.readString();
        buildingId = parcel.readLong();
        floorId = parcel.readLong();
        source = parcel.readString();
        confidenceFactor = parcel.readDouble();
        deviceType = parcel.readString();
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Order must match the parcel constructor.
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeString(deviceName);
        parcel.writeLong(timestamp);
        parcel.writeString(deviceId);
        parcel.writeLong(buildingId);
        parcel.writeLong(floorId);
        parcel.writeString(source);
        parcel.writeDouble(confidenceFactor);
        parcel.writeString(deviceType);
    }

    /**
     * A Parcelable creator.
     */
    public static final Creator<SharedLocation> CREATOR = new Creator<SharedLocation>() {
        @Override
        public SharedLocation createFromParcel(Parcel parcel) {
            return new SharedLocation(parcel);
        }

        @Override
        public SharedLocation[] newArray(int i) {
            return new SharedLocation[i];
        }
    };

    public JSONObject toJsonObject() {
        // JSON keys differ from field names: deviceName is sent as displayName and deviceType as
        // userType. timestamp is not included. A null string field is left out, since putting null
        // removes the key.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("buildingId", buildingId);
            jsonObject.put("floorId", floorId);
            jsonObject.put("deviceId", deviceId);

            JSONObject locationJson = new JSONObject();
            locationJson.put("latitude", latitude);
            locationJson.put("longitude", longitude);
            jsonObject.put("location", locationJson);

            jsonObject.put("source", source);
            jsonObject.put("confidenceFactor", confidenceFactor);
            jsonObject.put("displayName", deviceName);
            jsonObject.put("userType", deviceType);
        } catch (JSONException e) {
            // A NaN or infinite latitude, longitude or confidence makes put throw, and the whole
            // result becomes null.
            return null;
        }

        return jsonObject;
    }
}
