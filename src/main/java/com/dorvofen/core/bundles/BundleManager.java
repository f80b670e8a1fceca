package com.dorvofen.core.bundles;

import com.dorvofen.core.Logger;
import com.dorvofen.core.PwLogger;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.UUID;

import net.lingala.zip4j.exception.ZipException;

/**
 * Unpacks a zipped bundle into a fresh temp directory, optionally checks it against its manifest,
 * then moves it under the bundles directory as a folder named by id. Subclasses decide how saved
 * bundles are recorded and read back.
 */
public abstract class BundleManager<T extends Bundle> {
    protected final static String TAG = BundleManager.class.getSimpleName();

    protected final Logger logger;

    private final File mBaseDir;
    private final File mTempDir;

    protected final static String BUNDLES = "bundles";
    protected final static String TEMP = "temp";


    protected File getBaseDir() {
        return mBaseDir;
    }

    /**
     * @param baseContentDir
     *            - use the applications data directory - probably returned from context.getFilesDir()
     */
    public BundleManager(final String baseContentDir) {
        logger = new PwLogger();
        // Both directories sit under the same base, so the final move is a rename between sibling
        // folders.
        mBaseDir = new File(baseContentDir, BUNDLES);
        mTempDir = new File(baseContentDir, TEMP);
    }

    public BundleManager(String baseContentDir, Logger logger) {
        // A null logger falls back to a new PwLogger, so logger is never null after construction.
        if (logger == null) {
            this.logger = new PwLogger();
        } else {
            this.logger = logger;
        }
        mBaseDir = new File(baseContentDir, BUNDLES);
        mTempDir = new File(baseContentDir, TEMP);
    }

    protected String add(final String id,
                         final File bundleZipFile,
                         final String password,
                         final boolean overwrite) throws Exception {
        // Defaults to secure, so the manifest check runs unless a caller opts out.
        return add(id, bundleZipFile, password, overwrite, true);
    }

    /**
     * Add a new bundle.  Method has logic to unzip new bundles, validate the bundle, and if necessary move it into
     * the base directory.
     *
     * @param id
     * @param bundleZipFile
     * @param password
     * @param overwrite
     * @param secure
     * @return
     *          Returns the new id for the newly created bundle if successfully saved to disk.
     * @throws Exception
     */
    protected String add(final String id,
                         final File bundleZipFile,
                         final String password,
                         final boolean overwrite,
                         final boolean secure) throws Exception {
        // An empty string is returned when validation or the move fails; extraction errors are
        // rethrown instead.
        String newContentId = "";

        // A random name per call keeps separate extractions from sharing a temp folder.
        File tempDirectory = new File(mTempDir, UUID.randomUUID().toString());
        logger.v(TAG, "temp zip dir: " + tempDirectory.getAbsolutePath(), null);

        logger.v(TAG, "Extracting file: " + bundleZipFile.getAbsolutePath(), null);
        // Removes anything already at this path so extraction starts from an empty directory.
        BundleUtils.deleteRecursive(tempDirectory);
        tempDirectory.mkdirs();
        logger.v(TAG, "extracting to temp dir : " + tempDirectory.getAbsolutePath(), null);
        try {
            ZipExtractorZip4J.extractZip4J(bundleZipFile.getPath(), password, tempDirectory.getPath());
        } catch (IOException | ZipException e) {
            // Removes partly extracted files before rethrowing, so temp does not keep them.
            cleanup(tempDirectory);
            logger.e(TAG, e.getLocalizedMessage(), e);
            throw e;
        }
        // With secure false the contents move with no manifest check, and manifest.json stays in
        // the bundle; validation deletes it only on success.
        if (secure && !BundleValidator.validate(tempDirectory, logger)) {
            logger.e(TAG, "validate failed!", null);
            cleanup(tempDirectory);
            return newContentId;
        }

        File dest = new File(mBaseDir, id);
        // With overwrite the existing bundle directory is removed entirely before the move;
        // otherwise mkdirs runs, which does nothing if it already exists.
        if (dest.exists() && overwrite) {
            logger.d(TAG, "dest exists; deleting", null);
            deleteRecursive(dest);
        } else {
            logger.d(TAG, "dest does not exist; creating", null);
            dest.mkdirs();
        }

        logDirectory(tempDirectory);
        try {
            BundleUtils.moveDirectoryRecursive(tempDirectory, dest);
        } catch (IOException e) {
            logger.e(TAG, "moveDirectoryRecursive failed!", null);
            cleanup(tempDirectory);
            return newContentId;
        }
        logDirectory(tempDirectory);
        logDirectory(dest);
        // saveBundle runs only after the move, so subclasses find the bundle at its final
        // location. The returned id is the caller's id, not a generated one.
        saveBundle(id);
        return id;
    }

    /**
     * Helper method for logging the contents of a directory.
     * @param directory
     */
    private void logDirectory(final File directory) {
        logger.v(TAG, "------------", null);
        logger.v(TAG, "directory: " + directory.getAbsolutePath(), null);
        if (!directory.exists()) {
            logger.v(TAG, "no files in directory: " + directory.getAbsolutePath(), null);
            return;
        } else {
            File[] files = directory.listFiles();
            logger.d(TAG, "Size: " + files.length, null);
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                logger.v(TAG, "\tFileName:" + file.getName(), null);
            }
            logger.v(TAG, "------------", null);
        }
    }

    /**
     * Children are deleted before their parent, since File.delete fails on a non-empty directory.
     * Failed deletes are ignored.
     */
    private void deleteRecursive(final File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }

    protected void cleanup(final File tempDirectory) {
        BundleUtils.deleteRecursive(tempDirectory);
    }

    /**
     * Saves the bundle located in the directory identified by id.
     * @param id
     */
    protected abstract void saveBundle(String id);

    /**
     * Retrieves a bundle from the system with the specified id.
     * @param id
     * @return
     */
    public abstract T getBundle(final String id);

    /**
     * Protected method designed to retrieve a Bundle by its id and bundle type.
     * @param id
     * @param bundleType
     * @return
     */
    protected abstract T getBundle(final String id, final String bundleType);

    /**
     * Retrieves all bundles in the system.
     * @return
     *      Returns a Collection of bundles in the bundle directory.
     */
    public abstract Collection<T> getBundles();

    /**
     * Deletes the bundle based on bundle id (not bundle identifier).
     * @param bundleId
     */
    public abstract void deleteBundle(final String bundleId);
}
