package com.dorvofen.mapping.internal.animation

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition

/**
 * A class which contains information needed to animate the GoogleMap
 * @param source created from, check static values within AnimationManager
 * @param map GoogleMap used for animation
 * @param cameraPosition target camera position
 * @param delay amount of time for this movement (ms)
 */
internal data class Movement(val source: String, val map: GoogleMap, val cameraPosition: CameraPosition, val delay: Int)
