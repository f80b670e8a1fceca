/*
 * Floor with an id, a level and reference points, all required.
 */
package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Floor(val id: Int, val level: Int, val referencePoints: ReferencePoints)
