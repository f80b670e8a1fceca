/*
 * Compass setting whose sensitivity falls back to 40 when unset.
 */
package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CompassConfig(val sensitivity: Int = 40)
