package com.dorvofen.mapping.manager.internal.io

import java.io.File

import okio.BufferedSink
import okio.Okio

/**
 * Helper Class for any IO operations
 */

internal class IOHelper {


    /**
     * Returns a buffered sink for writing to from a destination
     */
    fun getBufferedSink(destinationPath: String): BufferedSink {

        // Creates the file or truncates an existing one; the caller must close the sink to flush
        // buffered bytes.
        return Okio.buffer(Okio.sink(File(destinationPath)))
    }

    /**
     * Returns a file object for the destination path
     */
    fun getFile(destinationPath: String): File {

        return File(destinationPath)
    }

}
