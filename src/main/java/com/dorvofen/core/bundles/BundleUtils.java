/*
 * Static file helpers for the bundle code: reading a whole file as text, checking a file's SHA-1
 * against an expected hex string, deleting a tree, and moving a directory by rename.
 * BundleValidator uses testSHA1 to check each extracted file. BundleManager uses deleteRecursive
 * to clear temporary directories and moveDirectoryRecursive to place a validated bundle in its
 * final directory.
 */
package com.dorvofen.core.bundles;

import com.dorvofen.core.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class BundleUtils {
    public static final String TAG = BundleUtils.class.getSimpleName();

    public static String getJsonFromFile(final File jsonFile) {
        String json = "";
        try {
            FileInputStream fis = new FileInputStream(jsonFile);
            try {
                FileChannel fc = fis.getChannel();
                // The whole file is mapped read-only and decoded with the platform default
                // charset; any IOException leaves the result as the empty string.
                MappedByteBuffer bbuf = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());

                json = Charset.defaultCharset().decode(bbuf).toString();
            } finally {
                fis.close();
            }
        } catch (IOException e) {

        }
        return json;
    }

    /**
     * Tests the provided input file contents to compare against the expected SHA1 value.
     *
     * @param dorvofenSHA1
     *          The expected SHA1 value for the file.
     * @param target
     *          The target file whose contents should be compared against the provided test SHA1.
     * @param logger
     *          Interface implementation to handle logging operations.
     * @return
     *          Returns true if the SHA1 of the target file contents is equivalent to the provided
     *          test SHA1 value.
     */
    public static boolean testSHA1(final String dorvofenSHA1, final File target, final Logger logger) {
        boolean successfulHash = false;

        MessageDigest MD5 = null;
        try {
            MD5 = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            logger.e(TAG, "Exception while getting Digest", e);
            return successfulHash;
        }

        InputStream fis = null;
        try {
            fis = new FileInputStream(target);
        } catch (FileNotFoundException e) {
            logger.e(TAG, "Exception while getting FileInputStream", e);
            return successfulHash;
        }

        byte[] buffer = new byte[8192];
        int numRead;

        try {
            // Reads in 8192-byte chunks until read returns -1 at end of file, feeding only the
            // bytes actually read into the digest.
            do {
                numRead = fis.read(buffer);
                if (numRead > 0) {
                    MD5.update(buffer, 0, numRead);
                }
            } while (numRead > 0);

            byte[] sha1Out = MD5.digest();

            // BigInteger with signum 1 treats the digest as unsigned, but toString(16) drops
            // leading zeros, so the text is left-padded to 40 characters: a digest starting 00 1a
            // yields 38 hex digits, padded to 001a.... The result is lowercase, and the comparison
            // below is case-sensitive.
            String generatedHash = String.format("%40s", new BigInteger(1, sha1Out).toString(16)).replace(' ', '0');
            logger.i(TAG, "Test: " + dorvofenSHA1, null);
            logger.i(TAG, "Generated: " + generatedHash, null);
            successfulHash = (dorvofenSHA1.equals(generatedHash));
        } catch (IOException e) {
            // A read failure escapes as an unchecked exception rather than a false result.
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                logger.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
        return successfulHash;
    }


    /**
     * Children are deleted first because a directory must be empty before delete succeeds; delete
     * results are not checked.
     */
    public static void deleteRecursive(final File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }

    public static void moveDirectoryRecursive(final File src, final File dst) throws IOException {
        // File.renameTo reports failure only by returning false, which is turned into an
        // IOException here so callers can clean up.
        if (!src.renameTo(dst)) {
            throw new IOException("Unable to move " + src + " to " + dst);
        }
    }

}
