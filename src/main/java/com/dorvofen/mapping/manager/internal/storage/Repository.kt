package com.dorvofen.mapping.manager.internal.storage

import java.io.File

/**
 * Class for building related paths.
 */
interface Repository {
    /**
     * Root folder
     */
    val root: String

    /**
     * Folder that downloaded building bundles are stored in
     */
    val downloadBase: String

    fun getBuildingBase(buildingId: Long): String

    /**
     * Zip archive holding a building's downloaded bundle, kept under downloadBase.
     */
    fun getBundle(buildingId: Long): File
}
