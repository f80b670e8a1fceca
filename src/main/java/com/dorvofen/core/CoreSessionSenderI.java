package com.dorvofen.core;

import android.content.Context;

import com.dorvofen.core.cme.Callback;

import org.json.JSONObject;

/**
 * A Core Session Sender sends the relevant Core Session data off to the appropriate platform.
 *
 */
interface CoreSessionSenderI {
    /**
     * Sends a session start call to the platform.
     * @param context Your application context.
     */
    void sendSessionStart(final Context context);

    /**
     * Sends a session pause call to the platform.
     * @param context Your application context.
     */
    void sendSessionPause(final Context context);

    /**
     * Sends a session resume call to the platform.
     * @param context Your application context.
     */
    void sendSessionResume(final Context context);

    /**
     * Sends information about installed SDK modules and their versions to the platform.
     * @param context Your application context.
     */
    void sendInstalledModules(final Context context);

    /**
     * Sends information about an SDK and its version to the platform.
     * @param context Your application context.
     * @param sdk The SDK.
     * @param version The SDK version.
     * @param callback Receives the result.
     */
    void sendSdkVersion(final Context context, final String sdk, final String version,
                        final Callback<Boolean> callback);

    /**
     * Sends additional uniquely formatted data about the session to the platform.
     * @param context Your application context.
     * @param keyValueParams Additional parameters, in JSON, you want to send to the platform.
     */
    void sendSessionExtra(final Context context, final JSONObject keyValueParams);
}
