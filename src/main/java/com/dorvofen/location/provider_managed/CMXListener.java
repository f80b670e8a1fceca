/*
 * Receives CMX location and error callbacks: positions go to the Azul wrapper through the
 * algorithm manager's UI handler, and error messages go to the optional debug listener.
 */
package com.dorvofen.location.provider_managed;

import com.dorvofen.azul.wrapper.AzulWrapper;

public class CMXListener implements CMXManager.CMXManagerListener {
    private static final String TAG = "CMXListener";

    private final AlgorithmManager algorithmManager;
    private final AzulWrapper azulWrapper;

    public CMXListener(AlgorithmManager algorithmManager, AzulWrapper azulWrapper) {
        this.algorithmManager = algorithmManager;
        this.azulWrapper = azulWrapper;
    }

    @Override
    public void onCMXLocationUpdate(final double lat,
                                    final double lon,
                                    final long floorId) {
        // Posting runs the wrapper call on the handler's thread instead of the caller's; the
        // parameters are final so the Runnable can capture them.
        algorithmManager.runOnUiThreadHandler.post(
            new Runnable() {
                @Override
                public void run() {
                    azulWrapper.setCMXBluedotPosition(lat, lon, floorId);
                }
            }
        );
    }

    @Override
    public void onCMXError(String message) {
        PwAzulDebugListener listener = algorithmManager.getDebugListener();
        // With no debug listener set, the error message is dropped.
        if (listener != null) {
            listener.onErrorMessageReceived("CMX", message);
        }
    }
}
