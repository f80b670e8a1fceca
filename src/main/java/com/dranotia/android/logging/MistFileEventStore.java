/*
 * Keeps logging events as UTF-8 text files on disk under root/mist/mist-logs/<sessionName>/, one
 * file per event, until the caller removes them. store creates the session directory on demand and
 * ages out the oldest files once a session holds too many. It then writes the event to a fresh
 * file whose File object becomes the handle, and get, remove and getHandles take or return those
 * File handles. getHandles only reads the tree and never creates the log directories, while
 * getCacheDirectory creates root/mist as needed and deleteCacheDirectory removes a directory tree
 * depth first.
 */
package com.dranotia.android.logging;

import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A file-system implementation of an event store.
 *
 * Events are retained on disk until they are reported/removed by the caller,
 * in which case their related event files are removed.
 */
public class MistFileEventStore implements MistEventStore {
    /**
     * Charset used when writing each event file.
     */
    private static final String ENCODING = "UTF-8";
    private static final String TAG = "MistFileEventStore";

    /**
     * Directory under the mist cache directory that holds one subdirectory per session name.
     */
    private static final String MIST_LOG_PATH = "mist-logs";

    /**
     * Once a session directory holds this many files or more, prepareSessionDir deletes
     * NUMBER_EVENTS_TO_FORGET of them before the next write; at 10000 files it deletes 100, and
     * the new event brings the count to 9901.
     */
    private static final int MAX_EVENTS_PER_COLLECTION = 10000;
    private static final int NUMBER_EVENTS_TO_FORGET = 100;

    /**
     * Checked to be an existing directory at construction; every path the store uses sits below
     * it.
     */
    private final File root;

    /**
     * Instantiates a file event store that will use the specified root directory.
     */
    public MistFileEventStore(final File root) throws IOException {
        // Fails with IOException instead of creating the root, so a missing or non-directory root
        // surfaces before any store call.
        if (root.exists() && root.isDirectory()) {
            this.root = root;
        } else {
            throw new IOException("Event store root '" + root + "' must exist and be a directory");
        }
    }

    @Override
    public Object store(final String sessionName, final String event) throws IOException {
        // Ages out old files first, so the count limit is applied before the new file is added.
        final File sessionDir = prepareSessionDir(sessionName);
        // Picks a file named from the current time in milliseconds plus a counter that does not
        // exist yet.
        final File eventFile = getFileForEvent(sessionDir, Calendar.getInstance());

        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        try {
           fileOutputStream = new FileOutputStream(eventFile);
            outputStreamWriter = new OutputStreamWriter(fileOutputStream, ENCODING);
            outputStreamWriter.write(event);
        } finally {
            // Closing the writer flushes its buffered characters and also closes the file stream
            // beneath it, so only the writer is closed here.
            MistLogUtils.closeQuietly(outputStreamWriter);
        }
        // The File itself is the opaque handle that get and remove later cast back.
        return eventFile;
    }

    @Override
    public String get(Object eventHandle) throws IOException {
        // Handles must be the File objects returned by store or getHandles; any other type is
        // rejected.
        if (!(eventHandle instanceof File)) {
            throw new IllegalArgumentException("Expected File, but was " +
                    eventHandle.getClass());
        }

        final File eventFile = (File) eventHandle;
        // A handle whose file was already removed yields null rather than an exception.
        if (eventFile.exists() && eventFile.isFile()) {
            return MistLogUtils.convertFileToString(eventFile);
        }
        return null;
    }

    @Override
    public void remove(Object eventHandle) throws IOException {
        if (!(eventHandle instanceof File)) {
            throw new IllegalArgumentException("Expected File, but was " +
                    eventHandle.getClass());
        }
        File eventFile = (File) eventHandle;
        // Missing files and failed deletes are only logged, never thrown, so removing the same
        // handle twice does nothing beyond a warning.
        if (eventFile.exists() && eventFile.isFile()) {
            if (eventFile.delete()) {
                Log.d(TAG, String.format(Locale.US,
                        "Successfully deleted file: %s",
                        eventFile.getAbsolutePath()));
            } else {
                Log.e(TAG, String.format(Locale.US,
                        "CRITICAL ERROR: Could not remove event at %s",
                        eventFile.getAbsolutePath()));
            }

        } else {
            Log.w(TAG, String.format(Locale.US,
                    "WARNING: no event found at %s",
                    eventFile.getAbsolutePath()));
        }
    }

    @Override
    public Map<String, List<Object>> getHandles() throws IOException {
        // Passing false avoids creating mist-logs just to read it; when no log directory exists
        // the result is an empty map.
        File logDirectory = getLogBaseDir(false);
        if (logDirectory.exists() && logDirectory.isDirectory()) {
            return getHandlesFromLogDirectory(logDirectory);
        }
        return new HashMap<String, List<Object>>();
    }

    @Override
    public File getCacheDirectory() throws IOException {
        File mistDir = new File(root, "mist");
        if (!mistDir.exists()) {
            // mkdir creates only the last level, which works because the root was verified to
            // exist.
            if (!mistDir.mkdir()) {
                throw new IOException("Could not make mist cache directory at: " + mistDir.getAbsolutePath());
            }
        }
        return mistDir;
    }

