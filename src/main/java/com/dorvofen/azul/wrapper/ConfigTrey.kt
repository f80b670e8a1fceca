package com.dorvofen.azul.wrapper

class ConfigTrey {
    override fun toString(): String {
        return "CONFIG_TREY = [\n]"
    }
}
