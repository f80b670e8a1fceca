/*
 * Matches a device position against the maneuvers of one RouteOptions to find which maneuver it
 * belongs to, and snaps a position to a route's nearest point. findDistance measures in meters
 * with Location.distanceBetween and returns Float.MAX_VALUE when either point is null or the call
 * throws, so such pairs never win a minimum search. The three position methods return an index
 * into route.maneuvers or -1, and getManeuver maps an index back to its maneuver. shouldSwitch,
 * isMandatorySwitch and isManeuverSwitch are stateless checks a caller combines to decide when to
 * change the current maneuver.
 */
package com.dorvofen.mapping.bluedot

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import com.dorvofen.core.PwLog
import com.dorvofen.mapping.model.Point
import com.dorvofen.mapping.model.PointOptions
import com.dorvofen.mapping.model.Route
import com.dorvofen.mapping.model.RouteManeuverOptions
import com.dorvofen.mapping.model.RouteOptions

class RouteNavigator(private val route: RouteOptions) {
    fun findDistance(latLngFirst: LatLng?, latLngSecond: LatLng?): Float {
        var distance = Float.MAX_VALUE
        if (latLngFirst != null && latLngSecond != null) {
            try {
                // A one-element array is enough because distanceBetween writes the distance into
                // index 0.
                val results = FloatArray(1)
                Location.distanceBetween(
                    latLngFirst.latitude, latLngFirst.longitude,
                    latLngSecond.latitude, latLngSecond.longitude, results
                )
                distance = results[0]
            } catch (e: Exception) {
                // On failure the error is logged and distance stays Float.MAX_VALUE.
                PwLog.e(TAG, "Error while finding dist between points: " + e.message, e)
            }
        }
        return distance
    }

    /**
     * Returns the index of the maneuver that holds the nearest point on the same floor. It returns
     * -1 for a null location or when no maneuver matches, and on a tie the strict comparison keeps
     * the earlier maneuver.
     */
    fun getClosestManeuverPosition(location: Location?): Int {
        var minimumDistance = Float.MAX_VALUE
        var index = -1
        if (location != null) {
            val locationLatLng = LatLng(location.latitude, location.longitude)
            val turns = route.maneuvers
            // The counter advances for every maneuver, including ones on other floors, so the
            // result stays a valid index into route.maneuvers.
            var i = 0
            for (maneuverOptions in turns) {
                if (onSameFloor(location, maneuverOptions)) {
                    for (pointOptions in maneuverOptions.points) {
                        val distance = findDistance(locationLatLng, pointOptions.location)
                        if (distance < minimumDistance) {
                            index = i
                            minimumDistance = distance
                        }
                    }
                }
                i++
            }
        }
        return index
    }

    /**
     * Callers must check for -1 from the position methods before calling this, because indexing
     * with -1 throws.
     */
    fun getManeuver(position: Int): RouteManeuverOptions {
        return route.maneuvers[position]
    }

    /**
     * A location with no extras, or no floor id extra, counts as being on every floor.
     */
    private fun onSameFloor(location: Location, maneuverOptions: RouteManeuverOptions): Boolean {
        val extras = location.extras
        return extras == null || !extras.containsKey("com.dorvofen.location.LocationExtras.FloorId") || extras.getLong(
            "com.dorvofen.location.LocationExtras.FloorId"
        ) == maneuverOptions.floorId
    }

    /**
     * The timestamp is epoch milliseconds; a timestamp 600 ms old gives true, and one exactly 500
     * ms old gives false.
     */
    fun shouldSwitch(timestamp: Long): Boolean {
        return System.currentTimeMillis() - timestamp > TIME
    }

    /**
     * True for a jump of four or more maneuvers in either direction; for example, 2 to 6 is true
     * and 2 to 5 is false.
     */
    fun isMandatorySwitch(currentPosition: Int, newPosition: Int): Boolean {
        return Math.abs(currentPosition - newPosition) >= 4
    }

    fun isManeuverSwitch(currentPosition: Int, newPosition: Int): Boolean {
        return currentPosition != newPosition
    }

    /**
     * Works on the Route passed in, not this navigator's RouteOptions.
     */
    fun snap(route: Route, latLng: LatLng): LatLng? {
        val nodes: MutableList<Point> = ArrayList()
        nodes.addAll(route.points)
        var minimumNode: Point? = null
        var minDistance = Float.MAX_VALUE
        for (node in nodes) {
            val distance = findDistance(latLng, node.location)
            if (distance < minDistance) {
                minimumNode = node
                minDistance = distance
            }
        }
        // Null when the route has no points.
        return minimumNode?.location
    }

