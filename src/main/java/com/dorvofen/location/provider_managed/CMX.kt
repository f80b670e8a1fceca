package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonClass

/**
 * CMX settings of a building (cmxConfig); CMXJsonAdapter reads and writes it.
 */
@JsonClass(generateAdapter = true)
data class CMX(
    val confidenceFactor: Double = 0.0,
    val venueGuid: String,
    val floorIDMapping: Map<String, Int>,
    val minimalStationaryTime: Double,
    val maximumLingeringTime: Double
)
