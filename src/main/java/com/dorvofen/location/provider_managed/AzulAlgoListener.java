/*
 * Turns algorithm callbacks into outputs. Final bluedot positions become platform Location objects
 * passed to the client listener. Raw, per-source, edge, beacon and compass estimates are sent as
 * local broadcasts for debugging. Single estimates and lists share one action but use different
 * extras, while compass values have their own action. Floor changes and log strings produce no
 * broadcast.
 */
package com.dorvofen.location.provider_managed;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.dorvofen.azul.wrapper.AzulAlgorithmListener;
import com.dorvofen.azul.wrapper.BeaconSpec;
import com.dorvofen.azul.wrapper.Edge;
import com.dorvofen.azul.wrapper.EstimatedEdgePosition;
import com.dorvofen.azul.wrapper.PrismDebugDot;
import com.dorvofen.core.PwLog;
import com.dorvofen.location_core.CompassDebugInfo;
import com.dorvofen.location_core.LocationDebugInfo;
import com.dorvofen.location_core.PwLocationListener;

import java.util.ArrayList;
import java.util.List;

class AzulAlgoListener implements AzulAlgorithmListener {
    private static final String TAG = AzulAlgoListener.class.getSimpleName();
    private final LocalBroadcastManager broadcastMgr;
    /**
     * Receives every final bluedot position; it must be non-null, because it is called without a
     * check.
     */
    private PwLocationListener listener;

    AzulAlgoListener(Context context, PwLocationListener listener) {
        this.listener = listener;
        broadcastMgr = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onBluedotPositionUpdate(LatLng location, float heading, float positionUncertainty,
                                        long floorId) {
        PwLog.d(TAG, "onBluedotPositionUpdate");

        // Only latitude, longitude, uncertainty as accuracy and the floor id in extras are copied;
        // the heading is not put on the Location.
        Location mixedLocation = new Location("Azul");
        mixedLocation.setLatitude(location.latitude);
        mixedLocation.setLongitude(location.longitude);
        mixedLocation.setAccuracy(positionUncertainty);
        Bundle bundle = new Bundle();
        bundle.putLong("com.dorvofen.location.LocationExtras.FloorId", floorId);
        mixedLocation.setExtras(bundle);

        listener.onLocationChanged(mixedLocation);
    }

    @Override
    public void onSendLogString(final String logString) {
        PwLog.d(TAG, "onSendLogString: " + logString);
    }

    @Override
    public void onRawEstimatePositionUpdate(final LatLng location) {
        // Raw estimates carry no floor, so -1 is used.
        sendDebugInfoBroadcast(new LocationDebugInfo("raw", location.latitude, location.longitude, -1L));

    }

    @Override
    public void onMistAlgoPositionUpdate(final double latitude, final double longitude,
                                         final long floorId) {
        // Each source reports under its own name, "vble", "cmx" or "gps", so receivers can tell
        // them apart.
        sendDebugInfoBroadcast(new LocationDebugInfo("vble", latitude, longitude, floorId));
    }

    @Override
    public void onCMXAlgoPositionUpdate(final double latitude, final double longitude,
                                        final double course, final long estimatedFloor) {
        sendDebugInfoBroadcast(new LocationDebugInfo("cmx", latitude, longitude, estimatedFloor));
    }

    @Override
    public void onGPSAlgoPositionUpdate(double latitude, double longitude, double heading, long floorId) {
        sendDebugInfoBroadcast(new LocationDebugInfo("gps", latitude, longitude, floorId));
    }

    @Override
    public void onColorDotPositionUpdate(double latitude, double longitude, double heading, long floorId, int r, int g, int b, int a, String message) {
        // Only colour dots whose message contains "prism" in any case are broadcast, as
        // fingerprint estimates. For example, "Prism match" passes, while an empty or null message
        // does not.
        if (!TextUtils.isEmpty(message) && message.toLowerCase().contains("prism")) {
            sendDebugInfoBroadcast(new LocationDebugInfo("fingerprint", latitude, longitude, floorId));
        }
    }

    @Override
    public void onEstimatedEdgePositionsUpdate(List<EstimatedEdgePosition> list) {
        // Each edge estimate becomes one entry with floor -1; an empty list is still broadcast.
        ArrayList<LocationDebugInfo> debugInfoList = new ArrayList<>();
        for (EstimatedEdgePosition eep : list) {
            debugInfoList.add(new LocationDebugInfo("edge", eep.lat, eep.lon, -1L));
        }
        sendDebugInfoBroadcast(debugInfoList, "edge");
    }

    @Override
    public void onPrismDebugRedDotPositionsUpdate(PrismDebugDot[] prismDebugDots) {
        ArrayList<LocationDebugInfo> debugInfoList = new ArrayList<>();
        for (PrismDebugDot prismDebugDot : prismDebugDots) {
            // Unlike edge entries, beacon entries keep each dot's own floor id.
            debugInfoList.add(new LocationDebugInfo("beacon", prismDebugDot.lat, prismDebugDot.lon, prismDebugDot.floorId));
        }
        sendDebugInfoBroadcast(debugInfoList, "beacon");
    }

    @Override
    public void onCompassUpdate(double aDegrees) {
        PwLog.v(TAG, "onCompassUpdate - " + aDegrees);
        // Logged at verbose level, then broadcast under the compass action rather than the
        // location one.
        sendCompassInfoBroadcast(new CompassDebugInfo(aDegrees));
    }

    @Override
    public void onFloorChanged(long newFloorId, BeaconSpec[] beacons, Edge[] edges) {
    }

    private void sendCompassInfoBroadcast(CompassDebugInfo debugInfo) {
        Intent intent = new Intent();
        intent.putExtra("compass_debug_info", debugInfo);
        intent.setAction("pw_compass_debug_info_received");
        broadcastMgr.sendBroadcast(intent);
    }

    private void sendDebugInfoBroadcast(LocationDebugInfo debugInfo) {
        Intent intent = new Intent();
        intent.putExtra("debug_info", debugInfo);
        intent.setAction("pw_debug_location_info_received");
        broadcastMgr.sendBroadcast(intent);
    }

    /**
     * Receivers tell lists from single estimates by their extras: debug_info_list plus a provider
     * name, versus debug_info.
     */
    private void sendDebugInfoBroadcast(ArrayList<LocationDebugInfo> debugInfoList, String locationProviderName) {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("debug_info_list", debugInfoList);
        intent.putExtra("debug_info_list_provider", locationProviderName);
        intent.setAction("pw_debug_location_info_received");
        broadcastMgr.sendBroadcast(intent);
    }
}
