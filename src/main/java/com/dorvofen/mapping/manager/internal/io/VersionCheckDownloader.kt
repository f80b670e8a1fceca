package com.dorvofen.mapping.manager.internal.io

import com.dorvofen.core.internal.JWTAuthInterceptor

import io.reactivex.Maybe
import io.reactivex.Single

/**
 * Download a File utility with version checking.
 */
internal interface VersionCheckDownloader {

    /**
     * Gets the data decryption key
     */
    fun getDecryptionKey(url: String, jwtAuthInterceptor: JWTAuthInterceptor): Single<String>

    /**
     * Downloads a file, given the etag of the existing version
     */
    fun download(sourceUrl: String, destinationPath: String, etag: String): Maybe<String>
}
