/*
 * Handles VBLE manager callbacks. Errors are logged and passed to the algorithm manager's debug
 * listener when one is set. Location updates have their VBLE floor id mapped to a numeric floor id
 * through the VBLE config in the Azul settings. They are then posted to the UI-thread handler to
 * feed the wrapper. An update is dropped silently when there are no settings, no VBLE config or no
 * mapping for its floor.
 */
package com.dorvofen.location.provider_managed;

import com.dorvofen.azul.wrapper.AzulWrapper;
import com.dorvofen.azul.wrapper.Settings;
import com.dorvofen.core.PwLog;
import com.dorvofen.location.provider_managed.wrapper.IndoorLocation;

import java.util.Map;

public class VbleListener implements VbleManager.VbleManagerListener {
    private static final String TAG = VbleListener.class.getSimpleName();
    private static final String ARG_LATENCY = "LATENCY";
    private static final String ARG_THRESHOLD = "THRESHOLD";

    private final AlgorithmManager algorithmManager;
    private final AzulWrapper azulWrapper;

    VbleListener(AlgorithmManager algorithmManager, AzulWrapper azulWrapper) {
        this.algorithmManager = algorithmManager;
        this.azulWrapper = azulWrapper;
    }

    @Override
    public void onVbleError(String errorMessage) {
        PwLog.e(TAG, errorMessage);

        // With no debug listener set, the error is only logged.
        PwAzulDebugListener debugListener = algorithmManager.getDebugListener();
        if(debugListener != null)
            debugListener.onErrorMessageReceived("Vble", errorMessage);
    }

    /**
     * @param x        vble x
     * @param y        vble y
     * @param relX     vble x as a ratio
     * @param relY     vble y as a ratio
     * @param floorId  vble floor name string
     */
    @Override
    public void onVbleLocationUpdated(final double x, final double y,
                                      final double relX, final double relY,
                                      final String floorId,
                                      final IndoorLocation xyMarker1,
                                      final IndoorLocation xyMarker2,
                                      final IndoorLocation xyMarker3) {
        PwLog.d("Mist Listener", "onVbleLocationUpdated");

        // Settings are read on each update, so a changed config applies to the next update.
        Settings azulSettings = azulWrapper.getAzulSettings();

        if (azulSettings != null && azulSettings.CONFIG_VBLE != null) {
            Map<String, Long> map = azulSettings.CONFIG_VBLE.floorIDMapping;

            // Checking the key before get avoids unboxing a missing Long; a floor id absent from
            // the map ends the update here.
            if (map.containsKey(floorId)) {
                final long azulFloorId = map.get(floorId);

                // The wrapper call is posted to the handler so it runs on that handler's thread
                // rather than the callback thread; the arguments are final so that the Runnable
                // can capture them.
                algorithmManager.runOnUiThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        PwLog.d("Mist Listener", "Feeding Mist to algorithm");
                        azulWrapper.setMistBluedotPosition(x, y, relX, relY, azulFloorId, xyMarker1, xyMarker2, xyMarker3);
                    }
                });

            }

        }

    }
}
