/*
 * Declares an empty ConfigBLE type, holding no fields or behaviour.
 */
package com.dorvofen.azul.wrapper

class ConfigBLE
