/*
 * Downloads a URL into a file as an RxJava Completable. Each subscription runs a blocking GET
 * through the Firebase Performance wrapper, treats any non-2xx status as an error, and streams the
 * body to the destination through the IOHelper. On any exception the destination file is deleted
 * before the error is emitted, and the response is closed afterwards whether or not the download
 * succeeded.
 */
package com.dorvofen.mapping.manager.internal.io

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.dorvofen.core.PwLog

import io.reactivex.Completable

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.IOException

/**
 * Downloader that uses Network to download files to the local directory
 */
internal class NetworkDownloader : Downloader {

    companion object {
        private val TAG = NetworkDownloader::class.java.simpleName
    }

    /**
     * Built on the first download and reused for later calls.
     */
    private val okHttpClient by lazy {
        OkHttpClient()
    }

    private var ioHelper = IOHelper()

    override fun download(sourceUrl: String, destinationPath: String): Completable {

        val request = Request.Builder()
            .get()
            .url(sourceUrl)
            .build()

        return Completable.create { emitter ->
            var response: Response? = null
            try {
                // Blocks the subscribing thread, so the caller's scheduler decides where the
                // network work runs.
                response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request))
                if (!response.isSuccessful) {
                    throw IOException("Unexpected HTTP status ${response.code()}")
                }

                // If the body is null, the file is still opened and left empty, and the download
                // completes.
                ioHelper.getBufferedSink(destinationPath).use { bufferedSink ->
                    response.body()?.source()?.let { bufferedSink.writeAll(it) }
                }

                emitter.onComplete()
            } catch (exception: Exception) {

                // A partial file would later count as cached, so it is removed.
                ioHelper.getFile(destinationPath).delete()
                emitter.onError(exception)
            } finally {

                response?.let { tryClose(it) }
            }
        }
    }

    internal fun setIOHelper(ioHelper: IOHelper) {
        this.ioHelper = ioHelper
    }

    internal fun tryClose(response: Response) {
        try {
            response.close()
        } catch (e: Exception) {
            PwLog.w(TAG, """Error during tryClose: ${e.message} """)
        }
    }
}
