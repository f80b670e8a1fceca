/*
 * Holds mutable audit settings as public @JvmField fields, so Java callers read and write them
 * directly without getters, and toString renders every field as a tab-indented block headed
 * CONFIG_AUDIT.
 */
package com.dorvofen.azul.wrapper

class ConfigAudit {
    @JvmField var active: Boolean = true
    @JvmField var minBeaconPower: Float = -100f
    @JvmField var queueSize: Long = 15
    @JvmField var beaconsRequiredForBleNav: Long = 2
    @JvmField var beaconsRequiredForFloor: Long = 3
    @JvmField var queueSizeForBleNav: Float = 6f
    /**
     * queueSizeForFloor copies the value of queueSizeForBleNav once, at construction, so later
     * changes to queueSizeForBleNav do not carry over to it.
     */
    @JvmField var queueSizeForFloor: Float = queueSizeForBleNav
    @JvmField var minBleNavMean: Float = -93f
    @JvmField var minBleNavMax: Float = -88f
    @JvmField var delayForBleNavChange: Float = 3f
    @JvmField var watchmanUuid: String = ""

    /**
     * Lists all eleven fields in declaration order, one tab-indented line each.
     */
    override fun toString(): String {
        return "CONFIG_AUDIT = [\n" +
                "\tactive = $active\n" +
                "\tminBeaconPower = $minBeaconPower\n" +
                "\tqueueSize = $queueSize\n" +
                "\tbeaconsRequiredForBleNav = $beaconsRequiredForBleNav\n" +
                "\tbeaconsRequiredForFloor = $beaconsRequiredForFloor\n" +
                "\tqueueSizeForBleNav = $queueSizeForBleNav\n" +
                "\tqueueSizeForFloor = $queueSizeForFloor\n" +
                "\tminBleNavMean = $minBleNavMean\n" +
                "\tminBleNavMax = $minBleNavMax\n" +
                "\tdelayForBleNavChange = $delayForBleNavChange\n" +
                "\twatchmanUuid = $watchmanUuid\n" +
                "]"
    }
}
