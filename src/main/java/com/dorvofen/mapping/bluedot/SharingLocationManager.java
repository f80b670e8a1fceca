/*
 * Links the user's location updates to shared-location traffic. While sharing is on, each location
 * update that carries a floor id is sent through SharedLocationUpdater. Retrieval polls other
 * devices' locations once a second on a Timer. Polling needs a floor id; if none is known yet, the
 * callback is parked, and the first floor-bearing update starts it, which only happens while the
 * sharing listener is registered.
 */
package com.dorvofen.mapping.bluedot;

import android.location.Location;
import android.os.Bundle;

import com.dorvofen.core.PwLog;
import com.dorvofen.mapping.model.Building;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Interceptor;

/**
 * This class is responsible for listening to location updates from another user's and also providing
 * your user's location to other user's.
 */
class SharingLocationManager {
    private Building building;
    private final LocationManager locationManager;
    private SharedLocationUpdater sharedLocationUpdater;
     /**
      * The value -1 means no floor is known yet; only startRetrievingSharedLocations(long, ...)
      * sets this field, not location updates.
      */
     private long floorId = -1;
    private String deviceName;
    private String deviceType;


    private static final String TAG = "SharingLocationManager";
    /**
     * This is set together with savedCallback when retrieval is requested before a floor is known;
     * the listener clears it so the deferred start runs once.
     */
    private boolean shouldStartRetrievingSharedLocations = false;
    private SharedLocationCallback savedCallback;
    private Timer updateSharedLocationsTimer;
    private TimerTask updateSharedLocationsTask;
    private static final int UPDATE_USER_LOCATIONS_INTERVAL = (1000);  // 1000 milliseconds


    SharingLocationManager(LocationManager locationManager, Interceptor interceptor, Building building) {
        this.locationManager = locationManager;
        this.building = building;
        sharedLocationUpdater = new SharedLocationUpdater(interceptor);
    }

    private LocationManager.LocationListener sharingUserLocationListener = new LocationManager.LocationListener() {
        @Override
        public void onLocationUpdate(Location location) {

            if (location != null && location.getExtras() != null) {
                Bundle extras = location.getExtras();
                // The key is checked first because getLong without a default returns 0 for a
                // missing key, which would send floor 0.
                if (extras.containsKey("com.dorvofen.location.LocationExtras.FloorId")) {
                    long floorId = extras.getLong("com.dorvofen.location.LocationExtras.FloorId");
                    // deviceName and deviceType are read on every update, so updateDeviceName and
                    // updateDeviceType take effect on the next send.
                    sharedLocationUpdater.updateMyLocation(building.getId(), floorId,
                            deviceName, deviceType, location.getLatitude(), location.getLongitude());

                    // Upon Location update, this block starts Retrieving Locations from Other User's Locations.
                    if (shouldStartRetrievingSharedLocations) {
                        shouldStartRetrievingSharedLocations = false;
                        // The floor from this update becomes the polled floor; for example, an
                        // update on floor 5 polls with floorId "5".
                        startRetrievingSharedLocations(floorId, savedCallback);
                    }
                }
            }
        }
    };
    
    /**
     * Names are stored before the listener is registered so the first update already has them.
     */
    void startSharingUserLocation(String deviceName, String deviceType) {
        if (locationManager == null) {
            PwLog.w(TAG, "Can't share user location without locationManager");
            return;
        }
        PwLog.d(TAG, "Start sharing user location");
        this.deviceName = deviceName;
        this.deviceType = deviceType;
        locationManager.addOnLocationUpdateListener(sharingUserLocationListener);

    }

    void stopSharingUserLocation() {
        if (locationManager == null) {
            PwLog.w(TAG, "Can't stop sharing user location without locationManager");
            return;
        }
        PwLog.d(TAG, "Stop sharing user location");
        locationManager.removeOnLocationUpdateListener(sharingUserLocationListener);
    }

    /**
     * The first poll runs immediately (delay 0), then every UPDATE_USER_LOCATIONS_INTERVAL ms on
     * the Timer's own thread. The floor is fixed for this Timer, so changing floors needs a stop
     * and a new start.
     */
    void startRetrievingSharedLocations(final long floorId, final SharedLocationCallback callback){
        PwLog.d(TAG, "Start retrieving shared locations");

        this.floorId = floorId;

        updateSharedLocationsTask = new TimerTask() {
            @Override
            public void run() {
                sharedLocationUpdater.updateMyFriends(building.getId(), String.valueOf(floorId), callback);
            }
        };

        updateSharedLocationsTimer = new Timer();
        updateSharedLocationsTimer.scheduleAtFixedRate(updateSharedLocationsTask, 0, UPDATE_USER_LOCATIONS_INTERVAL);


    }


    /**
     * Polling starts at once when a floor is known; otherwise it waits for the next location
     * update that carries a floor id.
     */
    void startRetrievingSharedLocations(final SharedLocationCallback callback){
        long currentFloorId = floorId;

        // If we didn't receive location update for floor id yet, store the callback for later usage.
        if(currentFloorId == -1) {
            savedCallback = callback;
            shouldStartRetrievingSharedLocations = true;
        } else {
            startRetrievingSharedLocations(currentFloorId, callback);
        }
    }

    /**
     * The null checks allow calling this before retrieval was ever started.
     */
    void stopRetrievingSharedLocations() {
        PwLog.d(TAG, "Stop retrieving shared locations");
        if (updateSharedLocationsTask != null) {
            updateSharedLocationsTask.cancel();
        }

        if (updateSharedLocationsTimer != null){
            updateSharedLocationsTimer.cancel();
        }
    }

    void updateDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    void updateDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}
