/*
 * Holds five float settings, each defaulting to 0.0 when constructed without that argument.
 */
package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BleConfiguration(
    val valHigh: Float = 0.0f,
    val valMidHigh: Float = 0.0f,
    val valMidLow: Float = 0.0f,
    val valLow: Float = 0.0f,
    val valBoost: Float = 0.0f
)
