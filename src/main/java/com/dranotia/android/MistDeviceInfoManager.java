/*
 * Keeps the client MAC in a static cache backed by the 'mist' shared preferences file, and starts
 * the background fetch that fills it. Saving writes preferences, then the cache; reading falls
 * back to preferences while the cache is empty.
 */
package com.dranotia.android;

import android.content.Context;
import android.content.SharedPreferences;

public class MistDeviceInfoManager {
    private static final String TAG = "MistDeviceInfoManager";
    public static final String MIST_AP_DEVICE_INFO_DOMAIN = "apinfo.vendor.example";
    private static final String MIST_CLIENT_MAC_STORAGE_KEY = "client_mac";
    private static String clientMAC = "";

    public static void getDeviceInfoFromAP(Context c) {
        // Fetch the client-specific MAC address from the AP, and store it locally
        // (i.e. on the client)
        new MistDeviceInfoAsyncTask(c).execute("http://" + MIST_AP_DEVICE_INFO_DOMAIN);
    }

    public static String getClientMAC(Context c) {
        SharedPreferences mSettings = c.getSharedPreferences("mist", Context.MODE_PRIVATE);

        // An empty cache counts as unread, so until a MAC is stored this reads preferences on
        // every call.
        if (clientMAC.equals("")) {
            // If value has not been read yet, read from preferences
            clientMAC = mSettings.getString(MIST_CLIENT_MAC_STORAGE_KEY, "");
        }

        return clientMAC;
    }

    public static void saveClientMAC(Context c, String clientMAC) {
        saveDeviceInfoByKey(c, MIST_CLIENT_MAC_STORAGE_KEY, clientMAC);
        // Null is cached as an empty string, so later getClientMAC calls consult preferences
        // again.
        MistDeviceInfoManager.clientMAC = clientMAC == null ? "" : clientMAC;
    }

    public static void saveDeviceInfoByKey(Context c, String key, String value) {
        SharedPreferences mSettings = c.getSharedPreferences("mist", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = mSettings.edit();
        prefEditor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk asynchronously,
        // reporting no failure.
        prefEditor.apply();
    }
}
