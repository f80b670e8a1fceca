package com.dorvofen.core.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.dorvofen.core.Config;
import com.dorvofen.core.PwLog;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Contains information about the current Device.
 */
public class Device {

    private static final String TAG = Device.class.getSimpleName();
    private static final String UNKNOWN = "unknown";
    private static final String PREF_DEVICE_ID = "lm_device_id";
    private static final String PREF_DEVICE_ID_TYPE = "lm_device_id_type";

    public static final String TYPE_ANDROID_AD_ID = "AndroidAdId";
    public static final String TYPE_ANDROID_ID = "AndroidId";
    public static final String WIFI = "wifi";
    public static final String MOBILE = "mobile";

    // The location provider
    private final LocationProvider locationProvider;

    // Fields
    private volatile String deviceId = UNKNOWN;
    private volatile String deviceIdType = UNKNOWN;
    private volatile String appId = UNKNOWN;
    private volatile String deviceCarrier = UNKNOWN;
    /**
     * Timezone and locale language are read once, when the object is built, and never refreshed.
     */
    private String deviceTimezone = TimeZone.getDefault().getID();
    private volatile String deviceMacAddress = UNKNOWN;
    private volatile String deviceBSSID = UNKNOWN;
    private volatile String deviceSSID = UNKNOWN;
    private String osVersion = Build.VERSION.RELEASE;
    private String osName = "Android";
    private String deviceMake = Build.MANUFACTURER;
    private String deviceModel = Build.MODEL;
    private volatile String deviceConnectionType = UNKNOWN;
    private volatile String deviceIpAddress = UNKNOWN;
    private String deviceLocaleLanguage = Locale.getDefault().getLanguage();
    private volatile String sdkVersion = UNKNOWN;
    private volatile String userAgent = UNKNOWN;

