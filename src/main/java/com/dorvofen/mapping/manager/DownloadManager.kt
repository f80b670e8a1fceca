package com.dorvofen.mapping.manager

import android.content.Context

import com.dorvofen.core.PwCoreSession
import com.dorvofen.core.PwLog
import com.dorvofen.core.internal.BaseUrl
import com.dorvofen.core.internal.JWTAuthInterceptor
import com.dorvofen.mapping.manager.internal.io.NetworkDownloader
import com.dorvofen.mapping.manager.internal.io.ResourceReader
import com.dorvofen.mapping.manager.internal.io.VersionCheckDownloaderImpl
import com.dorvofen.mapping.manager.internal.util.DisposablesManager

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableMaybeObserver
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Locale

/**
 * Downloads building bundles, their decryption keys and floor SVG files.
 * @param[baseDir] The base storage cache.
 */
internal class DownloadManager(private val baseDir: String) {
    /**
     * Created on first use, the first time an SVG has to come from the network.
     */
    private val downloader by lazy { NetworkDownloader() }

    /**
     * Downloads the building bundle from the building source url and then fetches its decryption key.
     * @param buildingId The current building id
     * @param sourceUrl The source Url of the building
     * @return the decryption key, or completes empty when the building is already cached.
     */
    fun downloadBuilding(buildingId: Long, sourceUrl: String, prefCache: SharedPreferenceCache,
            jwtAuthInterceptor: JWTAuthInterceptor): Maybe<String> {
        // The emitter is resolved from the nested observers; their subscriptions are registered
        // with DisposablesManager.
        return Maybe.create { emitter ->
            if (isCached(buildingId, prefCache)) {
                PwLog.d(TAG, "A version of this building is already cached")
            }

            // Empty when nothing is stored for this building; isCached relies on that.
            val etag: String = getETag(buildingId, prefCache)
            val versionCheckDownloader = VersionCheckDownloaderImpl()

            // download data
            val buildingDownload: Maybe<String> =
                    versionCheckDownloader.download(sourceUrl, getBundleDestination(buildingId),
                            etag)
            // Built up front but subscribed only after the bundle download succeeds, so no key
            // request is made when the bundle is unchanged.
            val decryptionKeyDownload: Single<String> =
                    versionCheckDownloader.getDecryptionKey(getDecryptionKeyUrl(), jwtAuthInterceptor)

            // bundle download
            val downloadObserver = buildingDownload
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeWith(object : DisposableMaybeObserver<String>() {
                        override fun onSuccess(newTag: String) {
                            PwLog.v(TAG,
                                    "New building bundle for building id $buildingId , etag = $newTag")

                            PwLog.v(TAG, "Bundle download complete. Getting key...")

                            // once the bundle is downloaded, fetch its decryption key
                            val keyObserver = decryptionKeyDownload
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(Schedulers.io())
                                    .subscribeWith(object : DisposableSingleObserver<String>() {
                                        override fun onSuccess(key: String) {
                                            PwLog.v(TAG, "Key retrieval success")
                                            // etag and cache management
                                            prefCache.write(buildingId.toString(), newTag)
                                            emitter.onSuccess(key)
                                        }

                                        override fun onError(e: Throwable) {
                                            PwLog.v(TAG,
                                                    "Error while trying to get key for building id $buildingId ")
                                            emitter.onError(e)
                                        }

                                    })
                            DisposablesManager.manager.add(keyObserver)
                        }

                        // The bundle download finished without a new etag, which the method
                        // contract treats as the building already being cached; the result
                        // completes empty with no key.
                        override fun onComplete() {
                            PwLog.v(TAG, "Building cached..")
                            emitter.onComplete()
                        }

                        override fun onError(e: Throwable) {
                            PwLog.v(TAG, "Error during building download. ${e.message}")
                            emitter.onError(e)
                        }
                    })
            DisposablesManager.manager.add(downloadObserver)
        }
    }

    internal fun getDecryptionKeyUrl(): String {
         // The %s takes "-dev" for DEV, "-stage" for STAGE and an empty string for any other
         // environment.
         return BaseUrl.of(String.format(Locale.US,
                BUNDLE_DECRYPT_URL_FORMAT,
                when (PwCoreSession.getInstance().environment) {
            PwCoreSession.Environment.DEV -> "-dev"
            PwCoreSession.Environment.STAGE -> "-stage"
            else -> ""
        }))
    }

