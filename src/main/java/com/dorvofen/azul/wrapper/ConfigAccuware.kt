/*
 * Declares an empty ConfigAccuware type with no fields or methods.
 */
package com.dorvofen.azul.wrapper

class ConfigAccuware
