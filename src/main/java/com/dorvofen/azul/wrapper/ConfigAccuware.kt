package com.dorvofen.azul.wrapper

class ConfigAccuware {
    override fun toString(): String {
        return "CONFIG_ACCUWARE = [\n]"
    }
}
