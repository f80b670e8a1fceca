/*
 * Turns each Movement into a camera animation on a GoogleMap. animateTo posts the work to handler,
 * where handleMovement picks the target position and animateCamera runs for movement.delay
 * milliseconds, then reports finish or cancel to the listener.
 */
package com.dorvofen.mapping.internal.animation

import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition

/**
 *  This class animates GoogleMap using CameraUpdates. Each camera update is based on data
 *  contained in a [Movement]
 */
internal class MapAnimator {

    /**
     * Bound to the main looper, so camera work posted here runs on the main thread.
     */
    private var handler = Handler(Looper.getMainLooper())

    fun animateTo(movement: Movement, listener: AnimationManager.AnimationListener) {
        handler.post {
            val update = CameraUpdateFactory
                .newCameraPosition(handleMovement(movement))

            movement.map.animateCamera(update, movement.delay, object : GoogleMap.CancelableCallback {
                override fun onFinish() {
                    listener.onFinish()
                }

                /*
                 * onCancel will automatically be trigger if the animation is canceled by the user.
                 */
                override fun onCancel() {
                    listener.onCancel()
                }
            })
        }
    }

    internal fun handleMovement(movement: Movement): CameraPosition {
        val cameraPositionBuilder: CameraPosition.Builder
        // Managed and raw sources keep the map's current target, zoom and tilt and take only the
        // bearing; e.g. bearing 90 with zoom 10 on a map at zoom 15 gives zoom 15, bearing 90.
        // Other sources use the movement's position as is.
        when (movement.source) {
            AnimationManager.SRC_MANAGED,
            AnimationManager.SRC_RAW -> {
                cameraPositionBuilder = CameraPosition.builder(movement.map.cameraPosition)
                    .bearing(movement.cameraPosition.bearing)
            }
            else -> {
                cameraPositionBuilder = CameraPosition.builder(movement.cameraPosition)
            }
        }
        return cameraPositionBuilder.build()
    }

    internal fun setHandler(handler: Handler) {
        this.handler = handler
    }

    companion object {
        private val TAG = MapAnimator::class.java.simpleName
    }
}
