package com.dorvofen.location.provider_managed;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Debug output of the managed provider: the engine settings with the active providers, data
 * bundles (motion, pressure) and error messages tagged with their source.
 */
public interface PwAzulDebugListener {

    void onSettingsInitialized(String settings, ArrayList<String> activeProviders);

    void onDataReceived(Bundle data);

    void onErrorMessageReceived(String source, String message);
}
