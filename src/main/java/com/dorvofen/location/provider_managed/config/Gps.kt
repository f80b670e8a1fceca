package com.dorvofen.location.provider_managed.config

import com.squareup.moshi.JsonClass

/**
 * GPS settings of a building (gpsConfig); GpsJsonAdapter reads and writes it.
 */
@JsonClass(generateAdapter = true)
data class Gps(
    val confidenceFactor: Double,
    val acceptanceRadius: Double,
    val defaultFloorId: Int
)
