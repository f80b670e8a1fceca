package com.dorvofen.mapping;

import android.location.Location;
import android.os.Bundle;

import com.dorvofen.location_core.PwLocationListener;
import com.dorvofen.location_core.PwLocationProvider;
import com.dorvofen.standin.MappingServer;

import java.util.ArrayList;
import java.util.List;

/** A location provider the test drives: it hands its listeners the locations pushed to it. */
final class FakeLocationProvider implements PwLocationProvider {
    final List<PwLocationListener> listeners = new ArrayList<>();

    /** A location x metres east and y metres north of the made building's corner, on a floor. */
    static Location at(double x, double y, long floorId) {
        double[] latLng = MappingServer.latLng(x, y);
        Location location = new Location("test");
        location.setLatitude(latLng[0]);
        location.setLongitude(latLng[1]);
        location.setAccuracy(3);
        location.setTime(System.currentTimeMillis());
        Bundle extras = new Bundle();
        extras.putLong("com.dorvofen.location.LocationExtras.FloorId", floorId);
        location.setExtras(extras);
        return location;
    }

    void push(Location location) {
        for (PwLocationListener listener : new ArrayList<>(listeners)) {
            listener.onLocationChanged(location);
        }
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void requestLocationUpdates(PwLocationListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeLocationUpdates(PwLocationListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String locationProviderName() {
        return "test";
    }

    @Override
    public String getSettingIntentAction() {
        return null;
    }

    @Override
    public long getFirstUpdateTime() {
        return 0;
    }
}
