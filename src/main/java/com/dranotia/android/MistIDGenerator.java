package com.dranotia.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's SDK id: a random UUID made on first use and kept in the app's preferences.
 */
public class MistIDGenerator {

    private static final String PREFERENCES = "MistIDGenerator";
    private static final String KEY_UUID = "MistUUID";
    private static String mistUUID;

    public static synchronized String getMistUUID(Context context) {
        if (mistUUID == null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            mistUUID = preferences.getString(KEY_UUID, null);
            if (mistUUID == null) {
                mistUUID = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_UUID, mistUUID).apply();
            }
        }
        return mistUUID;
    }
}
