/*
 * Prints as an empty CONFIG_GUIDE_PLAN list and holds no fields.
 */
package com.dorvofen.azul.wrapper

class ConfigGuidePlan {
    override fun toString(): String {
        return "CONFIG_GUIDE_PLAN = [\n]"
    }
}
