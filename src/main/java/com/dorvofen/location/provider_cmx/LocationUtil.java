package com.dorvofen.location.provider_cmx;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Reads and writes one SharedPreferences file, named by PREF_COM_DORVOFEN_MAAS_MAC_HASH, which
 * holds both the venue GUID and the hashed MAC address.
 */
public class LocationUtil {

    private static final String SP_COM_DORVOFEN_MAAS_VENUE_GUID = "com.dorvofen.maas.venue.guid";
    public static final String SP_COM_DORVOFEN_MAAS_MAC_HASH = "com.dorvofen.maas.mac.hash.key";
    public static final String PREF_COM_DORVOFEN_MAAS_MAC_HASH = "com.dorvofen.maas.mac.hash.pref";

    /**
     * Returns null when no venue GUID has been stored under this key.
     */
    public String getVenueGuid(Context context) {
        SharedPreferences sp = getSharedPreferences(context);

        return sp.getString(SP_COM_DORVOFEN_MAAS_VENUE_GUID, null);
    }

    /**
     * Utility method to get hashed mac address from shared preferences
     *
     * @param context Context
     * @return String (hashed mac address)
     */
    public String getHashedMacAddressFromSharedPreferences(Context context) {
        SharedPreferences sp = getSharedPreferences(context);

        return sp.getString(SP_COM_DORVOFEN_MAAS_MAC_HASH, null);
    }

    /**
     * utility method to store mac address in share preference
     *
     * @param context     Context
     * @param macAddress String
     */
    public void storeMacAddressInSharePreferences(Context context, String macAddress) {
        // Whatever is passed is stored under the hash key as given, and
        // getHashedMacAddressFromSharedPreferences returns it unchanged. apply() writes to disk
        // asynchronously, but a read right after sees the new value.
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SP_COM_DORVOFEN_MAAS_MAC_HASH, macAddress);
        editor.apply();
    }

    /**
     * Utility method to check if hashed mac address is available in shared preference
     *
     * @param context Context
     * @return boolean
     */
    public boolean isHashedMacAddressAvailable(Context context) {
        // A value stored as an empty string counts as not available, the same as no value at all.
        return !TextUtils.isEmpty(getHashedMacAddressFromSharedPreferences(context));
    }

    /**
     * Removes a hashed mac address from shared preferences
     *
     * @param context Context
     */
    public void removeHashedMacAddressFromSharedPreferences(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(SP_COM_DORVOFEN_MAAS_MAC_HASH);
        editor.apply();
    }

    private SharedPreferences getSharedPreferences(Context context) {
        // The value 4 is Context.MODE_MULTIPROCESS.
        final int MODE_MULTIPROCESS = 4;
        // The application context is used so the preferences never hold on to an Activity passed
        // in as context.
        return context.getApplicationContext().getSharedPreferences(PREF_COM_DORVOFEN_MAAS_MAC_HASH, MODE_MULTIPROCESS);
    }

    public boolean processMacAddressForLocationBasedServices(Context context, String venueGuid) {
        return false;
    }
}
