/*
 * Static logging front that forwards each level to one shared PwLogger and passes null when no
 * throwable is given. p logs at debug level, and only in debug builds.
 */
package com.dorvofen.core;

/**
 * Static logging front used throughout the SDK. Messages go to the {@link PwLogger}
 * (android.util.Log).
 */
public final class PwLog {

    /**
     * Created once when the class loads and shared by every caller on all threads.
     */
    private static final Logger sLogger = new PwLogger();

    private PwLog() {
    }

    public static void v(String tag, String msg) {
        sLogger.v(tag, msg, null);
    }

    public static void d(String tag, String msg) {
        sLogger.d(tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable t) {
        sLogger.d(tag, msg, t);
    }

    public static void i(String tag, String msg) {
        sLogger.i(tag, msg, null);
    }

    public static void w(String tag, String msg) {
        sLogger.w(tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable t) {
        sLogger.w(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        sLogger.e(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        sLogger.e(tag, msg, t);
    }

    /**
     * Private (sensitive) data: logged only in debug builds.
     */
    public static void p(String tag, String msg) {
        // In release builds this check is false and nothing is logged, at debug or any other
        // level.
        if (BuildConfig.DEBUG) {
            sLogger.d(tag, msg, null);
        }
    }
}
