package com.dorvofen.mapping.manager;

import com.dorvofen.core.PwLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Static file helpers only; no instances.
 */
final class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    private FileUtils() {}

    /**
     * Generate a String from a file
     * @param filePath the absolute path to the file
     * @return the String, or null if file not found
     */
    static String stringFromFile(String filePath) {
        // null is returned both for a missing file and for a read error.
        String str = null;
        BufferedReader reader = null;
        try {
            File file = new File(filePath);

            if (!file.exists()) {
                return null;
            }

            FileInputStream stream = new FileInputStream(file);

            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder builder = new StringBuilder();

            String aux;
            // readLine drops line terminators, so lines are joined with nothing between them:
            // "a\nb" reads back as "ab".
            while ((aux = reader.readLine()) != null) {
                builder.append(aux);
            }

            str = builder.toString();
        } catch (IOException e) {
            PwLog.e(TAG, "Failed to read from : " + filePath);
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    PwLog.e(TAG, "Failed to close reader", e);
                }
            }
        }

        return str;
    }

    /**
     * Writes text to the specified file
     *
     * @param text the text to write to the file
     * @param file the file to write
     * @throws IOException if writing to the provided file fails
     */
    static void writeToFile(String text, File file) throws IOException {
        // Null text is reported as the declared IOException rather than as a NullPointerException.
        if (text == null)
            throw new IOException("Attempting to write null to a file");

        // Overwrites any existing file, in UTF-8 to match stringFromFile.
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file),"UTF-8");
        try {
            writer.write(text);
            writer.flush();
        } finally {
            writer.close();
        }
    }

    /**
     * Read input stream and write to file
     * @param streamToCopy the inputStream to copy from
     * @param outFile the copied file
     * @return true if copy was successful, false otherwise
     */
    static boolean copyFile(InputStream streamToCopy, File outFile) {
        // Returns false instead of throwing on every failure, and a partially written file may
        // remain.
        BufferedSource source = null;
        BufferedSink sink = null;

        try {
            File directory = outFile.getParentFile();
            // getParentFile is null for a bare file name. The resulting NullPointerException is
            // caught below and returns false.
            if (!directory.exists() && !directory.mkdirs()) {
                return false;
            }

            source = Okio.buffer(Okio.source(streamToCopy));
            sink = Okio.buffer(Okio.sink(outFile));

            byte[] sinkBuffer = new byte[1024];
            int bytesRead;

            while ((bytesRead = source.read(sinkBuffer)) != -1) {
                sink.write(sinkBuffer, 0, bytesRead);
            }

            sink.flush();
            return true;
        }
        catch (Exception e) {
            return false;
        }
        finally {
            // Closing the Okio source also closes streamToCopy, so the caller's stream is always
            // closed afterwards.
            try {
                if (source != null) source.close();
            } catch (IOException ignored) {}

            try {
                if (sink != null) sink.close();
            } catch (IOException ignored) {}
        }
    }

    /**
     * Recursively delete the file and all of its children (if the file itself is a directory).
     *
     * @param fileOrDirectory the file or directory to delete
     */
    static void deleteRecursive(File fileOrDirectory) {
        // Null is ignored. Children are deleted first because File.delete fails on a non-empty
        // directory.
        if (fileOrDirectory == null)
            return;

        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            // listFiles returns null on an I/O error, which leaves the directory undeletable here.
            if (children != null) {
                for (File child : children){
                    deleteRecursive(child);
                }
            }
        }

        // Failure is only logged and never reported to the caller.
        if (!fileOrDirectory.delete()) {
            PwLog.v(TAG, "directory : " + fileOrDirectory.getName() + " not deleted!");
        }
    }
}
