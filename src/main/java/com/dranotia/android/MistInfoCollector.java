/*
 * Reports device, OS, app, network and battery details from Android system APIs as strings or
 * numbers. getModelInfo caches model and manufacturer in static fields on first use, and the OS
 * release is read once at class load. The other methods query the Context or Application on each
 * call and fall back to 'Unknown', 'No connection' or -1 when a lookup or service gives nothing.
 */
package com.dranotia.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.text.TextUtils;

class MistInfoCollector
{
    private static String model = "";
    private static String manufacturer = "";
    private static final String ANDROID_OS = android.os.Build.VERSION.RELEASE;

    /**
     * Builds 'manufacturer-model' with every space removed; manufacturer 'Acme' and model 'Tab 7'
     * give 'Acme-Tab7'.
     */
    static String getModelInfo()
    {
        if(model.length() == 0)
            model = android.os.Build.MODEL;

        if(manufacturer.length() == 0)
            manufacturer = android.os.Build.MANUFACTURER;
        return (manufacturer.concat("-" + model).replace(" ",""));
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // When the model already begins with the manufacturer, only the model is used, so 'Acme'
        // and 'Acme Tab' give 'Acme Tab', not 'Acme Acme Tab'.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            // The first letter at the start or after whitespace is upper-cased; non-letters keep
            // the flag set, so 'acme 3tab' becomes 'Acme 3Tab'.
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    static String  getVersion() { return ANDROID_OS; }

    /*
    Get app name from package manager
     */
    public static String getAppName(final Context ctx) {
        final PackageManager pm = ctx.getPackageManager();
        ApplicationInfo ai = null;
        if (pm != null) {
            try {
                // Any lookup failure is swallowed and leaves ai null, which yields 'Unknown'.
                ai = pm.getApplicationInfo(ctx.getApplicationInfo().packageName, 0);
            } catch (Exception ignored) {

            }
        }
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "Unknown");
    }

    /*
    Get app version using package manager
     */
    public static String getAppVersion(final Context ctx) {
        final PackageManager pm = ctx.getPackageManager();
        PackageInfo pi = null;
        if (pm != null) {
            try {
                // Same fallback: a failed package lookup returns 'Unknown'.
                pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            } catch (Exception ignored) {
            }
        }
        return pi != null ? pi.versionName : "Unknown";
    }

    static String getOSInfo() { return "Android"; }

    static String getConnectionType(Application application)
    {
        final ConnectivityManager conn = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if(conn != null ){
            networkInfo = conn.getActiveNetworkInfo();
        }

        if ((networkInfo != null) && networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE))
            return "Cellular";

        else if ((networkInfo != null) && networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI))
            return "WiFi";

        else if ((networkInfo != null) && networkInfo.isConnected()) {
            // A connection of another type, such as Ethernet, gives an empty string rather than
            // 'No connection'.
            return "";
        }

        else {
            return "No connection";
        }

    }
    static int getBatteryLevel(Application application)
    {
        BatteryManager batteryManager = (BatteryManager) application.getSystemService(Context.BATTERY_SERVICE);
        if(batteryManager != null) {
            // BATTERY_PROPERTY_CAPACITY is the remaining charge as a whole percentage; -1 below
            // means the battery service is unavailable.
            return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }
        else
            return -1;
    }
}
