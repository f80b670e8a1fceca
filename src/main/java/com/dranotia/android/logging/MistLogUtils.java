/*
 * Small I/O helpers for the logging package: closing without throwing, and reading a whole file
 * into a string.
 */
package com.dranotia.android.logging;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;

public class MistLogUtils {

    public static void closeQuietly(Writer writer) {
        closeQuietly((Closeable) writer);
    }

    /**
     * Null is accepted and close failures are swallowed, so cleanup in a finally block never
     * replaces the original exception.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads the whole file as UTF-8, the encoding MistFileEventStore writes.
     */
    public static String convertFileToString(File file) throws IOException {
        StringBuilder builder = new StringBuilder();
        // If opening the file fails, the exception comes before the try block, so there is nothing
        // to close.
        Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, read);
            }
        } finally {
            // The reader is closed whether reading completes or throws.
            closeQuietly(reader);
        }
        return builder.toString();
    }
}
