/*
 * Fetches a bundle decryption key and downloads a building file over OkHttp, each wrapped as an Rx
 * source that runs a blocking call when subscribed. Both requests use a per-call client derived
 * from one shared, lazily built OkHttpClient. That client adds either a JWT interceptor or one
 * that sends a stored ETag as If-None-Match. The key call parses a JSON body and emits its
 * bundleSecretKey value. The download call makes sure the parent folder exists, streams the body
 * to disk through IOHelper, and emits the new ETag, or completes empty on 304.
 */
package com.dorvofen.mapping.manager.internal.io

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.dorvofen.core.PwLog
import com.dorvofen.core.internal.JWTAuthInterceptor
import io.reactivex.Maybe
import io.reactivex.MaybeEmitter
import io.reactivex.Single
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.security.InvalidKeyException
import java.util.Locale

/**
 * A straightforward implementation of the [VersionCheckDownloader] interface.
 */
class VersionCheckDownloaderImpl : VersionCheckDownloader {

  companion object {
    private val TAG = VersionCheckDownloaderImpl::class.java.simpleName
    private const val BUNDLE_SECRET_KEY = "bundleSecretKey"
  }

  /**
   * Built on first use; the clients derived from it with newBuilder share its connection pool and
   * dispatcher.
   */
  private val okHttpClient: OkHttpClient by lazy { OkHttpClient() }
  /**
   * A var so setIOHelper can swap it; every folder and file access in download goes through it.
   */
  private var ioHelper = IOHelper()

  override fun getDecryptionKey(url: String, jwtAuthInterceptor: JWTAuthInterceptor): Single<String> {

    val request: Request = Request.Builder()
        .get()
        .url(url)
        .build()

    // Nothing runs until subscription, and each new subscription sends the request again.
    return Single.create {
      var response: Response? = null
      try {
        response = FirebasePerfOkHttpClient.execute(httpClientJwtInterceptor(jwtAuthInterceptor).newCall(request))

        val responseCode = response.code()

        when (responseCode) {
          200 -> {
            PwLog.d(TAG, "Key request success. ")
            val key = response.body()?.string()
            try {
              val bundleKey: JSONObject = JSONObject(key)
              // A missing key and an empty value both end in the same InvalidKeyException, so
              // subscribers cannot tell them apart by error type.
              if (bundleKey.has(BUNDLE_SECRET_KEY)) {
                val bundleKeyValue = bundleKey.getString(BUNDLE_SECRET_KEY)
                if (!bundleKeyValue.isNullOrEmpty()) {
                  it.onSuccess(bundleKeyValue)
                } else {
                  it.onError(InvalidKeyException("Invalid Decryption Key"))
                }
              } else {
                it.onError(InvalidKeyException("Invalid Decryption Key"))
              }
            } catch (e: JSONException) {
              PwLog.e(TAG, "Failed to parse key response.")
              it.onError(e)
            }
          }
          // A 401 becomes a SecurityException, which lets callers separate an auth failure from
          // other non-200 codes, which become IOException.
          401 -> {
            PwLog.d(TAG, "Unauthorized request to decryption key endpoint")
            it.onError(SecurityException("Unauthorized request "))
          }
          else -> {
            PwLog.e(TAG, "Failed to get decryption key. Response code: $responseCode")
            it.onError(IOException("Decryption key request failed. Response code: $responseCode"))
          }
        }
      } catch (error: Exception) {
        // Catches network errors from execute and anything thrown outside the inner JSON catch.
        PwLog.e(TAG, "Decryption key request failed: ${error.message}")
        it.onError(error)
      } finally {
        // Runs on every path, including success, so the response is released after the body has
        // been read.
        response?.let { tryClose(it) }
      }
    }
  }


