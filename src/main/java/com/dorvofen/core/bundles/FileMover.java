/*
 * Two file helpers: move renames a file in place, and copy streams its bytes to a new path through
 * Okio, creating the destination's parent directories first.
 */
package com.dorvofen.core.bundles;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

final class FileMover {

    public static boolean move(final File source, final File destination) {
        return source.renameTo(destination);
    }

    public static boolean copy(final File source, final File destination) {
        BufferedSource sourceFile = null;
        BufferedSink destinationFile = null;

        try {
            // A destination with no parent gives null here, and the resulting exception is caught
            // below and reported as false.
            File destDir = destination.getParentFile();

            if (!destDir.exists()) {
                if (!destDir.mkdirs())
                    return false;
            }

            sourceFile = Okio.buffer(Okio.source(source));
            destinationFile = Okio.buffer(Okio.sink(destination));
            byte[] data = new byte[1024];
            int count;
            while ((count = sourceFile.read(data)) != -1)
                destinationFile.write(data, 0, count);
            destinationFile.flush();
        } catch (Exception e) {
            return false;
        } finally {
            if (sourceFile != null) {
                try {
                    sourceFile.close();
                } catch (IOException e) {
                }
            }
            if (destinationFile != null) {
                try {
                    destinationFile.close();
                } catch (IOException e) {
                }
            }
        }

        return true;
    }
}
