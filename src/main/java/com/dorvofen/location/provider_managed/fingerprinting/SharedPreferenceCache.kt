/*
 * Backs the Cache contract with a private SharedPreferences file. read returns an empty string for
 * a missing key, so an absent entry looks the same as a stored empty value.
 */
package com.dorvofen.location.provider_managed.fingerprinting

import android.content.Context
import android.content.SharedPreferences

internal open class SharedPreferenceCache(context: Context): Cache {
    private val prefs: SharedPreferences = context.getSharedPreferences(CACHE_FILE, Context.MODE_PRIVATE)

    override fun write(key: String, value: String) {
        val editor = prefs.edit()
        editor.putString(key, value)
        // commit writes to disk synchronously before write returns.
        editor.commit()
    }

    override fun read(key: String): String {
        return prefs.getString(key, "")!!
    }

    companion object {
        private var CACHE_FILE = "offlineCache"
    }
}
