/*
 * Holds Prism settings as mutable @JvmField fields, with chirpTransformation a string that
 * defaults to one of the PCT constants declared in the class, and toString prints every mutable
 * field under CONFIG_PRISM, labelling floorIDMapping as floorIdMapping.
 */
package com.dorvofen.azul.wrapper

import java.util.Hashtable

class ConfigPrism {
    @JvmField var active: Boolean = false
    @JvmField var confidenceFactor: Double = 0.95
    @JvmField var floorId: Long = -1L
    @JvmField var movingMaxWindow: Double = 5.0
    @JvmField var stationaryMaxWindow: Double = 20.0
    @JvmField var referenceFile: String = ""
    @JvmField var testFile: String = ""
    @JvmField var euclideanMaxScore: Double = 999.0
    /**
     * A java.util.Hashtable here maps strings to strings and rejects null keys and values, unlike
     * the Long-valued maps in ConfigCMX and ConfigVble.
     */
    @JvmField var floorIDMapping: Hashtable<String, String> = Hashtable()
    val ChirpTransformation_PCT_Mean: String = "PCT_Mean"
    val ChirpTransformation_PCT_Median: String = "PCT_Median"
    val ChirpTransformation_PCT_Loudest: String = "PCT_Loudest"
    val ChirpTransformation_PCT_Weighted: String = "PCT_Weighted"
    /**
     * This line must follow the constants above, since initializers run in declaration order.
     */
    @JvmField var chirpTransformation: String = ChirpTransformation_PCT_Mean

    override fun toString(): String {
        return "CONFIG_PRISM = [\n" +
                "\tactive = $active\n" +
                "\tconfidenceFactor = $confidenceFactor\n" +
                "\tfloorId = $floorId\n" +
                "\tmovingMaxWindow = $movingMaxWindow\n" +
                "\tstationaryMaxWindow = $stationaryMaxWindow\n" +
                "\treferenceFile = $referenceFile\n" +
                "\ttestFile = $testFile\n" +
                "\teuclideanMaxScore = $euclideanMaxScore\n" +
                "\tchirpTransformation = $chirpTransformation\n" +
                "\tfloorIdMapping = $floorIDMapping\n" +
                "]"
    }
}
