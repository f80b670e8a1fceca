package com.dorvofen.location.provider_managed.internal.io

import java.io.File

/**
 * Thin wrapper over java.io.File. Each call builds or checks a new File and keeps no state of its
 * own.
 */
internal class IOHelper {

    /**
     * @param destinationPath The path name to get a file
     * @see File.File
     */
    fun getFile(destinationPath: String) = File(destinationPath)

    /**
     * @param destinationPath The destination path of the file to check
     * @see File
     */
    fun fileExists(destinationPath: String) = File(destinationPath).exists()

    /**
     * @param file The java.io.File object to validate existence
     * @see File
     */
    fun fileExists(file: File) = file.exists()

}
