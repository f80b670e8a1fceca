package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonClass

/**
 * Object for storing an accelerometer's configuration data
 *
 * @property xScaleFactor scale factor for the X axis
 * @property yScaleFactor scale factor for the Y axis
 * @property zScaleFactor scale factor for the Z axis
 * @property normalizedCoefficient normalization coefficient, 9.8 by default
 * @constructor Generates an AccelerometerConfig
 */
@JsonClass(generateAdapter = true)
data class AccelerometerConfig(
    val xScaleFactor: Float = 0f,
    val yScaleFactor: Float = 0f,
    val zScaleFactor: Float = 0f,
    val normalizedCoefficient: Float = 9.8f
)
