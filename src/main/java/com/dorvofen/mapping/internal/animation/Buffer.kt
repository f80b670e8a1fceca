package com.dorvofen.mapping.internal.animation

/**
 *  This is an interface for which [Movement] are added to be managed for animation. This interface
 *  provides base functions that must be adhere to by implementors.
 */
internal interface Buffer {
    fun add(item: Movement)
    /**
     * Returns null when no movement is pending.
     */
    fun consume(): Movement?
}
