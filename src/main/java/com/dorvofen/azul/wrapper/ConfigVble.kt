/*
 * Holds VBLE settings, where type picks between the companion's BEACONPOINT and MIST codes and
 * referencePointsMapping nests a map of IndoorLocation by string key under each Long key.
 */
package com.dorvofen.azul.wrapper

import com.dorvofen.location.provider_managed.wrapper.IndoorLocation

class ConfigVble {
    @JvmField var active: Boolean = false
    @JvmField var confidenceFactor: Double = 0.0
    @JvmField var mobileSdkKey: String? = null
    @JvmField var type: Int = BEACONPOINT
    @JvmField var floorIDMapping: Map<String, Long> = HashMap()
    @JvmField var referencePointsMapping: @JvmSuppressWildcards Map<Long, Map<String, IndoorLocation>> = HashMap()

    companion object {
        const val BEACONPOINT: Int = 0
        @JvmField var MIST: Int = 1
    }

    /**
     * Any type other than BEACONPOINT prints as MIST, including values that match neither code.
     */
    override fun toString(): String {
        return "CONFIG_VBLE = [\n" +
               "\ttype = ${if(type == BEACONPOINT) "BEACONPOINT" else "MIST"}\n" +
               "\tactive = $active\n" +
               "\tconfidenceFactor = $confidenceFactor\n" +
               "\tmobileSdkKey = $mobileSdkKey\n" +
               "\tfloorIDMapping = $floorIDMapping\n" +
               "\treferencePointsMapping = $referencePointsMapping\n" +
               "]"
    }
}
