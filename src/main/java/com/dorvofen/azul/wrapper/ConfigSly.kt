/*
 * Declares an empty ConfigSly type with no fields or methods.
 */
package com.dorvofen.azul.wrapper

class ConfigSly
