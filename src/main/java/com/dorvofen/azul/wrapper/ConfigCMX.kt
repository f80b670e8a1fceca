/*
 * Holds CMX settings as public @JvmField fields that start inactive, with zeroed numbers, a null
 * venueGuid and an empty floorIDMapping, and toString prints them in a block headed CONFIG_CMX.
 */
package com.dorvofen.azul.wrapper

class ConfigCMX {
    @JvmField var active: Boolean = false
    @JvmField var confidenceFactor: Double = 0.0
    @JvmField var maximumLingeringTime: Double = 0.0
    @JvmField var minimalStationaryTime: Double = 0.0
    @JvmField var venueGuid: String? = null
    /**
     * Typed as a read-only Map, so Kotlin callers replace the whole mapping rather than add
     * entries to it.
     */
    @JvmField var floorIDMapping: Map<String, Long> = HashMap()

    override fun toString(): String {
        return "CONFIG_CMX = [\n" +
                "\tactive = $active\n" +
                "\tvenueGuid = $venueGuid\n" +
                "\tconfidenceFactor = $confidenceFactor\n" +
                "\tminimalStationaryTime = $minimalStationaryTime\n" +
                "\tmaximumLingeringTime = $maximumLingeringTime\n" +
                "\tfloorIDMapping = $floorIDMapping\n" +
                "]"
    }
}
