/*
 * Pairs a success flag with a Long named entryRemoved.
 */
package com.dorvofen.mapping.manager

internal data class Result(val success: Boolean,
                  val entryRemoved: Long)
