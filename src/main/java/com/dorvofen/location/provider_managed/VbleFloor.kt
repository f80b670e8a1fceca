/*
 * Describes one floor by its id, its maasId and two corner maps of string keys to doubles.
 */
package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VbleFloor(
    val id: String,
    val maasId: Int,
    val upperLeft: Map<String, Double>,
    val lowerRight: Map<String, Double>
)
