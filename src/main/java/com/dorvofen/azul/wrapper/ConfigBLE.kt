package com.dorvofen.azul.wrapper

class ConfigBLE {
    override fun toString(): String {
        return "CONFIG_BLE = [\n]"
    }
}