    /**
     * Returns at once. The id and network fields are filled by a background task, so getters
     * called before it finishes return "unknown", or the build, timezone and locale values set at
     * construction.
     */
    public Device(Context context, SharedPreferences prefs, LocationProvider locationProvider) {


        this.locationProvider = locationProvider;

        // Create Async task that resolves the device id and the remaining
        // device properties in the background
        AsyncTask<Void, Void, Void> tmp = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // Try using an existing device id and device id type
                if (prefs.contains(PREF_DEVICE_ID) && prefs.contains(PREF_DEVICE_ID_TYPE)) {
                    deviceId = prefs.getString(PREF_DEVICE_ID, UNKNOWN);
                    deviceIdType = prefs.getString(PREF_DEVICE_ID_TYPE, UNKNOWN);
                }

                // Resolve and store a device id if none has been set yet:
                // the advertising id if available and not limited, else the Android id
                if (deviceId.equals(UNKNOWN) || deviceIdType.equals(UNKNOWN)) {

                    AdvertisingIdClient.Info adInfo = null;

                    try {
                        // Any IO failure, or missing or repairable Play services, is logged and
                        // leaves adInfo null, so the Android id is used.
                        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    } catch (IOException e) {
                        PwLog.w(TAG, "Failed to get advertising id", e);
                    } catch (GooglePlayServicesNotAvailableException e) {
                        PwLog.w(TAG, "Failed to get advertising id, Play services not available.", e);
                    } catch (GooglePlayServicesRepairableException e) {
                        PwLog.w(TAG, "Failed to get advertising id, Google play services repairable", e);
                    }

                    // The advertising id is used only when it was fetched and ad tracking is not
                    // limited. Otherwise the Android id is used.
                    if (adInfo != null && !adInfo.isLimitAdTrackingEnabled()) {
                        deviceId = adInfo.getId();
                        deviceIdType = TYPE_ANDROID_AD_ID;
                    } else {
                        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        deviceIdType = TYPE_ANDROID_ID;
                    }

                    // The id and its type are stored together, so later instances reuse them
                    // instead of resolving again.
                    prefs.edit().putString(PREF_DEVICE_ID_TYPE, deviceIdType).putString(PREF_DEVICE_ID, deviceId).apply();
                }

                // Get Application id
                appId = context.getPackageName();

                // Get our mac address, SSID and network details
                deviceMacAddress = getDeviceMacAddress(context);
                deviceBSSID = getDeviceBSSID(context);
                deviceSSID = getDeviceSSID(context);
                deviceCarrier = getDeviceCarrier(context);
                deviceConnectionType = getDeviceConnectionType(context);
                deviceIpAddress = getDeviceIpAddress(context);

                // Get SDK version and user agent
                sdkVersion = getSdkVersion(context);
                userAgent = getUserAgent();

                return null;
            }
        };
        // All field writes in doInBackground happen on the AsyncTask background thread, not the
        // thread that built this object.
        tmp.execute();
    }

    /**
     * Returns the unique Device Identifier.
     *
     * @return a unique Device Identifier
     */
    public String deviceId() {
        return this.deviceId;
    }

    /**
     * Returns the device id type.
     *
     * @return the device id type
     */
    public String deviceIdType() {
        return this.deviceIdType;
    }

    /**
     * Returns the app Id.
     *
     * @return the app id
     */
    public String appId() {
        return this.appId;
    }


    /**
     * Returns the network operator name for the phone.
     *
     * @return the name, if present, else, ""
     */
    public String deviceCarrier() {
        return deviceCarrier;
    }

    /**
     * @return the timezone name.
     */
    public String deviceTimezone() {
        return deviceTimezone;
    }

    /**
     * Gets the MAC address of the device (from the WiFi manager)
     *
     * @return the mac address, if present, else, ""
     */
    public String deviceMacAddress() {
        return this.deviceMacAddress;
    }

    /**
     * Gets the BSSID of the device (from the WiFi manager).
     *
     * @return the bssid, if present, else, ""
     */
    public String deviceBSSID() {
        return this.deviceBSSID;
    }

    /**
     * Gets the SSID of the device (from the WiFi manager).
     *
     * @return the ssid, if present, else, ""
     */
    public String deviceSSID() {
        return this.deviceSSID;
    }


    /**
     * Returns the os version.
     *
     * @return the os version
     */
    public String osVersion() {
        return osVersion;
    }

    /**
     * Returns the os name.
     *
     * @return the os name
     */
    public String osName() {
        return osName;
    }

    /**
     * Returns the device make.
     *
     * @return the device make
     */
    public String deviceMake() {
        return deviceMake;
    }

    /**
     * Returns the device model.
     *
     * @return the device model
     */
    public String deviceModel() {
        return deviceModel;
    }

    /**
     * Returns the device connection type.
     *
     * @return the device connection type
     */
    public String deviceConnectionType() {
        return deviceConnectionType;
    }


    /**
     * Returns the device IP Address.
     *
     * @return the device IP Address
     */
    public String deviceIpAddress() {
        return deviceIpAddress;
    }

    public String deviceLocaleLanguage() {
        return deviceLocaleLanguage;
    }

    public String sdkVersion() {
        return sdkVersion;
    }

    public String userAgent() {
        return userAgent;
    }

    /**
     * Gets the last known location.
     * <p/>
     * Location may be null if no known location is available.
     * Location returned may also be stale and not current.
     *
     * @return a Location object describing the lat/lng coordinate where the user has most recently been, or null if none is available
     */
    public Location lastLocation() {

        // With no provider this always returns null.
        if (this.locationProvider != null) {
            return this.locationProvider.getLastKnownLocation();
        }

        return null;
    }

    /**
     * Returns the mac address as a string value.  A return value of "" (empty
     * string) means that the mac address could not be found.
     *
     * @param context The app context.
     * @return The mac address or ""
     */
    private String getDeviceMacAddress(Context context) {
        String mac = "";
        try {

            WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr != null) {

                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                if (wifiInfo != null) {
                    mac = wifiInfo.getMacAddress();
                }

            }
        } catch (SecurityException e) {
            // Without permission the value stays "", not "unknown".
            PwLog.e(TAG, "Failed to get device mac address due to lack of permissions", null);
        }
        return mac;
    }

    /**
     * Gets the network provider name for the phone as provided by the radio.
     *
     * @param context context
     * @return the network provided name, if present, else, ""
     */
    private String getDeviceCarrier(Context context) {

        String carrier = "";
        final TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            carrier = telMgr.getNetworkOperatorName();
        }
        return carrier;
    }

    private String getDeviceBSSID(Context context) {
        String bssid = "";

        try {

            WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr != null) {

                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                if (wifiInfo != null) {
                    bssid = wifiInfo.getBSSID();
                }

            }

        } catch (SecurityException e) {
            PwLog.e(TAG, "Failed to get device BSSID due to lack of permissions", null);
        }

        return bssid;
    }

    private String getDeviceSSID(Context context) {
        String ssid = "";

        try {

            WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr != null) {

                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                if (wifiInfo != null) {
                    ssid = wifiInfo.getSSID();
                }

            }

        } catch (SecurityException e) {
            PwLog.e(TAG, "Failed to get device SSID due to lack of permissions", null);
        }

        return ssid;
    }

    private String getDeviceConnectionType(Context context) {
        String connectionType = "";

        try {

            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {

                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null) {

                    // Only Wi-Fi and mobile get a name. Any other active network type, or no
                    // active network, gives "".
                    if (info.getType() == ConnectivityManager.TYPE_WIFI)
                        connectionType = WIFI;
                    else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
                        connectionType = MOBILE;

                }

            }

        } catch (SecurityException e) {
            PwLog.e(TAG, "Failed to get device SSID due to lack of permissions", null);
        }

        return connectionType;
    }

    private String getDeviceIpAddress(Context context) {
        String ipaddr = "";

        try {

            WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr != null) {

                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                if (wifiInfo != null) {
                    final int numberFormat = wifiInfo.getIpAddress();
                    ipaddr = String.format(Locale.US,
                            "%d.%d.%d.%d",
                            (numberFormat & 0xff),
                            (numberFormat >> 8 & 0xff),
                            (numberFormat >> 16 & 0xff),
                            (numberFormat >> 24 & 0xff));
                }

            }


        } catch (SecurityException e) {
            PwLog.e(TAG, "Failed to get device IP Address due to lack of permissions", null);
        }

        return ipaddr;
    }

    public String getSdkVersion(Context context) {
        return Config.SDK_VERSION;
    }

    private String getUserAgent() {
        // Returns null if the "http.agent" property is not set.
        return System.getProperty("http.agent");
    }

}
