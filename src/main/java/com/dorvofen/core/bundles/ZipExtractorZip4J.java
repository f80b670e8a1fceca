/*
 * Extracts a zip archive on disk into a directory using zip4j, and is what BundleManager.add calls
 * to unpack a bundle into its temporary directory. Each file header's path is checked to stay
 * inside the target directory, directory entries are created, and file entries are streamed out in
 * 1024-byte chunks before the header's stored attributes are applied. Any null argument gives an
 * IOException before the archive is opened.
 */
package com.dorvofen.core.bundles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.unzip.UnzipUtil;

final class ZipExtractorZip4J {
    public static final int BUFFER_SIZE = 1024;

    public static void extractZip4J(final String zipPath, final String password, final String directory) throws ZipException, IOException{
        if(zipPath != null && password != null && directory != null) {
            ZipFile zipFile = new ZipFile(zipPath);
            // The password is applied only to encrypted archives, yet it must still be non-null
            // for plain ones because of the check above.
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(password);
            }

            List fileHeaderList = zipFile.getFileHeaders();
            net.lingala.zip4j.model.FileHeader fileHeader = null;

            for (int i = 0; i < fileHeaderList.size(); i++) {
                fileHeader = (net.lingala.zip4j.model.FileHeader)fileHeaderList.get(i);
                if (fileHeader != null) {
                    String outFilePath = directory + File.separator + fileHeader.getFileName();
                    File outFile = new File(outFilePath);
                    // Runs before both the directory and file branches, so no entry of either kind
                    // is created outside the target; it uses the same canonical-path rule as
                    // ZipExtractor.
                    ensureInsideDirectory(new File(directory), outFile, fileHeader.getFileName());
                    if(fileHeader.isDirectory()) {
                        outFile.mkdirs();
                        continue;
                    }

                    File parentDir = outFile.getParentFile();
                    if(!parentDir.exists()) {
                        parentDir.mkdirs();
                    }

                    ZipInputStream inputStream = zipFile.getInputStream(fileHeader);
                    OutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(outFile);
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int readLen = -1;
                        while ((readLen = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, readLen);
                        }
                    } finally {
                        // Nested finally blocks close the entry's input stream even when closing
                        // the output stream throws.
                        try {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        } finally {
                            inputStream.close();
                        }
                    }
                    // Runs only after the output is closed, so the written file exists with its
                    // final content when the attributes recorded in its header are applied.
                    UnzipUtil.applyFileAttributes(fileHeader, outFile);
                }
            }
        } else{
            throw new IOException("One or more parameters was null");
        }
    }

    private static void ensureInsideDirectory(final File baseDir, final File target, final String entryName) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
    }
}
