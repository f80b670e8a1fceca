/*
 * Receives debug broadcasts and forwards their parcelable payloads to a single DebugInfoListener,
 * choosing the method by the intent action. Location debug info arrives either as one dot or as a
 * list tagged with a provider name; compass info arrives either processed or raw. Intents that
 * arrive with no listener set, no action or an unrecognised action are dropped. isRegistered is
 * only a flag that the owner sets through setRegistered.
 */
package com.dorvofen.mapping.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvofen.core.PwLog;
import com.dorvofen.location_core.CompassDebugInfo;
import com.dorvofen.location_core.LocationDebugInfo;

import java.util.ArrayList;
import java.util.List;

public class LocationDebugInfoReceiver extends BroadcastReceiver {
    private static final String TAG = LocationDebugInfoReceiver.class.getSimpleName();
    private DebugInfoListener listener;
    /**
     * Changed only through setRegistered; onReceive never reads it.
     */
    private boolean isRegistered = false;

    public interface DebugInfoListener {
        void onDebugInfoReceived(LocationDebugInfo debugInfo);

        void onDebugInfoListReceived(List<LocationDebugInfo> debugInfo, String provider);

        void onCompassInfoReceived(CompassDebugInfo compassDebugInfo);

        void onRawCompassInfoReceived(CompassDebugInfo compassDebugInfo);

    }

    /**
     * A new listener takes effect on the next broadcast; null makes onReceive drop everything.
     */
    public void setListener(DebugInfoListener listener) {
        this.listener = listener;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public void setRegistered(boolean registered) {
        isRegistered = registered;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PwLog.v(TAG, "Debug information received");
        if (listener != null && intent != null && intent.getAction() != null &&
                intent.getAction().equals("pw_debug_location_info_received")) {
            // A single dot takes precedence: when both extras are present, only debug_info is
            // delivered.
            if (intent.hasExtra("debug_info")) {
                LocationDebugInfo debugInfo = intent.getParcelableExtra("debug_info");
                PwLog.v(TAG, "Got debug dot for provider " + debugInfo.getProvider());
                listener.onDebugInfoReceived(debugInfo);
            } else if (intent.hasExtra("debug_info_list") &&
                    intent.hasExtra("debug_info_list_provider")) {
                // The list is forwarded only when both the list and its provider name are present.
                ArrayList<LocationDebugInfo> debugInfoList = intent.getParcelableArrayListExtra(
                        "debug_info_list");
                String provider = intent.getStringExtra("debug_info_list_provider");
                PwLog.v(TAG, "Got debug list for provider " + provider);
                listener.onDebugInfoListReceived(debugInfoList, provider);
            }
        } else if (listener != null && intent != null && intent.getAction() != null &&
            intent.getAction().equals("pw_compass_debug_info_received")) {
            // Processed and raw compass broadcasts use the same extra key and differ only by
            // action.
            if (intent.hasExtra("compass_debug_info")) {
                CompassDebugInfo compassDebugInfo = intent.getParcelableExtra("compass_debug_info");
                listener.onCompassInfoReceived(compassDebugInfo);
            }
        
        } else if (listener != null && intent != null && intent.getAction() != null &&
                intent.getAction().equals("pw_raw_compass_debug_info_received")) {
            if (intent.hasExtra("compass_debug_info")) {
                CompassDebugInfo compassDebugInfo = intent.getParcelableExtra("compass_debug_info");
                listener.onRawCompassInfoReceived(compassDebugInfo);
            }
        }
    }
}
