/*
 * Declares an empty ConfigTrey type, holding no fields or behaviour.
 */
package com.dorvofen.azul.wrapper

class ConfigTrey
