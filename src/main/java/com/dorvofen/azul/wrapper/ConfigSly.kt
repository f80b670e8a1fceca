package com.dorvofen.azul.wrapper

class ConfigSly {
    override fun toString(): String {
        return "CONFIG_SLY = [\n]"
    }
}
