package com.dorvofen.mapping.manager.internal.io

import io.reactivex.Completable

/**
 * Download a File utility
 */
internal interface Downloader {

    /**
     * Downloads a file
     */
    fun download(sourceUrl: String, destinationPath: String): Completable
}
