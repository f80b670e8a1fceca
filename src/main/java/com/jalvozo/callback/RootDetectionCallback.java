package com.jalvozo.callback;

/**
 * Interface to receive the root detection result.
 */
public interface RootDetectionCallback {

    /**
     * Called when the result for the detection is available.
     *
     * @param rootDetectionResult the detection result
     * @param rootDetectionSource the source of the detection
     */
    void onRootDetectionResultReceived(int rootDetectionResult,
                                       int rootDetectionSource);
}
