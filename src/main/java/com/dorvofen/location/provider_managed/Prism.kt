/*
 * Holds a prism configuration read from JSON: its floors, a confidence factor, an acceptance
 * radius and four window limits.
 */
package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Prism(
    val floors: List<PrismFloor>,
    val confidenceFactor: Double,
    val acceptanceRadius: Long,
    val movingMaxWindow: Double,
    val stationaryMaxWindow: Double,
    val elmMovingMaxWindow: Double,
    val elmStationaryMaxWindow: Double,
)
