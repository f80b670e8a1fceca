/*
 * Wraps the single private SharedPreferences file named by PREFERENCE_NAME_MAIN, opened once in
 * the constructor together with one editor shared by every save method. Each save puts one value
 * and commits at once. Each getter returns a fixed default when the key is absent. clearPreference
 * opens whichever file it is named on its own, separately from the cached instance.
 */
package com.dranotia.android.deadReckoning.path;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class PreferenceHelper {
    private Context mContext;
    private SharedPreferences _sharedPrefs;
    /**
     * Reused for every save; since each save commits right away, no change is left pending between
     * calls.
     */
    private SharedPreferences.Editor _prefsEditor;


    public PreferenceHelper(Context context) {
        this.mContext = context;
        this._sharedPrefs = mContext.getSharedPreferences(PreferenceConstants.PREFERENCE_NAME_MAIN, Context.MODE_PRIVATE);
        this._prefsEditor = _sharedPrefs.edit();
    }


    public String getStringValue(String key) {
        return _sharedPrefs.getString(key, "");
    }

    public String getStringValue(String key, String defaultValue) {
        return _sharedPrefs.getString(key, defaultValue);
    }

    public void saveStringValue(String key, String value) {
        _prefsEditor.putString(key, value);
        // commit writes synchronously on the calling thread and returns whether it succeeded; the
        // result is not checked here.
        _prefsEditor.commit();
    }

    /**
     * An absent key gives 0, so a stored 0 and a missing value look the same to callers.
     */
    public int getIntValue(String key) {
        return _sharedPrefs.getInt(key, 0);
    }

    public void saveIntValue(String key, int value) {
        _prefsEditor.putInt(key, value);
        _prefsEditor.commit();
    }

    /**
     * An absent key gives false; use the two-argument overload when the default must be true.
     */
    public boolean getBooleanValue(String key) {
        return _sharedPrefs.getBoolean(key, false);
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        return _sharedPrefs.getBoolean(key, defaultValue);
    }


    public void saveBooleanValue(String key, boolean value) {
        _prefsEditor.putBoolean(key, value);
        _prefsEditor.commit();
    }

    public Set<String> getStringSetValue(String key) {
        // An absent key gives a new empty HashSet rather than null.
        return _sharedPrefs.getStringSet(key, new HashSet<String>());
    }

    public void saveStringSetValue(String key, Set<String> value) {
        _prefsEditor.putStringSet(key, value);
        _prefsEditor.commit();
    }

    public float getFloatValue(String key) {
        return _sharedPrefs.getFloat(key, 0f);
    }

    public void saveFloatValue(String key, float value) {
        _prefsEditor.putFloat(key, value);
        _prefsEditor.commit();
    }


    public void clearPreference(String preference) {
        // Mode 0 is the value of MODE_PRIVATE.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(preference, 0);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
    }
}
