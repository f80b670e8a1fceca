package com.dorvofen.mapping.internal.animation

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/**
 * This class manages the execution of animation request in a single threaded environment
 */
internal class AnimatorPool {

    private var pool: ScheduledExecutorService
    private var animationManager: AnimationManager

    init {
        // The executor is single threaded, so requests run one at a time in submission order.
        pool = Executors.newSingleThreadScheduledExecutor()
        animationManager = AnimationManager.getManager()
    }

    /**
     * Dispatches an animation request to [AnimationManager]
     */
    fun addTask(source: String, map: GoogleMap, cameraPosition: CameraPosition) {
        pool.execute { animationManager.animate(source, map, cameraPosition) }
    }

    /**
     * Dispatches an animation request to [AnimationManager]
     */
    fun addTask(source: String, map: GoogleMap, cameraPosition: CameraPosition, delay: Int) {
        pool.execute { animationManager.animate(source, map, cameraPosition, delay) }
    }

    /**
     * Dispatches a reset to [AnimationManager.reset]
     */
    fun addResetTask() {
        // This runs on the calling thread and is not queued behind pending pool tasks.
        animationManager.reset()
    }

    /**
     * Dispatches a animate event to [AnimationManager.animate]
     */
    fun animate() {
        pool.execute { animationManager.animate() }
    }

    /**
     * Tasks already submitted stay on the previous executor.
     */
    internal fun setPool(pool: ScheduledExecutorService) {
        this.pool = pool
    }

    internal fun setManager(manager: AnimationManager) {
        animationManager = manager
    }

    companion object {
        /**
         * Created lazily on first use and shares the AnimationManager singleton.
         */
        private val animatorPool: AnimatorPool by lazy { AnimatorPool() }
        @JvmStatic
        fun getPool() = animatorPool
    }
}
