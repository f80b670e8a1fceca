/*
 * Reads files bundled as raw Android resources and copies them to disk. getResourceAsStream turns
 * a file name into a raw resource id and opens it. saveResource writes such a stream into a file
 * that does not exist yet and reports success as a boolean.
 */
package com.dorvofen.mapping.manager.internal.io

import android.content.Context
import android.content.res.Resources

import com.dorvofen.core.PwLog

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

/**
 * Methods for reading from resources
 */

internal class ResourceReader {

    companion object {
        private val TAG = ResourceReader::class.java.simpleName
        private const val RESOURCE_TYPE = "raw"
        private const val BUFFER_SIZE = 8192
    }

    /**
     * Returns a single raw resource file as a stream, or null if it is not found
     */
    fun getResourceAsStream(context: Context, fileName: String): InputStream? {
        var fileName = fileName
        var inputStream: InputStream? = null

        // Everything from the first dot is dropped, so "Floor1.map.svg" becomes "Floor1", and the
        // lookup then uses the lowercase form "floor1".
        val partialFilenameSeparator = fileName.indexOf(".", 0, true)
        if (partialFilenameSeparator != -1) {
            fileName = fileName.substring(0, partialFilenameSeparator)
        }
        val resources = context.resources
        if (resources != null) {
            val identifier = resources.getIdentifier(fileName.lowercase(Locale.ROOT),
                RESOURCE_TYPE,
                context.packageName)
            // getIdentifier returns 0 when no raw resource of that name exists in the app package,
            // which leaves the result null.
            if (identifier != 0) {
                inputStream = resources.openRawResource(identifier)
            } else {
                PwLog.d(TAG, """File $fileName not found in resources """)
            }
        }

        return inputStream
    }

    fun saveResource(inputStream: InputStream, file: File): Boolean {

        if (file.exists()) {
            // An existing file is never overwritten, and the stream is not read.
            return false
        }

        try {
            inputStream.use {
                val bis = BufferedInputStream(it)

                BufferedOutputStream(FileOutputStream(file)).use { bos ->
                    val data = ByteArray(BUFFER_SIZE)

                    // Copies in chunks of up to 8192 bytes until read returns -1 at the end of the
                    // stream.
                    var count = bis.read(data, 0, BUFFER_SIZE)
                    while (count != -1) {
                        bos.write(data, 0, count)
                        count = bis.read(data, 0, BUFFER_SIZE)
                    }
                }
            }
        } catch (e: IOException) {
            PwLog.w(TAG, """IOException while saving svg from resources ${e.message} """)
            // Removes any partly written file, so a failed copy leaves no file behind.
            file.delete()
            return false
        } catch (e: Exception) {
            PwLog.w(TAG, """Error while saving svg from resources ${e.message} """)
            file.delete()
            return false
        }

        return true
    }
}
