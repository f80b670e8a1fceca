package com.dranotia.android.logging;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

/**
 * The SDK's log: every line goes to android.util.Log, and while remote logging is on it is also
 * kept as an event in a MistFileEventStore under the app's files directory, in the session named
 * by the remote log path.
 */
public class MistLog {

    private static volatile MistEventStore eventStore;
    private static volatile String sessionName;

    public static void enableRemoteLogging(Context context, String remoteLogPath) {
        try {
            MistEventStore store = new MistFileEventStore(context.getFilesDir());
            sessionName = remoteLogPath;
            eventStore = store;
        } catch (IOException e) {
            Log.e("MistLog", "Remote logging not enabled: " + e.getMessage());
        }
    }

    public static void disableRemoteLogging() {
        eventStore = null;
    }

    public static void v(String tag, String message) {
        log(Log.VERBOSE, "V", tag, message);
    }

    public static void d(String tag, String message) {
        log(Log.DEBUG, "D", tag, message);
    }

    public static void i(String tag, String message) {
        log(Log.INFO, "I", tag, message);
    }

    public static void w(String tag, String message) {
        log(Log.WARN, "W", tag, message);
    }

    public static void e(String tag, String message) {
        log(Log.ERROR, "E", tag, message);
    }

    public static void a(String tag, String message) {
        log(Log.ASSERT, "A", tag, message);
    }

    private static void log(int priority, String level, String tag, String message) {
        Log.println(priority, tag, String.valueOf(message));
        MistEventStore store = eventStore;
        if (store != null) {
            try {
                store.store(sessionName, level + "/" + tag + ": " + message);
            } catch (IOException e) {
                Log.e("MistLog", "Could not store log event: " + e.getMessage());
            }
        }
    }
}
