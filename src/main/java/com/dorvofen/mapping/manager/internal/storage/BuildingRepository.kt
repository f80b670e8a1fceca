/*
 * Builds storage paths under rootDir with the platform separator: each building gets a folder
 * under bundles, and downloaded bundles go into bundles/downloads.
 */
package com.dorvofen.mapping.manager.internal.storage

import java.io.File

class BuildingRepository(private val rootDir: String) : Repository {

    override val root: String
        get() = rootDir

    override fun getBuildingBase(buildingId: Long): String {
        return "$rootDir$SEPARATOR${BASE_BUILDINGS_PATH}$SEPARATOR${buildingId}"
    }

    override val downloadBase: String = "$rootDir$SEPARATOR${BASE_BUILDINGS_PATH}${SEPARATOR}downloads"

    override fun getBundle(buildingId: Long): File {
        // With rootDir /data and id 42 on Unix, this is /data/bundles/downloads/42.zip.
        return File("$downloadBase$SEPARATOR${buildingId}.zip")
    }

    companion object {
        private val SEPARATOR: String = File.separator
        private const val BASE_BUILDINGS_PATH = "bundles"
    }
}
