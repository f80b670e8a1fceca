/*
 * Facade over a blue-dot location layer and a location-sharing component, both built in the
 * constructor from the same Building. It registers as a floor-change listener, passing each change
 * first to the layer and then to its own listener list, and forwards sharing, listener, visibility
 * and mode calls to the component that owns them. start asks the layer for location updates and
 * shows the dot; stop only removes the updates. Instances are made through the nested Builder,
 * which carries the two blue-dot flags.
 */
package com.dorvofen.mapping.bluedot;

import android.location.Location;

import com.dorvofen.core.PwLog;
import com.dorvofen.location_core.PwLocationProvider;
import com.dorvofen.mapping.DorvofenMap;
import com.dorvofen.mapping.model.Building;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;

public class LocationManager implements Building.OnFloorChangedListener {
    private static final String TAG = LocationManager.class.getSimpleName();
    private PwLocationProvider provider;
    private SharingLocationManager sharingLocationManager;
    private MyLocationLayer locationLayer;
    private List<Building.OnFloorChangedListener> floorChangeListeners = new ArrayList<>();

    /**
     * The layer gets its enable and smoothing flags before the sharing manager is created; the
     * sharing manager receives this instance and the HTTP interceptor.
     */
    LocationManager(PwLocationProvider provider, Interceptor interceptor, DorvofenMap map, Building building, boolean bluedotEnable, boolean bluedotSmooth) {
        this.provider = provider;
        locationLayer = new MyLocationLayer(provider, map ,building);
        locationLayer.setBluedotEnable(bluedotEnable);
        locationLayer.setBlueDotSmoothingEnabled(bluedotSmooth);

        sharingLocationManager = new SharingLocationManager(this, interceptor, building);
    }

    // Floor change listener for the Location Manager so it can notify the location layer.

    @Override
    public void onFloorChanged(Building building, long fromFloorId) {
        PwLog.d(TAG, "Floor changed to " + fromFloorId + " for Building: " + building.getName());

        // The layer is notified before any external listener runs.
        locationLayer.onFloorChanged(building, fromFloorId);

        // External listeners run in registration order; null entries, which
        // addFloorChangedListener accepts, are skipped.
        for (Building.OnFloorChangedListener listener : floorChangeListeners) {
            if (listener != null) {
                listener.onFloorChanged(building, fromFloorId);
            }
        }
    }

    public void addFloorChangedListener(Building.OnFloorChangedListener listener) {
        floorChangeListeners.add(listener);
    }

    /**
     * ArrayList.remove drops only the first matching entry, so a listener added twice must be
     * removed twice.
     */
    public void removeFloorChangedListener(Building.OnFloorChangedListener listener) {
        floorChangeListeners.remove(listener);
    }

    //region Sharing Location

    // Starts sharing the user's location with the given title and description.
    public void startSharingUserLocation(String title, String description) {
        sharingLocationManager.startSharingUserLocation(title, description);
    }

    // Stops sharing the user's location.
    public void stopSharingUserLocation() {
       sharingLocationManager.stopSharingUserLocation();
    }

    // Starts retrieving the locations shared in the given group.
    public void startRetrievingSharedLocations(long groupId, SharedLocationCallback sharedLocationCallback) {
        sharingLocationManager.startRetrievingSharedLocations(groupId, sharedLocationCallback);
    }

    // Starts retrieving shared locations without a group id.
    public void startRetrievingSharedLocations(SharedLocationCallback sharedLocationCallback) {
        sharingLocationManager.startRetrievingSharedLocations(sharedLocationCallback);
    }

    // Stops retrieving shared locations.
    public void stopRetrievingSharedLocations() {
        sharingLocationManager.stopRetrievingSharedLocations();
    }

    // When changing the name of the device/user, the updateDeviceName method should always be called.
    public void updateDeviceName(String deviceName) {
        sharingLocationManager.updateDeviceName(deviceName);
    }

    // When changing the device/user type, the updateDeviceType method should always be called.
    public void updateDeviceType(String deviceType) {
        sharingLocationManager.updateDeviceType(deviceType);
    }
    //endregion

    public void addOnLocationUpdateListener(LocationListener onLocationUpdateListener) {
        locationLayer.addOnLocationUpdateListener(onLocationUpdateListener);
    }

    public void removeOnLocationUpdateListener(LocationListener onLocationUpdateListener) {
        locationLayer.removeOnLocationUpdateListener(onLocationUpdateListener);
    }

    /**
     * Guarded like start and stop; clearing the cached dot is left to the layer.
     */
    public void removeCachedBluedot() {
        if(locationLayer != null) {
            locationLayer.removeCachedBluedot();
        }
    }

    /**
     * The layer requests updates first, then toggleVisibility(true) shows the dot even if it had
     * been hidden.
     */
    public void start() {
        if (locationLayer != null) {
            locationLayer.requestLocationUpdates();

            // Make sure blue dot is visible
            locationLayer.toggleVisibility(true);
        }
    }

    /**
     * Unlike start, no visibility change is made here.
     */
    public void stop() {
        if (locationLayer != null) {
            locationLayer.removeLocationUpdates();
        }
    }

    /**
     * Returns the layer's mode, or 0 when there is no layer.
     */
    public int getMyLocationMode() {
        if (locationLayer != null) {
            return locationLayer.getMyLocationMode();
        } else {
            return 0;
        }
    }

    public void setMyLocationMode(int locationMode) {
        locationLayer.setMyLocationMode(locationMode);
    }

    /**
     * Reports the layer's blue-dot enable flag, first set from the Builder, rather than whether
     * start has been called.
     */
    public boolean isTrackingLocation() {
        return locationLayer.isBluedotEnable();
    }

    public void setFloorTransitionMode(boolean floorTransitionMode) {
        locationLayer.setFloorTransitionMode(floorTransitionMode);
    }

    public Location getMyLocation() {
        return locationLayer.getMyLocation();
    }

    /**
     * Both visibility checks return false instead of delegating when there is no layer.
     */
    public boolean isBluedotVisibleOnMap() {
        return locationLayer != null && locationLayer.isBluedotVisibleOnMap();
    }

    public boolean isBluedotVisibleOnFloor() {
        return locationLayer != null && locationLayer.isBluedotVisibleOnFloor();
    }

    public void setModifyLocationListener(ModifyLocationListener mListener) {
        locationLayer.setModifyLocationListener(mListener);
    }

    /**
     * Callbacks registered through addOnLocationUpdateListener and handed to the layer.
     */
    public interface LocationListener {
        void onLocationUpdate(Location location);
    }

    public interface ModifyLocationListener {
        void onNewLocation(Location newLocation);
    }

    /**
     * Taken directly from the location provider, not from the layer.
     */
    public long getFirstUpdateTime() {
        return provider.getFirstUpdateTime();
    }

    /**
     * Both flags default to false; each build call creates a new LocationManager with the flag
     * values current at that moment, so one Builder can produce several managers.
     */
    public static final class Builder {
        boolean bluedotEnable = false;
        boolean bluedotSmooth = false;

        public Builder bluedotEnable(boolean bluedotEnable) {
            this.bluedotEnable = bluedotEnable;
            return this;
        }

        public Builder bluedotSmooth(boolean bluedotSmooth) {
            this.bluedotSmooth = bluedotSmooth;
            return this;
        }

        public LocationManager build(PwLocationProvider provider, Interceptor interceptor, DorvofenMap map, Building building) {
            return new LocationManager(provider, interceptor, map, building, bluedotEnable, bluedotSmooth);
        }
    }
}
