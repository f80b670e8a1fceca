/*
 * Holds the positioning settings as one immutable value that Moshi builds from JSON. The markov,
 * beacon and camera values and the beacon families have no defaults, gps and compass fall back to
 * default configs, and ble and accelerometer may be null.
 */
package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonClass

/**
 * Moshi generates this adapter at build time, so JSON that lacks a non-null field with no default,
 * such as cameraHeight, fails to parse instead of yielding zero.
 */
@JsonClass(generateAdapter = true)
data class PlatformConfiguration(
    // Required markov parameters
    val markovNumReadings: Int,
    val markovReadingInterval: Double,
    val markovWalkThresholdMin: Double,
    val markovWalkThresholdMax: Double,
    val markovMaxQueueSize: Int,
    val markovComputedSpeedLinearValue1: Double,
    val markovComputedSpeedLinearValue2: Double,

    // Required beacon parameters
    val beaconBlackoutDurationWhenLostTop: Int,
    val beaconMinToEnterFloor: Int,
    val beaconMinToStayOnFloor: Int,
    val beaconMaxSampleAgeWalking: Int,
    val beaconMaxSampleAgeStationary: Int,
    val beaconMinSamplesToCalculateWalking: Int,
    val beaconMinSamplesToCalculateStationary: Int,

    // Required misc parameters
    val cameraHeight: Int,

    val beaconFamilies: List<Beacon>,

    // Sensor configs
    val gps: GpsConfig = GpsConfig(),
    val compass: CompassConfig = CompassConfig(),
    val ble: BleConfiguration?,

    // Optional sensors
    val accelerometer: AccelerometerConfig?
)
