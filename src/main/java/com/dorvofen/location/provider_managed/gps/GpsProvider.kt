package com.dorvofen.location.provider_managed.gps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.dorvofen.azul.wrapper.AzulWrapper
import com.dorvofen.core.PwLog
import com.dorvofen.location.provider_managed.model.Provider
import com.dorvofen.location.provider_managed.model.Response

/**
 *  @exclude
 *
 *  This class interfaces between the system GPS and Dorvofen.
 *  By default, the update interval is every second, with a fastest
 *  interval of 500 ms. This can be particularly taxing on battery
 *  draw, so it is recommended to stop this provider if it is not
 *  required.
 */
class GpsProvider(val context: Context, val defaultFloorId: Long, val wrapper: AzulWrapper?): Provider {
    override val name: String
        get() = NAME
    /**
     * Lazy, so the client is created on the first start or stop rather than at construction.
     */
    private val fusedProvider by lazy { LocationServices.getFusedLocationProviderClient(context) }
    private val locationRequest by lazy { createRequest() }
    /**
     * Becomes true only once requestLocationUpdates succeeds, and false only once removal
     * succeeds.
     */
    private var started = false
    /**
     * stop() checks isInitialized, so stopping before any start or setCallback does nothing.
     */
    private lateinit var locationCallback: LocationCallback

    /**
     * Default implementation to start the provider.
     *
     * @param response listener to receive the result of the task
     */
    override fun start(response: Response<String>) {
        startProvider(response)
    }

    /**
     * Default implementation to stop the provider.
     *
     * @param response not notified by this implementation
     */
    override fun stop(response: Response<String>) {
        // The response is never notified here, on success or failure.
        if (this::locationCallback.isInitialized) {
            // If removal fails only a warning is logged and started stays true.
            fusedProvider.removeLocationUpdates(locationCallback)?.apply {
                addOnSuccessListener { started = false }
                addOnFailureListener { PwLog.w(TAG, "Failed to remove Gps location updates: ${it.message}") }
            }
        }
    }

    /**
     * Provides the status of this service. True, if the provider has started,
     * false otherwise.
     */
    fun isStarted(): Boolean {
        return started
    }

    /**
     * Allows for setting a custom callback.
     */
    internal fun setCallback(callback: LocationCallback) {
        locationCallback = callback
    }

    /**
     * Helper method that creates the [LocationRequest] and sets
     * the interval and priority.
     *
     * @return the [LocationRequest] to be used in the callback
     */
    private fun createRequest() = LocationRequest.create()?.apply {
        // Asks for an update every 1000 ms, accepts them as often as every 500 ms, at
        // high-accuracy priority.
        interval = DEFAULT_INTERVAL
        fastestInterval = DEFAULT_FASTEST_INTERVAL
        priority = DEFAULT_PRIORITY
    }

    /**
     * Helper method that sets up the [GpsProvider] for the callback.
     *
     * @param response provides the responses back to the caller
     */
    private fun startProvider(response: Response<String>) {
        // A second start while running reports success again without registering another callback.
        if (started) {
            response.onSuccess("Provider started successfully.")
        } else {
            // This replaces any callback given through setCallback. Every location in a batch goes
            // to the wrapper with defaultFloorId. A null wrapper drops them.
            locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    locationResult?.apply {
                        for (location in locations) {
                            wrapper?.setGPSBluedotPosition(location.latitude, location.longitude, defaultFloorId, location.accuracy.toDouble())
                        }
                    }
                }
            }
            // Location settings are checked before updates are requested; a settings failure goes
            // to response.onError.
            val builder = LocationSettingsRequest.Builder()
            // If createRequest returned null, nothing is requested and response is never called.
            locationRequest?.let { request ->
                builder.addLocationRequest(request)
                LocationServices.getSettingsClient(context).checkLocationSettings(builder.build()).apply {
                    addOnSuccessListener { startLocationUpdates(response) }
                    addOnFailureListener { response.onError(it) }
                }
            }

        }
    }

    /**
     * Helper method that calls the [FusedLocationProviderClient] to request location updates
     * based on the [GpsProvider]'s [LocationRequest] and the looper.
     *
     * @param response provides the responses back to the caller
     */
    internal fun startLocationUpdates(response: Response<String>): Any? = if (isPermissionGranted()) {
        // started flips and the caller is told of success only after the updates request succeeds.
        fusedProvider?.requestLocationUpdates(locationRequest!!, locationCallback, null)?.run {
            addOnSuccessListener {
                started = true
                response.onSuccess("Provider started successfully.")
            }
            addOnFailureListener { response.onError(it) }
        }
    } else {
        // A missing permission is reported through onError as a SecurityException, not thrown.
        response.onError(SecurityException("Cannot start provider: Missing Location Permission"))
    }

    /**
     * Helper method that returns True if we have ACCESS_FINE_LOCATION permission.
     */
    internal fun isPermissionGranted() = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    companion object {
        /**
         * Defines the provider name.
         *
         * @exclude
         */
        const val NAME = "GPS"

        /**
         * Defines the default interval in millis for requesting GPS location.
         *
         * @exclude
         */
        const private val DEFAULT_INTERVAL = 1000L

        /**
         * Defines the default fastest interval in millis for requesting GPS location.
         *
         * @exclude
         */
        const private val DEFAULT_FASTEST_INTERVAL = 500L

        /**
         * Defines the default priority for requesting GPS location.
         *
         * @exclude
         */
        const private val DEFAULT_PRIORITY = LocationRequest.PRIORITY_HIGH_ACCURACY

        /**
         * @exclude
         */
        internal val TAG = GpsProvider::class.java.simpleName
    }
}
