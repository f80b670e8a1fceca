/*
 * Answers yes/no questions about device state: whether GPS is enabled, whether Wi-Fi is on or
 * connected, and whether Bluetooth is enabled. Each check asks the matching Android system service
 * at call time, and the class keeps no state.
 */
package com.dorvofen.location_core;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class PwLocationProviderConnectivityDetector {

    public PwLocationProviderConnectivityDetector() {

    }


    /**
     * @return true if the android gps provider is enabled,
     * false otherwise
     */
    public boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isWifiConnectedOrConnecting(Context context) {
        // Uses the application Context for this service, unlike the other checks, which use the
        // given Context directly.
        ConnectivityManager cm = (ConnectivityManager) context
                .getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean connected = info.getState() == NetworkInfo.State.CONNECTED;
        // Both CONNECTED and CONNECTING count as true; every other state, such as DISCONNECTED,
        // gives false.
        connected |= info.getState() == NetworkInfo.State.CONNECTING;
        return connected;
    }

    public boolean isWifiOn(Context context) {
        WifiManager wifi = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        return wifi.isWifiEnabled();
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter.isEnabled();
    }

}
