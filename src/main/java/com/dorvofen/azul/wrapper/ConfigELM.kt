/*
 * Holds ELM settings as mutable fields, where stationaryBehavior and selectionType are plain
 * strings whose defaults come from the string constants declared alongside them, and toString
 * prints the six mutable fields under CONFIG_ELM.
 */
package com.dorvofen.azul.wrapper

class ConfigELM {
    @JvmField var movingMaxWindow: Double = 5.0
    @JvmField var stationaryMaxWindow: Double = 30.0
    val ELMStationaryBehaviorType_AS_IF_MOVING = "AS_IF_MOVING"
    val ELMStationaryBehaviorType_LOCK_IN_PLACE = "LOCK_IN_PLACE"
    val ELMStationaryBehaviorType_AVG_ALL = "AVG_ALL"
    val ELMStationaryBehaviorType_AVG_WITHIN_N_OF_STOP = "AVG_WITHIN_N_OF_STOP"
    val ElmSelectionType_EST_Mean = "EST_Mean"
    val ElmSelectionType_EST_MostConfident = "EST_MostConfident"
    /**
     * The constants above must stay declared before this line, because property initializers run
     * top to bottom.
     */
    @JvmField var stationaryBehavior: String = ELMStationaryBehaviorType_AVG_ALL
    @JvmField var selectionType: String = ElmSelectionType_EST_Mean
    @JvmField var inclusionRadius: Int = 3
    @JvmField var defaultFloorId: Long = -1L

    override fun toString(): String {
        return "CONFIG_ELM = [\n" +
                "\tmovingMaxWindow = $movingMaxWindow\n" +
                "\tstationaryMaxWindow = $stationaryMaxWindow\n" +
                "\tstationaryBehavior = $stationaryBehavior\n" +
                "\tselectionType = $selectionType\n" +
                "\tinclusionRadius = $inclusionRadius\n" +
                "\tdefaultFloorId = $defaultFloorId\n" +
                "]"
    }
}
