/*
 * Holds, per floor in step, the fingerprint file keyed by floor id, that id as a Long, and the
 * file's name.
 */
package com.dorvofen.location.provider_managed.internal

import java.io.File

data class BuildingFingerprints(
  val floorMap: MutableMap<Int, File> = mutableMapOf(),
  var floorIds: MutableList<Long> = mutableListOf(),
  val fileNames: MutableList<String> = mutableListOf()
)
