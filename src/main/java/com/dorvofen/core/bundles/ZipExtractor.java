/*
 * Unpacks a zip stream into a destination directory. extractEncrypt first wraps the stream in a
 * ZipDecryptInputStream keyed by the secret, while extract reads it as a plain zip; both hand a
 * ZipInputStream to writeToFile. That loop creates directory entries, checks that each entry's
 * resolved path stays inside the destination, writes file entries in 1024-byte chunks, and closes
 * the zip stream, and with it the caller's stream, when done.
 */
package com.dorvofen.core.bundles;

import com.alutam.ziputils.ZipDecryptInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

final class ZipExtractor {
    public static final int BUFFER_SIZE = 1024;

    public static void extractEncrypt(InputStream encryptedZipInputStream, String secret, File destinationDirectory) throws IOException {
        BufferedSource sourceFile = Okio.buffer(Okio.source(encryptedZipInputStream));
        ZipDecryptInputStream zipDecryptInputStream = new ZipDecryptInputStream(sourceFile.inputStream(), secret);
        ZipInputStream zipInputStream = new ZipInputStream(zipDecryptInputStream);
        writeToFile(zipInputStream, destinationDirectory);
    }

    public static void extract(InputStream zipInputStream, File destinationDirectory) throws IOException {
        BufferedSource zipFile = Okio.buffer(Okio.source(zipInputStream));
        ZipInputStream zipEntryStream = new ZipInputStream(new BufferedInputStream(zipFile.inputStream()));
        writeToFile(zipEntryStream, destinationDirectory);
    }

    private static void writeToFile(ZipInputStream zipInputStream, File destinationDirectory) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];

        if (!destinationDirectory.exists()) {
            destinationDirectory.mkdirs();
        }

        ZipEntry ze = null;
        try {
            // getNextEntry positions the stream at the next entry's data, so the read loop below
            // stops at -1 at that entry's end, not the archive's.
            while ((ze = zipInputStream.getNextEntry()) != null) {
                String fileName = ze.getName();

                if (ze.isDirectory()) {
                    // Entry names are joined to the destination as text, so a name with ..
                    // segments can resolve elsewhere; the check below rejects that with an
                    // IOException.
                    File workingDir = new File(destinationDirectory + File.separator + fileName);
                    ensureInsideDirectory(destinationDirectory, workingDir, fileName);
                    workingDir.mkdirs();
                    continue;
                }

                File outFile = new File(destinationDirectory + File.separator + fileName);
                ensureInsideDirectory(destinationDirectory, outFile, fileName);
                // Parent directories are created here, so a file entry whose folder has no
                // separate entry can still be written.
                File parentDir = outFile.getParentFile();
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs();
                }
                // An existing file at this path is overwritten.
                BufferedSink destinationFile = Okio.buffer(Okio.sink(outFile));

                try {
                    int count;
                    while ((count = zipInputStream.read(buffer)) != -1) {
                        destinationFile.write(buffer, 0, count);
                    }
                } finally {
                    destinationFile.close();
                }
                zipInputStream.closeEntry();
            }
        } finally {
            zipInputStream.close();
        }
    }

    /**
     * Canonical paths resolve .. segments and symbolic links; the prefix carries a trailing
     * separator so a sibling such as /data/out2 is not accepted for base /data/out. An entry
     * resolving to the base itself, like ./, is allowed.
     */
    private static void ensureInsideDirectory(final File baseDir, final File target, final String entryName) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
    }
}
