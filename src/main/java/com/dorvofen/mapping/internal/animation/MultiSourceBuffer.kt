package com.dorvofen.mapping.internal.animation

import java.util.LinkedHashSet
import java.util.concurrent.locks.ReentrantLock

/**
 * This class is a [Buffer] for [Movement] objects. Each [Movement.source] is a bucket for which
 * only one movement may be in that bucket. If an existing [Movement] exists in that bucket it is
 * replaced upon addition. In addition, buckets are maintained using a FIFO based order.
 */
internal class MultiSourceBuffer : Buffer {

    /**
     * This keeps every source ever added, in rotation order. Only movements holds pending items.
     */
    private val sources = LinkedHashSet<String>()
    private val movements = mutableMapOf<String, Movement>()
    private val lock = ReentrantLock()

    /**
     * Allows external objects to add [Movement] to this buffer. The [Movement.source] is used as a
     * buckets.
     *
     * @param item object being placed into the buffer
     * @see [Buffer]
     */
    override fun add(item: Movement) {
        if (lock.tryLock()) {
            try {
                sources.add(item.source)
                // A new movement from the same source replaces the pending one. Re-adding an
                // existing source does not change its place in the set.
                movements.put(item.source, item)
            } finally {
                lock.unlock()
            }
        }
    }


    /**
     * Retrieves the next [Movement] that should be process. After retrieving a movement, that
     * [Movement] may not exist until it is re-added to this buffer again.
     *
     * @see [Buffer]
     */
    override fun consume(): Movement? {
        var movement: Movement? = null
        if (lock.tryLock()) {
            try {
                // Empty buckets return null and rotate to the end. For example, with sources [raw,
                // location] and only location pending, the first pass returns null and leaves
                // [location, raw]. The second pass returns the location movement and leaves [raw,
                // location].
                do {
                    movement = getNextMovement()
                } while (movement == null && movements.isNotEmpty())
            } finally {
                lock.unlock()
            }
        }
        return movement
    }

    /**
     * Retrieves the next [Movement] using a first-in-first-out ordering structure. The first source
     * is removed from [sources] and re-added at the end, while its movement is removed from
     * [movements]. That behavior ensures first in first out ordering.
     */
    private fun getNextMovement(): Movement? {
        // Moving the front source to the back gives each bucket a turn in order.
        val nextSource = sources.first().apply {
            sources.remove(this)
        }
        return movements.remove(nextSource).apply {
            sources.add(nextSource)
        }
    }
}
