package com.dranotia.android.logging;

/**
 * This class is just to hide the internal details from the client, and expose only what client needs.
 *
 * This class looks ugly compared to {@link MistLoggingLevel} but it helps the client to know only what it should know. And helps the developer
 * to take care of what the client knows.
 *
 * @hide
 */
public class MistLogParameters {
    /**
     * Returns the current logging level to the client.
     */
    public static int getLoggingLevel() {
        return MistLoggingLevel.getLoggingLevel();
    }

    /**
     * These write the package-private statics of MistLoggingLevel so that clients never touch that
     * class directly.
     */
    public static void setUUID(String uuid) {
        MistLoggingLevel.uuid = uuid;
    }

    public static void setLogListener(MistLoggingLevelListener listener) {
        MistLoggingLevel.mistLoggingLevelListener = listener;
    }
}
