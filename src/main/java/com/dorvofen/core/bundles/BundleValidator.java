/*
 * Checks an extracted bundle directory against its manifest.json, a JSON object mapping file paths
 * relative to the directory to expected SHA-1 hex digests. Returns false if the manifest cannot be
 * read or any listed file fails its check; on success the manifest is deleted and true is
 * returned.
 */
package com.dorvofen.core.bundles;

import com.dorvofen.core.Logger;
import com.squareup.moshi.Moshi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import okio.BufferedSource;
import okio.Okio;

final class BundleValidator {
    private static final String TAG = BundleValidator.class.getSimpleName();
    private static final String MANIFEST_FILENAME = "manifest.json";

    public static boolean validate(final File bundleToValidate, final Logger logger) {
        File manifest = new File(bundleToValidate, MANIFEST_FILENAME);
        Map<String, String> dorvofenManifest = null;
        Moshi moshi = new Moshi.Builder().build();
        BufferedSource source = null;
        try {
            // Moshi reads the manifest as a generic Map; the source is closed in the finally block
            // whichever way parsing ends.
            source = Okio.buffer(Okio.source(new FileInputStream(manifest)));
            dorvofenManifest = (Map<String, String>)
                    moshi.adapter(Map.class).fromJson(source);
        } catch (FileNotFoundException e) {
            logger.e(TAG, "couldn't read manifest", e);
            return false;
        } catch (IOException e) {
            logger.e(TAG, "general failure validating bundle", e);
            return false;
        } finally {
            try {
                if (source != null) {
                    source.close();
                }
            } catch (IOException e) {
                logger.e(TAG, "failure closing source", e);
            }
        }

        // Stops at the first mismatch; only files named in the manifest are checked, so an empty
        // manifest passes.
        for (Map.Entry<String, String> entry : dorvofenManifest.entrySet()) {
            File file = new File(bundleToValidate, entry.getKey());
            if (!BundleUtils.testSHA1(entry.getValue(), file, logger)) {
                logger.e(TAG, "testSHA1 failed for file "+entry.getKey(), null);
                return false;
            }
        }

        // ok to delete this now. not vital if fails
        manifest.delete();
        logger.v(TAG, "Successfully validated bundle "+bundleToValidate.getName(), null);
        return true;
    }
}
