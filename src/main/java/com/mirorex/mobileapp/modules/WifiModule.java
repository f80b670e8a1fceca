/*
 * Controls the device Wi-Fi for JavaScript: turning it on or off, reporting its state,
 * disconnecting, forgetting a saved network, and joining a network by name and password. Joining
 * is asynchronous. connectToSSID posts work to the main thread, which registers a one-shot
 * receiver and starts a scan. When results arrive, the matching result's security capabilities
 * decide how the configuration is built; the network is then added, saved and enabled through
 * connectTo. The wifi reference is set in the constructor and used by most methods. wifiManager is
 * set only in scanWifi, so the receiver and registerWifi rely on a scan having been started first.
 */
package com.mirorex.mobileapp.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.List;

public class WifiModule extends ReactContextBaseJavaModule {

    ReactContext reactContext;
    /**
     * Null until scanWifi runs; only code reached after a scan reads it.
     */
    WifiManager wifiManager;
    WifiManager wifi;

    public WifiModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        wifi = (WifiManager) reactContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @ReactMethod
    public void connectToSSID(final String ssid, final String password, final Promise promise) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        final Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                // Runs on the first scan-results broadcast, then unregisters itself.
                BroadcastReceiver receiverWifi = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        //Check if the wifi is in the list.
                        reactContext.getApplicationContext().unregisterReceiver(this);
                        List<ScanResult> results = wifiManager.getScanResults();
                        registerResult(results, ssid, password);
                        // Resolves with null whether or not the SSID was found or enabled, so
                        // resolution only means a scan result broadcast arrived.
                        promise.resolve(null);
                    }
                };
                // scanWifi registers the receiver before starting the scan, so the results
                // broadcast for this scan is not missed.
                scanWifi(receiverWifi);

            }
        };
        mainHandler.post(myRunnable);
    }

    @ReactMethod
    public void isSSIDinRange(String ssid){
        //NOT IMPLEMENTED!
    }

    @ReactMethod
    public void disconnectFromSSID() {
        wifi.disconnect();
    }

    @ReactMethod
    public void disconnectRemoveSSID(String ssid, Callback callback) {
        boolean found = false;
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        // A null saved-network list answers false without searching.
        if (networks == null) {
            callback.invoke(false);
            return;
        }
        for (WifiConfiguration i : networks) {

            // Saved entries store the name wrapped in double quotes, so an SSID of Lobby is
            // compared as the seven characters "Lobby" including the quotes.
            String networkSSID = "\"" + ssid + "\"";

            if (i.SSID.equals(networkSSID)) {
                found = true;
                wifi.disableNetwork(i.networkId);
                wifi.removeNetwork(i.networkId);
                wifi.disconnect();
                callback.invoke(true);
                // Only the first matching entry is removed, and the callback is answered exactly
                // once with true.
                break;
            }
        }
        if (!found) {
            callback.invoke(false);
        }
    }

    @ReactMethod
    public void isEnabled(Callback callback){
        callback.invoke(wifi.isWifiEnabled());
    }

    @ReactMethod
    public void setEnabled(Boolean shouldEnabled){
        // A null argument fails when unboxed to the boolean that the platform call takes.
        wifi.setWifiEnabled(shouldEnabled);
    }

    private void scanWifi(BroadcastReceiver receiverWifi) {
        wifiManager = (WifiManager) reactContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        if (receiverWifi != null) {
            reactContext.getApplicationContext().registerReceiver(receiverWifi, intentFilter);
        }

        wifiManager.startScan();
    }

    /**
     * Scan results carry the plain name without quotes, so the requested SSID is compared
     * directly. Only the first match is configured; with no match nothing is added and no
     * connection is attempted.
     */
    private void registerResult(List<ScanResult> results, String ssid, String password) {
        for (ScanResult result : results) {
            if (ssid.equals(result.SSID + "")) {
                registerWifi(result, ssid, password);
                break;
            }
        }
    }

    /**
     * Wraps the name and password in double quotes, which WifiConfiguration reads as ASCII text
     * rather than hex.
     */
    private void registerWifi(ScanResult result, String ssid, String password) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = String.format("\"%s\"", ssid);
        wifiConfig.preSharedKey = String.format("\"%s\"", password);
        String networkCapabilities = result.capabilities;

        // Capability strings look like [WPA2-PSK-CCMP][ESS]; any string containing WPA2 also
        // contains WPA, so every WPA variant takes this branch.
        if (networkCapabilities.contains("WPA") || networkCapabilities.contains("WPA2") || networkCapabilities.contains("WPA/WPA2 PSK")) {
            //WPA SECURITY / WPA2
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN); // For WPA2
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        } else if (networkCapabilities.contains("WEP")) {
            //WEP SECURITY
            wifiConfig.wepKeys[0] = "\"" + password + "\"";
            wifiConfig.wepTxKeyIndex = 0;
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        } else {
            //OPEN SECURITY
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        // The network id returned by addNetwork is not used; connectTo finds the entry again by
        // name in the saved list.
        wifiManager.addNetwork(wifiConfig);
        wifiManager.saveConfiguration();
        connectTo(password, ssid);
    }

    /**
     * Matches the name either quoted or bare and enables the first match with disableOthers set to
     * true, so the system connects to it instead of other saved networks. Returns false for a null
     * or empty list, or when nothing matches.
     */
    public Boolean connectTo(String pass, String ssid) {
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        if (networks != null && networks.size() > 0) {
            for (WifiConfiguration i : networks) {

                String networkSSID = "\"" + ssid + "\"";

                if (i.SSID.equals(networkSSID) || i.SSID.equals(ssid)) {
                    wifi.enableNetwork(i.networkId, true);
                    return true;
                }

            }
        }
        return false;
    }

    @Override
    public String getName() {
        return "WifiModule";
    }
}
