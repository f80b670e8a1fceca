/*
 * Converts a PlatformConfiguration to and from a single JSON object using Moshi. The delegate
 * adapters are built once from the supplied Moshi instance and reused on every call. fromJson
 * matches each incoming name against the options table and parses the value into a nullable local
 * with the matching adapter, skipping names it does not know. After the object closes, it builds
 * the result and throws JsonDataException for any required property that was never seen; gps and
 * compass are filled in afterwards through copy. toJson writes all twenty properties in a fixed
 * order with the same adapters, so output read back by fromJson gives the same values.
 */
package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

public class PlatformConfigurationJsonAdapter(moshi: Moshi) :
    JsonAdapter<PlatformConfiguration>() {
  /**
   * selectName returns the position of a name in this list, and the branches in fromJson rely on
   * those positions. For example, "cameraHeight" is at index 14. Inserting or reordering names
   * here without renumbering the branches would send values to the wrong property.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("markovNumReadings",
      "markovReadingInterval", "markovWalkThresholdMin", "markovWalkThresholdMax",
      "markovMaxQueueSize", "markovComputedSpeedLinearValue1", "markovComputedSpeedLinearValue2",
      "beaconBlackoutDurationWhenLostTop", "beaconMinToEnterFloor", "beaconMinToStayOnFloor",
      "beaconMaxSampleAgeWalking", "beaconMaxSampleAgeStationary",
      "beaconMinSamplesToCalculateWalking", "beaconMinSamplesToCalculateStationary", "cameraHeight",
      "beaconFamilies", "gps", "compass", "ble", "accelerometer")

  /**
   * nonNull makes this adapter reject a JSON null instead of returning it, so a present but null
   * numeric property fails rather than silently counting as missing.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java).nonNull()

  private val doubleAdapter: JsonAdapter<Double> =
      moshi.adapter(Double::class.java).nonNull()

  /**
   * The parameterized List<Beacon> type is built explicitly because a plain List class carries no
   * element type, and Moshi needs the element type to find the Beacon adapter for each array
   * entry.
   */
  private val listOfBeaconAdapter: JsonAdapter<List<Beacon>> =
      moshi.adapter<List<Beacon>>(Types.newParameterizedType(List::class.java, Beacon::class.java))
          .nonNull()

  private val gpsConfigAdapter: JsonAdapter<GpsConfig> =
      moshi.adapter(GpsConfig::class.java).nonNull()

  private val compassConfigAdapter: JsonAdapter<CompassConfig> =
      moshi.adapter(CompassConfig::class.java).nonNull()

  /**
   * nullSafe lets a JSON null read as a Kotlin null and a null property write as a JSON null,
   * which keeps ble optional, unlike the nonNull adapters above.
   */
  private val nullableBleConfigurationAdapter: JsonAdapter<BleConfiguration?> =
      moshi.adapter(BleConfiguration::class.java).nullSafe()

  /**
   * Like ble, accelerometer may be absent or null without causing an error.
   */
  private val nullableAccelerometerConfigAdapter: JsonAdapter<AccelerometerConfig?> =
      moshi.adapter(AccelerometerConfig::class.java).nullSafe()

  public override fun toString(): String = "GeneratedJsonAdapter(PlatformConfiguration)"

  public override fun fromJson(reader: JsonReader): PlatformConfiguration {
    var markovNumReadings: Int? = null
    var markovReadingInterval: Double? = null
    var markovWalkThresholdMin: Double? = null
    var markovWalkThresholdMax: Double? = null
    var markovMaxQueueSize: Int? = null
    var markovComputedSpeedLinearValue1: Double? = null
    var markovComputedSpeedLinearValue2: Double? = null
    var beaconBlackoutDurationWhenLostTop: Int? = null
    var beaconMinToEnterFloor: Int? = null
    var beaconMinToStayOnFloor: Int? = null
    var beaconMaxSampleAgeWalking: Int? = null
    var beaconMaxSampleAgeStationary: Int? = null
    var beaconMinSamplesToCalculateWalking: Int? = null
    var beaconMinSamplesToCalculateStationary: Int? = null
    var cameraHeight: Int? = null
    var beaconFamilies: List<Beacon>? = null
    var gps: GpsConfig? = null
    var compass: CompassConfig? = null
    var ble: BleConfiguration? = null
    var accelerometer: AccelerometerConfig? = null
    // The input must be a JSON object; any other token makes beginObject fail before any property
    // is read.
    reader.beginObject()
    while (reader.hasNext()) {
      // Names not in options give -1. Every index from 0 to 19 has its own branch.
      when (reader.selectName(options)) {
        // The elvis throw only runs if the adapter yields null, and it reports the reader path at
        // the offending value.
        0 -> markovNumReadings = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'markovNumReadings' was null at ${reader.path}")

        1 -> markovReadingInterval = doubleAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'markovReadingInterval' was null at ${reader.path}")

        2 -> markovWalkThresholdMin = doubleAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'markovWalkThresholdMin' was null at ${reader.path}")

        3 -> markovWalkThresholdMax = doubleAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'markovWalkThresholdMax' was null at ${reader.path}")

        4 -> markovMaxQueueSize = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'markovMaxQueueSize' was null at ${reader.path}")

        5 -> markovComputedSpeedLinearValue1 = doubleAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'markovComputedSpeedLinearValue1' was null at ${reader.path}")

        6 -> markovComputedSpeedLinearValue2 = doubleAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'markovComputedSpeedLinearValue2' was null at ${reader.path}")

        7 -> beaconBlackoutDurationWhenLostTop = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'beaconBlackoutDurationWhenLostTop' was null at ${reader.path}")

        8 -> beaconMinToEnterFloor = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'beaconMinToEnterFloor' was null at ${reader.path}")

        9 -> beaconMinToStayOnFloor = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'beaconMinToStayOnFloor' was null at ${reader.path}")

        10 -> beaconMaxSampleAgeWalking = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'beaconMaxSampleAgeWalking' was null at ${reader.path}")

        11 -> beaconMaxSampleAgeStationary = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'beaconMaxSampleAgeStationary' was null at ${reader.path}")

        12 -> beaconMinSamplesToCalculateWalking = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'beaconMinSamplesToCalculateWalking' was null at ${reader.path}")

        13 -> beaconMinSamplesToCalculateStationary = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'beaconMinSamplesToCalculateStationary' was null at ${reader.path}")

        14 -> cameraHeight = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'cameraHeight' was null at ${reader.path}")

        // An empty array is accepted and gives an empty list; only a missing array or a null one
        // is rejected.
        15 -> beaconFamilies = listOfBeaconAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'beaconFamilies' was null at ${reader.path}")

        16 -> gps = gpsConfigAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'gps' was null at ${reader.path}")

        17 -> compass = compassConfigAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'compass' was null at ${reader.path}")

        // A JSON null and an absent "ble" both leave ble null, so callers cannot tell the two
        // cases apart.
        18 -> ble = nullableBleConfigurationAdapter.fromJson(reader)
        19 -> accelerometer = nullableAccelerometerConfigAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes the entire value, including nested objects or arrays, so the next
          // hasNext and selectName start at the following name.
          reader.skipValue()
        }
      }
    }
    // The object is closed before validation, so reader.path in the "missing" errors below points
    // at the enclosing object rather than at a property.
    reader.endObject()
    // Required properties are checked in argument order, and the first one missing is the one
    // reported. For example, input containing only markovNumReadings fails on
    // markovReadingInterval. gps and compass are left out here, so the constructor's default
    // values for them apply at this point.
    val result = PlatformConfiguration(
        markovNumReadings = markovNumReadings ?: throw JsonDataException("Required property 'markovNumReadings' missing at ${reader.path}"),
        markovReadingInterval = markovReadingInterval ?: throw JsonDataException("Required property 'markovReadingInterval' missing at ${reader.path}"),
        markovWalkThresholdMin = markovWalkThresholdMin ?: throw JsonDataException("Required property 'markovWalkThresholdMin' missing at ${reader.path}"),
        markovWalkThresholdMax = markovWalkThresholdMax ?: throw JsonDataException("Required property 'markovWalkThresholdMax' missing at ${reader.path}"),
        markovMaxQueueSize = markovMaxQueueSize ?: throw JsonDataException("Required property 'markovMaxQueueSize' missing at ${reader.path}"),
        markovComputedSpeedLinearValue1 = markovComputedSpeedLinearValue1 ?: throw JsonDataException("Required property 'markovComputedSpeedLinearValue1' missing at ${reader.path}"),
        markovComputedSpeedLinearValue2 = markovComputedSpeedLinearValue2 ?: throw JsonDataException("Required property 'markovComputedSpeedLinearValue2' missing at ${reader.path}"),
        beaconBlackoutDurationWhenLostTop = beaconBlackoutDurationWhenLostTop ?: throw JsonDataException("Required property 'beaconBlackoutDurationWhenLostTop' missing at ${reader.path}"),
        beaconMinToEnterFloor = beaconMinToEnterFloor ?: throw JsonDataException("Required property 'beaconMinToEnterFloor' missing at ${reader.path}"),
        beaconMinToStayOnFloor = beaconMinToStayOnFloor ?: throw JsonDataException("Required property 'beaconMinToStayOnFloor' missing at ${reader.path}"),
        beaconMaxSampleAgeWalking = beaconMaxSampleAgeWalking ?: throw JsonDataException("Required property 'beaconMaxSampleAgeWalking' missing at ${reader.path}"),
        beaconMaxSampleAgeStationary = beaconMaxSampleAgeStationary ?: throw JsonDataException("Required property 'beaconMaxSampleAgeStationary' missing at ${reader.path}"),
        beaconMinSamplesToCalculateWalking = beaconMinSamplesToCalculateWalking ?: throw JsonDataException("Required property 'beaconMinSamplesToCalculateWalking' missing at ${reader.path}"),
        beaconMinSamplesToCalculateStationary = beaconMinSamplesToCalculateStationary ?: throw JsonDataException("Required property 'beaconMinSamplesToCalculateStationary' missing at ${reader.path}"),
        cameraHeight = cameraHeight ?: throw JsonDataException("Required property 'cameraHeight' missing at ${reader.path}"),
        beaconFamilies = beaconFamilies ?: throw JsonDataException("Required property 'beaconFamilies' missing at ${reader.path}"),
        ble = ble,
        accelerometer = accelerometer
    )
    // copy replaces gps and compass only when the input supplied them. An absent "gps" keeps the
    // default from the construction above. A JSON null cannot reach this point, because the
    // nonNull adapters throw first.
    return result.copy(
        gps = gps ?: result.gps,
        compass = compass ?: result.compass
    )
  }

  /**
   * Writes one JSON object with every property named in the same order as the options table. Each
   * value is delegated to the adapter that fromJson uses for it.
   */
  public override fun toJson(writer: JsonWriter, value: PlatformConfiguration?): Unit {
    // This adapter writes only a non-null configuration. A caller that may pass null has to use
    // the adapter wrapped with nullSafe, as the message says.
    if (value === null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every property name is written even when its value is null. Whether a null ble or
    // accelerometer appears as a JSON null or is dropped from the output depends on the writer's
    // serializeNulls setting.
    writer.beginObject()
    writer.name("markovNumReadings")
    intAdapter.toJson(writer, value.markovNumReadings)
    writer.name("markovReadingInterval")
    doubleAdapter.toJson(writer, value.markovReadingInterval)
    writer.name("markovWalkThresholdMin")
    doubleAdapter.toJson(writer, value.markovWalkThresholdMin)
    writer.name("markovWalkThresholdMax")
    doubleAdapter.toJson(writer, value.markovWalkThresholdMax)
    writer.name("markovMaxQueueSize")
    intAdapter.toJson(writer, value.markovMaxQueueSize)
    writer.name("markovComputedSpeedLinearValue1")
    doubleAdapter.toJson(writer, value.markovComputedSpeedLinearValue1)
    writer.name("markovComputedSpeedLinearValue2")
    doubleAdapter.toJson(writer, value.markovComputedSpeedLinearValue2)
    writer.name("beaconBlackoutDurationWhenLostTop")
    intAdapter.toJson(writer, value.beaconBlackoutDurationWhenLostTop)
    writer.name("beaconMinToEnterFloor")
    intAdapter.toJson(writer, value.beaconMinToEnterFloor)
    writer.name("beaconMinToStayOnFloor")
    intAdapter.toJson(writer, value.beaconMinToStayOnFloor)
    writer.name("beaconMaxSampleAgeWalking")
    intAdapter.toJson(writer, value.beaconMaxSampleAgeWalking)
    writer.name("beaconMaxSampleAgeStationary")
    intAdapter.toJson(writer, value.beaconMaxSampleAgeStationary)
    writer.name("beaconMinSamplesToCalculateWalking")
    intAdapter.toJson(writer, value.beaconMinSamplesToCalculateWalking)
    writer.name("beaconMinSamplesToCalculateStationary")
    intAdapter.toJson(writer, value.beaconMinSamplesToCalculateStationary)
    writer.name("cameraHeight")
    intAdapter.toJson(writer, value.cameraHeight)
    writer.name("beaconFamilies")
    // The list is written as a JSON array, with each Beacon encoded by the element adapter that
    // was resolved when this adapter was constructed.
    listOfBeaconAdapter.toJson(writer, value.beaconFamilies)
    writer.name("gps")
    gpsConfigAdapter.toJson(writer, value.gps)
    writer.name("compass")
    compassConfigAdapter.toJson(writer, value.compass)
    writer.name("ble")
    // A null ble is written as a JSON null instead of throwing, because this adapter was wrapped
    // with nullSafe.
    nullableBleConfigurationAdapter.toJson(writer, value.ble)
    writer.name("accelerometer")
    nullableAccelerometerConfigAdapter.toJson(writer, value.accelerometer)
    // Closes the object opened above. The opening and closing calls have to stay balanced, or the
    // writer fails or produces malformed JSON.
    writer.endObject()
  }
}
