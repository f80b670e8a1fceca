package com.dranotia.android.logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;

/**
 * Holds the Mist logging level
 * to be used by the client
 */
class MistLoggingLevel {

    /**
     * The default of 1 matches the "error" level in getLevel.
     */
    static protected int logLevel = 1;
    static protected String uuid = "";
    static protected MistLoggingLevelListener mistLoggingLevelListener = null;

    private static final String tag = "MistLoggingLevel";
    private static URL url;

    /**
     * This method allows the clients to access the
     * current logging level
     */
    public static int getLoggingLevel() {
        return logLevel;
    }

    /**
     * Reads the stream as UTF-8 in 1024-char chunks. The stream is closed even if reading fails,
     * and a null stream yields an empty string.
     */
    private static String convertStreamToString(final InputStream is) throws IOException {

        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"), 1024);
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }


    // maps a level option name to its numeric logging level, 0 if unknown
    private static int getLevel(String levelOption) {
        // Higher numbers mean more verbose output. A null option throws NullPointerException from
        // the string switch.
        switch (levelOption) {
            case "verbose":
                return 5;
            case "debug":
                return 4;
            case "info":
                return 3;
            case "warn":
                return 2;
            case "error":
                return 1;
        }
        return 0;
    }

}
