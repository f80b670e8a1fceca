/*
 * Reads a whole text file into one String, decoding it as UTF-8, and logs any I/O failure instead
 * of throwing it.
 */
package com.dorvofen.location.provider_managed.internal.io;

import com.dorvofen.core.PwLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    public String stringFromFile(File file) {
        BufferedReader reader = null;
        String text = null;

        try {
            FileInputStream inputStream = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators and nothing is added back, so a file holding
                // "a", a newline, then "b" yields "ab".
                sb.append(line);
            }
            text = sb.toString();
        } catch (IOException e) {
            PwLog.e(TAG, "error reading file", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    PwLog.e(TAG, "error closing file", e);
                }
            }
        }

        // Stays null when opening, decoding or reading fails, so callers must check for null; an
        // empty file gives an empty string.
        return text;
    }
}
