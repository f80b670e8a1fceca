package com.dorvofen.azul.wrapper

class ConfigIndoorAtlas {
    override fun toString(): String {
        return "CONFIG_INDOORATLAS = [\n]"
    }
}
