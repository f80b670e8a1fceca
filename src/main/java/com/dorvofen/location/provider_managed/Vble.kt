/*
 * Holds a confidence factor, a key string and a list of floors. If type is not supplied, it
 * defaults to ConfigVble.MIST.
 */
package com.dorvofen.location.provider_managed

import com.dorvofen.azul.wrapper.ConfigVble
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Vble(
    val confidenceFactor: Double,
    val mobileSdkKey: String,
    val floors: List<VbleFloor>,
    val type: Int = ConfigVble.MIST
)
