package com.dorvofen.mapping.internal.animation

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * This class manages animation requests and processes them accordingly. Each Movement is bucketed
 * by there source. The last type of Movement to be added to a bucket will replace any existing
 * buffered movement. This class manages the use of the [Buffer] and [MapAnimator]. For example it
 * determines when to request the next [Movement] from the [Buffer] for the [MapAnimator] to process.
 */
internal class AnimationManager private constructor() {

    interface AnimationListener {
        fun onFinish()
        fun onCancel()
    }

    private val buffer: Buffer = MultiSourceBuffer()
    private val lock = ReentrantLock()
    private var isProcessing = false
    private var mapAnimator = MapAnimator()

    /**
     * Adds an animation request based on the provided source. A source is used as a bucket for any
     * movements that come from the same origin
     *
     * @param source origin where animation data came from
     * @param map animation data
     */
    fun animate(source: String, map: GoogleMap, cameraPosition: CameraPosition) {
        animate(source, map, cameraPosition, DEFAULT_DELAY)
    }


    /**
     * Adds an animation request based on the provided source. A source is used as a bucket for any
     * movements that come from the same origin
     *
     * @param source origin where animation data came from
     * @param map animation data
     * @param delay desired animation time
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun animate(source: String, map: GoogleMap, cameraPosition: CameraPosition, delay: Int) {
        val movement = Movement(source, map, cameraPosition, delay)
        buffer.add(movement)
        animate()
    }

    /***
     * Triggers retrieving the next movement from the buffer and animating the map to that location
     */
    fun animate() {
        // lock waits while another thread holds the lock, so the trigger is never skipped and a
        // newly buffered movement is always picked up.
        lock.withLock {
            // Only one animation runs at a time. isProcessing stays true until the animator
            // reports finish or cancel, or the buffer turns out to be empty.
            if (!isProcessing) {
                setProcessing(true)
                process()
            }
        }
    }

    private fun postAnimate() {
        // The next step goes through the pool so the buffer is read on its single thread, not on
        // the main thread that delivers the map callback.
        AnimatorPool.getPool().animate()
    }

    /**
     * Gets the next [Movement] and animates the map to it, or stops processing when none is left
     */
    private fun process() {
        val movement = buffer.consume()
        if (movement == null) {
            // Nothing is buffered, so the next added movement starts processing again.
            setProcessing(false)
        } else {
            mapAnimator.animateTo(movement, object : AnimationListener{
                override fun onFinish() {
                    reset()
                    postAnimate()
                }
                override fun onCancel() {
                    // After a cancel no next animate is posted, so buffered movements wait for the
                    // next animate call.
                    reset()
                }
            })
        }
    }

    internal fun setProcessing(isProcessing: Boolean) {
        this.isProcessing = isProcessing
    }

    internal fun setMapAnimator(mapAnimator: MapAnimator) {
        this.mapAnimator = mapAnimator
    }

    /**
     * [isProcessing] is marked as false to indicate that the animation can start again
     */
    fun reset() {
        // This takes the blocking lock so the flag is not cleared in the middle of the check and
        // set in animate.
        lock.withLock {
            isProcessing = false
        }
    }

    companion object {
        /**
         * Default animation duration in milliseconds, passed on to animateCamera.
         */
        private const val DEFAULT_DELAY = 500
        /**
         * Source keys act as buffer buckets and select how MapAnimator builds the camera position.
         */
        const val SRC_RAW = "raw"
        const val SRC_LOCATION = "location"
        const val SRC_MANAGED = "managed"
        private val animationManager: AnimationManager by lazy { AnimationManager() }
        @JvmStatic
        fun getManager() = animationManager
    }
}