    /**
     * Treats each pair of consecutive points in a non-turn maneuver as a segment and returns the
     * index of the maneuver whose segment is nearest. Turn maneuvers are skipped but still
     * counted.
     */
    fun getPosition(latLng: LatLng): Int {
        var closestDistance = Double.MAX_VALUE
        val turns = route.maneuvers
        var i = 0
        var position = -1
        for (maneuverOptions in turns) {
            if (!maneuverOptions.isTurnManeuver) {
                val pointOptions = maneuverOptions.points
                // A maneuver with fewer than two points gives an empty range and adds no segment.
                for (j in 0 until pointOptions.size - 1) {
                    val option1 = pointOptions[j]
                    val option2 = pointOptions[j + 1]
                    val distance = segmentDistance(option1, option2, latLng)
                    if (distance < closestDistance) {
                        closestDistance = distance
                        position = i
                    }
                }
            }
            i++
        }
        return position
    }

    private fun segmentDistance(
        firstPoint: PointOptions,
        secondPoint: PointOptions,
        latLng: LatLng
    ): Double {
        // Distance in meters from the point to the segment between the two point locations.
        return PolyUtil.distanceToLine(
            latLng, firstPoint.location,
            secondPoint.location
        )
    }

    /**
     * Returns the first non-turn maneuver with a segment that the point lies on, stopping at the
     * first match, and -1 if there is none.
     */
    fun getPositionBySegment(latLng: LatLng): Int {
        val turns = route.maneuvers
        var i = 0
        for (maneuverOptions in turns) {
            if (!maneuverOptions.isTurnManeuver) {
                val pointOptions = maneuverOptions.points
                for (j in 0 until pointOptions.size - 1) {
                    val option1 = pointOptions[j]
                    val option2 = pointOptions[j + 1]
                    if (onSegment(latLng, option1, option2)) {
                        return i
                    }
                }
            }
            i++
        }
        return -1
    }

    /**
     * Projects the ends and the point to Mercator world coordinates at zoom 0 and builds y = slope
     * * x + intercept. It rejects points outside the segment's x span, then compares the line's y
     * at the point's x with the point's projected y using exact equality.
     */
    private fun onSegment(
        latLng: LatLng,
        firstPoint: PointOptions?,
        secondPoint: PointOptions?
    ): Boolean {
        val firstLoc = firstPoint?.location
        val secondLoc = secondPoint?.location
        if (firstLoc != null && secondLoc != null) {
            val projectedX = lon2x(firstLoc.longitude)
            val projectedY = lat2y(firstLoc.latitude)
            val projectedX2 = lon2x(secondLoc.longitude)
            val projectedY2 = lat2y(secondLoc.latitude)
            val deltaX = projectedX2 - projectedX
            // Segments with equal longitudes have no finite slope and are reported as not
            // containing the point.
            if (deltaX == 0.0) {
                return false
            }
            val slope = (projectedY2 - projectedY) / deltaX
            val intercept = projectedY - slope * projectedX
            val pointX = lon2x(latLng.longitude)
            if (pointX < Math.min(projectedX, projectedX2) || pointX > Math.max(projectedX, projectedX2)) {
                return false
            }
            val lineForPoint = slope * pointX + intercept
            return lineForPoint == lat2y(latLng.latitude)
        }
        return false
    }

    /**
     * Mercator y on a 256-unit world at zoom 0, since 2^0 is 1. Latitude 0 gives (1 - ln(0 + 1) /
     * π) / 2 * 256 = 128, and northern latitudes give smaller values.
     */
    private fun lat2y(aLat: Double): Double {
        return (1 - Math.log(Math.tan(aLat * Math.PI / 180) +
                1 / Math.cos(aLat * Math.PI / 180)) / Math.PI) / 2 * Math.pow(
            2.0,
            0.0
        ) * 256
    }

    private fun lon2x(lon: Double): Double {
        // Longitude -180 maps to 0, longitude 0 maps to 128 and longitude 180 maps to 256.
        return (lon + 180) / 360 * 256
    }

    companion object {
        /**
         * Age threshold in milliseconds used by shouldSwitch.
         */
        private const val TIME = 500
        private val TAG = RouteNavigator::class.java.simpleName
    }
}