  override fun download(sourceUrl: String, destinationPath: String, etag: String): Maybe<String> {
    val request: Request = Request.Builder()
        .get()
        .url(sourceUrl)
        .build()

    return Maybe.create { emitter: MaybeEmitter<String> ->
      var response: Response? = null
      try {
        // An empty etag adds no header, so the first download is unconditional.
        response = FirebasePerfOkHttpClient.execute(httpClientETagInterceptor(etag).newCall(request))

        val responseCode = response.code()
        PwLog.d(TAG, "Building download response code: $responseCode")

        // The parent is taken from the destination path; "/data/maps/b1.zip" gives the folder
        // "/data/maps".
        val downloadFolder = ioHelper.getFile(getDestinationDir(destinationPath))
        var downloadFolderExists = downloadFolder.exists()
        if (!downloadFolderExists) {
          downloadFolderExists = downloadFolder.mkdirs()
          // After this onError the emitter reports disposed, so the guarded onError in the else
          // branch below is skipped.
          if (!downloadFolderExists) {
            PwLog.e(TAG, "Error creating download folder. Aborting download")
            emitter.onError(IOException("Error creating download folder. Aborting download"))
          }
        }

        if (downloadFolderExists) {
          when (responseCode) {
            200 -> {
              try {
                // A response without an ETag header yields "", and ETagInterceptor sends no
                // condition for that value if it is passed back later.
                val newETag = response.header("ETag") ?: ""
                (ioHelper.getBufferedSink(destinationPath)).use { sink ->
                  response.body()?.source()?.let { sink.writeAll(it) }
                }
                // Emitted only after use has closed the sink, so the file is fully written when
                // subscribers see the ETag; a null body writes nothing but still emits success.
                emitter.onSuccess(newETag)
              } catch (error: Exception) {
                emitter.onError(error)
              } finally {
                response?.let { tryClose(it) }
              }
            }
            304 -> {
              PwLog.d(TAG, "Building already cached")
              // 304 means the server copy matches the sent ETag; the Maybe completes with no value
              // so callers keep the existing file.
              emitter.onComplete()
            }
            else -> {
              PwLog.e(TAG, "Building download failed. Response code: $responseCode")
              emitter.onError(IOException("Building download failed. Response code: $responseCode"))
            }
          }
        } else {
          PwLog.d(TAG, "Building download folder does not exist and could not be created: ${downloadFolder.path}")
          if (!emitter.isDisposed) emitter.onError(IOException("Bundle folder creation error"))
        }
      } catch (error: Exception) {
        emitter.onError(error)
      } finally {
        response?.let { tryClose(it) }
      }
    }
  }

  /**
   * Returns everything before the last separator: "/a/b/file.bin" gives "/a/b", and a path with no
   * separator gives "".
   */
  private fun getDestinationDir(path: String): String {
    var result = ""
    val i = path.lastIndexOf(File.separator)
    if (i != -1) result = path.substring(0, i)
    return result
  }

  internal fun setIOHelper(ioHelper: IOHelper) {
    this.ioHelper = ioHelper
  }

  /**
   * Close failures are only logged as warnings, so they cannot replace a result already emitted.
   */
  internal fun tryClose(response: Response) {
    try {
      response.close()
    } catch (error: Exception) {
      PwLog.w(TAG, "Error during tryClose: ${error.message}")
    }
  }

  /**
   * Each call builds a new client, so the interceptor applies only to requests made through it.
   */
  private fun httpClientJwtInterceptor(jwtAuthInterceptor: JWTAuthInterceptor): OkHttpClient {
    return okHttpClient.newBuilder().addInterceptor(jwtAuthInterceptor).build()
  }

  private fun httpClientETagInterceptor(etag: String): OkHttpClient {
    return okHttpClient.newBuilder().addInterceptor(ETagInterceptor(etag)).build()
  }

  /**
   * Logs the request URL, connection and headers, then the response code, headers and elapsed
   * time; a difference of 2,500,000 ns prints as 2.5ms.
   */
  class LogInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
      val request = chain.request()

      val t1 = System.nanoTime()
      PwLog.v(TAG, String.format("Network request %s on %s%n%s",
          request.url(), chain.connection(), request.headers()))

      val response = chain.proceed(request)

      val t2 = System.nanoTime()
      PwLog.v(TAG, String.format(Locale.US, "Network response for %s in %.1fms%n%s\n%s",
          response.request().url(), (t2 - t1) / 1e6, response.code(), response.headers()))

      return response
    }
  }

  /**
   * Adds If-None-Match with the given ETag so an unchanged resource comes back as 304 instead of a
   * full body.
   */
  class ETagInterceptor(val etag: String) : Interceptor {
    companion object {
      private const val HEADER = "If-None-Match"
    }
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
      val requestBuilder = chain.request().newBuilder()
      if (etag.isNotEmpty()) {
        requestBuilder.addHeader(HEADER, etag)
      }
      val response: Response = chain.proceed(requestBuilder.build())
      return response
    }

  }
}