    /**
     * Returns the full system path to the building bundle.zip
     * @param buildingId
     */
    internal fun getBundleDestination(buildingId: Long): String {
        // With baseDir "/cache" and id 42 this gives "/cache/42.zip", next to the "/cache/42"
        // directory used for SVG files.
        return "$baseDir${File.separator}$buildingId.zip"
    }

    internal fun isCached(buildingId: Long, prefCache: SharedPreferenceCache): Boolean {
        return (getETag(buildingId, prefCache).isNotEmpty())
    }

    internal fun getETag(buildingId: Long, prefCache: SharedPreferenceCache): String {
        return prefCache.read(buildingId.toString())
    }


    /**
     * Downloads the SVG files from the given network buildings
     * @param[context] A context for reading files and resources
     * @param[building] A building with network metadata about floors
     * @return The merged downloads of the SVG files that had to be fetched from the network, or null if none
     */
    @SuppressWarnings("checkResult")
    fun downloadSvgs(context: Context, building: NetworkBuilding): Completable? {
        // we need a resource reader to check resources if the file is not cached
        val resourceReader = ResourceReader()
        var svgDownload: Completable? = null
        val nonResourcedFloors = ArrayList<NetworkFloor>()
        for (floor in building.floors) {
            val resources = floor.resources
            // Floors without resources are collected and removed after the loop, because the loop
            // iterates over the same list.
            if (resources == null || resources.isEmpty()) {
                nonResourcedFloors.add(floor)
                continue
            }

            // only the first resource of the floor is used

            val networkFloorResource = resources[0]
            // A floor whose URL yields no file name is skipped but kept in building.floors.
            val fileName = getResourceName(networkFloorResource) ?: continue
            val path = getDestinationPath(building.id, fileName)
            // Only the file's existence is checked, not its contents or age.
            if (isFileCached(building.id, fileName)) {
                PwLog.v(TAG, "File  $fileName already cached ")
                networkFloorResource.svgResolved = FileUtils.stringFromFile(path)
            } else {
                PwLog.v(TAG, "File $fileName not cached. Getting from resources/downloading")

                // first lets try resources
                val fileInputStream = resourceReader.getResourceAsStream(context, fileName)
                if (fileInputStream != null) {
                    PwLog.d(TAG, "Svg read from resources and cached: " +
                            resourceReader.saveResource(fileInputStream,
                                    File(getDestinationPath(building.id, fileName))) + " ")
                    networkFloorResource.svgResolved = FileUtils.stringFromFile(path)

                } else {
                    // svgResolved is filled from the saved file as part of the download itself, so
                    // it is set once the merged Completable completes (before the building options
                    // copy it) and each SVG is fetched once.
                    val newDownload = downloader.download(networkFloorResource.svgUrl, path)
                            .doOnComplete {
                                PwLog.d(TAG, "Download complete for : $fileName ")
                                networkFloorResource.svgResolved = FileUtils.stringFromFile(path)
                            }
                    // The first download seeds the result and later ones are merged in, so the
                    // returned Completable completes once every merged download completes.
                    if (svgDownload == null) {
                        svgDownload = newDownload
                    } else {
                        svgDownload = svgDownload?.mergeWith(newDownload)
                    }
                }
            }
        }

        // cleanup the non-resource files
        building.floors.removeAll(nonResourcedFloors)
        // Null when every floor was found in the cache or in the bundled resources.
        return svgDownload
    }

    private fun getResourceName(resource: NetworkFloorResource): String? {

        if (resource.svgUrl == null) {
            return null
        }
        // get the resource filename
        val lastIndexOfSlash = resource.svgUrl!!.lastIndexOf(File.separator)
        if (lastIndexOfSlash != -1) {
            // returns the substring from lastIndexOf to the end
            return resource.svgUrl!!.substring(lastIndexOfSlash + 1)
        }

        // A URL with no separator gives null, and the floor is skipped.
        return null
    }

    private fun isFileCached(buildingId: Long, fileName: String): Boolean {
        val path = getDestinationPath(buildingId, fileName)
        return File(path).exists()
    }

    private fun getDestinationPath(buildingId: Long, fileName: String): String {
        // With baseDir "/cache", id 42 and "f1.svg" this gives "/cache/42/f1.svg".
        return "$baseDir${File.separator}$buildingId${File.separator}$fileName"
    }

    companion object {
        private val TAG = DownloadManager::class.java.simpleName

        private val BUNDLE_DECRYPT_URL_FORMAT = "https://map-api%s.dorvofen.com/v3.0/keys"
    }
}
