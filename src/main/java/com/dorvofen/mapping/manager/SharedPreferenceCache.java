/*
 * Implements Cache on top of a private SharedPreferences file named offlineCache. Each value is
 * stored as a string under its key, and a write replaces any earlier value for that key.
 */
package com.dorvofen.mapping.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceCache implements Cache {

    private static final String CACHE_FILE = "offlineCache";

    private final SharedPreferences prefs;

    public SharedPreferenceCache(final Context context) {
        prefs = context.getSharedPreferences(CACHE_FILE, Context.MODE_PRIVATE);
    }

    @Override
    public void write(final String key,
                      final String data) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, data);
        editor.commit();
    }

    @Override
    public String read(final String key) {
        // A missing key reads as an empty string, never as null.
        return prefs.getString(key, "");
    }
}
