/*
 * Holds GPS settings as public @JvmField fields, all zero or false by default, and toString prints
 * them under CONFIG_GPS with active first, in an order that differs from declaration.
 */
package com.dorvofen.azul.wrapper

class ConfigGPS {
    @JvmField var acceptanceRadius: Double = 0.0
    @JvmField var active: Boolean = false
    @JvmField var confidenceFactor: Double = 0.0
    @JvmField var maximumLingeringTime: Double = 0.0
    @JvmField var minimalAcquisitionTime: Double = 0.0

    override fun toString(): String {
        return "CONFIG_GPS = [\n" +
                "\tactive = $active\n" +
                "\tconfidenceFactor = $confidenceFactor\n" +
                "\tacceptanceRadius = $acceptanceRadius\n" +
                "\tminimalAcquisitionTime = $minimalAcquisitionTime\n" +
                "\tmaximumLingeringTime = $maximumLingeringTime\n" +
                "]"
    }
}
