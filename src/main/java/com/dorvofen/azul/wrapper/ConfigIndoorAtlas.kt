/*
 * Declares an empty ConfigIndoorAtlas type with no members at all.
 */
package com.dorvofen.azul.wrapper

class ConfigIndoorAtlas
