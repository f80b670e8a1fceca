/*
 * Describes one prism floor; only uuids lacks a default, so JSON must supply it.
 */
package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PrismFloor(
    val euclideanMaxScore: Double = 0.0,
    val maasId: Long = 0,
    val id: Long = 0,
    val uuids: List<String>
)
