/*
 * Holds one beacon's description, uuid and its numeric power, sampling and attenuation thresholds,
 * as read from and written to JSON through Moshi.
 */
package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Beacon(
    val description: String,
    val uuid: String,
    val beaconPortalPowerNearby: Int,
    val beaconPortalPowerDelta: Int,
    val minBeaconPower: Int,
    val maxBeaconPowerStdDev: Int,
    val minBeaconSamplesPerSecond: Double,
    val maxBeaconSampleBad: Double,
    val attenuation: Int
)
