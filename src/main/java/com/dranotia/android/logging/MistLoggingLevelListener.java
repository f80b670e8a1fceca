package com.dranotia.android.logging;

/**
 *  Listener which listens to {@link MistLoggingLevel}
 */
public interface MistLoggingLevelListener {
    /**
     * This methods communicates when the log level changes
     * @param sdkLevel the logging level
     * @param mistLevel whether the logging level is defined by Mist
     */
    void onLoggingLevelChanged(int sdkLevel, boolean mistLevel);
}
