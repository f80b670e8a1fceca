/*
 * GPS setting whose acceptanceRadius falls back to 35 when unset.
 */
package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GpsConfig(val acceptanceRadius: Int = 35)
