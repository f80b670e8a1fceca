/*
 * Holds four named corner maps of string keys to doubles, which Moshi reads and writes as JSON.
 */
package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReferencePoints(
    val bottomLeft: Map<String, Double>,
    val topRight: Map<String, Double>,
    val bottomRight: Map<String, Double>,
    val topLeft: Map<String, Double>
)
