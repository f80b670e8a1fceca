/*
 * Registers the device with the MARS service and reports the hashed MAC address that comes back.
 * sendMarsRegistration builds a URL for the current environment and gathers device and app details
 * from the core session singletons into a payload stamped with the current UTC time. It posts that
 * payload synchronously as JSON and parses the body with Moshi. The outcome goes to a
 * MarsRegistrationCallback: success only when the response data carries a non-empty hashed MAC,
 * and failure for a null response, missing data, an empty MAC or an IOException.
 */
package com.dorvofen.location.provider_managed.cmx.mars

import android.text.TextUtils

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.dorvofen.core.PwCoreModule
import com.dorvofen.core.PwCoreSession
import com.dorvofen.core.PwLog
import com.dorvofen.core.internal.BaseUrl
import com.dorvofen.location.provider_cmx.mars.MarsNetworkData
import com.dorvofen.location.provider_managed.CMXDevice
import com.squareup.moshi.Moshi

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response

class MarsRegistrationHelper(var client: OkHttpClient) {

    companion object {
        /**
         * The %s slot takes the suffix chosen in constructUrl, which is empty for any environment
         * other than DEV and STAGE.
         */
        private var MARS_REGISTRATION_URL_FORMAT = "https://mars-api%s.vendor.example/v1.1/client"
        private val TAG = MarsRegistrationHelper::class.java.simpleName
        private val JSON = MediaType.parse("application/json; charset=utf-8")
    }

    /**
     * Sends a registration request to the MARS service.
     *
     * @param venueGuid     the venue GUID
     * @param callback      callback to notify result
     */
    fun sendMarsRegistration(venueGuid: String, callback: MarsRegistrationCallback) {
        try {
            val url = constructUrl()
            val payload = prepareMarsPayload(venueGuid)
            PwLog.d(TAG, "Sending MARS Registration -- URL: $url Payload: $payload")

            val response = post(url, payload.toString())
            PwLog.d(TAG, "Received MARS Registration Response -- $response")

            // post returns null when the call itself fails, so that case is reported here rather
            // than as an exception.
            if (response != null && response.body() != null) {
                val marsAdapter = Moshi.Builder().build().adapter(MarsNetworkResponse::class.java)
                response.body()?.let { body ->
                    val marsResponse = marsAdapter.fromJson(body.string())

                    // hashed MAC address is in 'data'
                    val data: MarsNetworkData? = marsResponse?.data
                    // The HTTP status is not checked: success depends only on the parsed data, and
                    // the message and code appear only in failure text.
                    if (data != null) {
                        val macAddress = data.hashedMACAddress
                        if (!TextUtils.isEmpty(macAddress)) {
                            callback.onMarsRegistrationSuccess(macAddress)
                        } else {
                            callback.onMarsRegistrationFailed("MAC Address not returned by MARS. " +
                                    "Response: ${response.message()} Code: ${response.code()}")
                        }
                    } else {
                        callback.onMarsRegistrationFailed("MARS request failed. Response: ${response.message()} " +
                                "Code: ${response.code()}")
                    }
                    // Closing the body releases the underlying connection once body.string() has
                    // consumed it.
                    body.close()
                }
            } else {
                callback.onMarsRegistrationFailed("MARS request failed -- Response was null")
            }
        } catch (e: IOException) {
            // Catches an IOException raised while reading the body, since network failures inside
            // post have already become a null response.
            callback.onMarsRegistrationFailed("MARS registration failed: ${e.message}")
        }
    }

    fun constructUrl(): String {
        val session = PwCoreSession.getInstance()
        val environment = session.environment
        var env = ""

        // For example, DEV yields the host mars-api-dev, STAGE yields mars-api-stage, and any
        // other environment leaves the host as mars-api.
        when (environment) {
            PwCoreSession.Environment.DEV -> env = "-dev"
            PwCoreSession.Environment.STAGE -> env = "-stage"
            else -> {}
        }

        return BaseUrl.of(String.format(Locale.US, MARS_REGISTRATION_URL_FORMAT, env))
    }

    private fun prepareMarsPayload(venueGuid: String): MarsPayload {
        val coreSession = PwCoreModule.getInstance().coreSession
        val sessionData = coreSession.sessionData
        // The MAC is lowercased with the default locale, and a null MAC stays null and goes into
        // the CMXDevice as it is.
        val macAddress = sessionData.deviceMacAddress?.lowercase(Locale.getDefault())
        val device = CMXDevice(sessionData.deviceBSSId,
                sessionData.deviceId,
                sessionData.getDeviceIp(true),
                macAddress,
                sessionData.androidOS)
        val appId = PwCoreSession.getInstance().applicationId
        val app = MarsApp(appId, venueGuid)
        val calendar = Calendar.getInstance()
        val timeString = formatTime(calendar.timeInMillis)

        return MarsPayload(app, device, timeString)
    }

    /**
     * Formats epoch milliseconds as UTC with second precision and a literal Z, dropping sub-second
     * digits, so 1500 ms and 1000 ms give the same string.
     */
    fun formatTime(currentTime: Long): String {
        val tz = TimeZone.getTimeZone("UTC")
        val calendar = GregorianCalendar(tz)
        calendar.timeInMillis = currentTime

        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        df.timeZone = tz

        return df.format(calendar.time)
    }

    /**
     * Runs the call on the calling thread through the Firebase Performance wrapper, so it blocks
     * until the server responds. An IOException is printed and turned into a null return, and the
     * caller must close the returned body.
     */
    fun post(url: String, body: String): Response? {
        val body = RequestBody.create(JSON, body)
        val request = okhttp3.Request.Builder()
                .url(url)
                .post(body)
                .build()

        try {
            return FirebasePerfOkHttpClient.execute(client.newCall(request))
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Results arrive on the thread that called sendMarsRegistration, because the whole request
     * runs synchronously.
     */
    interface MarsRegistrationCallback {

        /**
         * Reports successful MARS registration.
         *
         * @param macAddress    hashed MAC address returned by MARS
         */
        fun onMarsRegistrationSuccess(macAddress: String)

        /**
         * Reports a failure of MARS registration.
         *
         * @param message   error info
         */
        fun onMarsRegistrationFailed(message: String)
    }
}