    @Override
    public boolean deleteCacheDirectory(File location) throws IOException {
        // Children are deleted first because File.delete fails on a non-empty directory; the first
        // child that cannot be deleted stops the walk and returns false, leaving the rest in
        // place. A plain file skips the loop and is deleted directly.
        if (location != null && location.isDirectory()) {
            String[] children = location.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteCacheDirectory(new File(location, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return location.delete();
    }

    private Map<String, List<Object>> getHandlesFromLogDirectory(
            File logDirectory) throws IOException {
        File[] sessionDirs = getSubDirectories(logDirectory);
        Map<String, List<Object>> handles = new HashMap<String, List<Object>>();

        // listFiles returns null when the directory cannot be read, leaving the map empty. A
        // session directory with no files still maps to an empty list, since only a null listing
        // is skipped.
        if (sessionDirs != null) {
            for (File sessionDir : sessionDirs) {
                String sessionName = sessionDir.getName();
                File[] eventFiles = getFilesInDir(sessionDir);
                if (eventFiles != null) {
                    List<Object> handlesToEvents = new ArrayList<Object>();
                    // Copies into an ArrayList so the returned list can be modified; file order is
                    // whatever listFiles gives.
                    handlesToEvents.addAll(Arrays.asList(eventFiles));
                    handles.put(sessionName, handlesToEvents);
                } else {
                    Log.w(TAG, "Directory was null while getting event " +
                            "handles for session: " + sessionName);
                }
            }
        }
        return handles;
    }

    private File[] getSubDirectories(File parentDir) throws IOException {
        return parentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
    }

    private File[] getFilesInDir(File directory) {
        return directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile();
            }
        });
    }

    /**
     * With shouldExist true, mist-logs is created along with any missing parents; with false the
     * path is returned whether or not it exists.
     */
    private File getLogBaseDir(boolean shouldExist) throws IOException {
        File logBaseDir = new File(getCacheDirectory(), MIST_LOG_PATH);
        if (shouldExist && !logBaseDir.exists()) {
            Log.i(TAG, "Cache directory at path '" + MIST_LOG_PATH + "' " +
                    "doesn't exist. Creating it.");
            if (!logBaseDir.mkdirs()) {
                throw new IOException("Could not create session cache " +
                        "directory '" + logBaseDir.getAbsolutePath() + "'");
            }
        }
        return logBaseDir;
    }

    private File getSessionDir(String sessionName) throws IOException {
        File baseDir = getLogBaseDir(true);
        File sessionDir = new File(baseDir, sessionName);
        if (!sessionDir.exists()) {
            Log.i(TAG, "Cache directory for session name '" + sessionName +
                    "' doesn't exist. Creating it.");
            if (!sessionDir.mkdirs()) {
                throw new IOException("Could not create logging session " +
                        "cache directory '" + sessionDir.getAbsolutePath() + "'");
            }
        }
        return sessionDir;
    }

    private File getFileForEvent(File sessionDir, Calendar now) throws IOException {
        int counter = 0;
        File eventFile = getNextFileForEvent(sessionDir, now, counter);
        // Several events in the same millisecond T get rising counters: if T.0 and T.1 already
        // exist, the loop returns T.2.
        while (eventFile.exists()) {
            eventFile = getNextFileForEvent(sessionDir, now, ++counter);
        }
        return eventFile;
    }

    private File getNextFileForEvent(File sessionDir, Calendar now, int counter) {
        String fileName = Long.toString(now.getTimeInMillis()) + "." + counter;
        return new File(sessionDir, fileName);
    }

    /**
     * This method aggressively ages out cache entries for the specified {@code sessionName}
     * to keep the cache size bounded.
     *
     * @param sessionName the name of the mist session we're currently storing data for.
     * @return the matching mist session cache directory.
     * @throws IOException if we can't retrieve the cache directory.
     */
    private File prepareSessionDir(String sessionName) throws IOException {
        File sessionDir = getSessionDir(sessionName);
        File[] cacheFiles = getFilesInDir(sessionDir);
        if (cacheFiles.length >= getMaxEventsPerCollection()) {
            Log.i(TAG, String.format(Locale.US,
                    "Too many events in cache for session %s, aging out old data", sessionName));
            Log.i(TAG, String.format(Locale.US, "Count: %d and Max: %d",
                    cacheFiles.length, getMaxEventsPerCollection()));
            // Arrays.asList wraps the array, so sorting the list reorders it in place without
            // copying.
            List<File> files = Arrays.asList(cacheFiles);
            // Every path shares the same directory prefix, so this orders by the
            // timestamp-and-counter file names as text; when the millisecond parts have the same
            // number of digits, the oldest events come first and are the ones deleted.
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File file, File file2) {
                    return file.getAbsolutePath().compareToIgnoreCase(file2.getAbsolutePath());
                }
            });
            // A failed delete is logged and the loop carries on, so the directory may stay above
            // the limit.
            for (int i = 0; i < getNumberEventsToForget(); i++) {
                File fileToDelete = files.get(i);
                if (!fileToDelete.delete()) {
                    Log.e(TAG, String.format(Locale.US,
                            "CRITICAL: can't delete file %s, cache is going to be too big",
                            fileToDelete.getAbsolutePath()));
                }
            }
        }
        return sessionDir;
    }

    private int getMaxEventsPerCollection() {
        return MAX_EVENTS_PER_COLLECTION;
    }

    private int getNumberEventsToForget() {
        return NUMBER_EVENTS_TO_FORGET;
    }
}
