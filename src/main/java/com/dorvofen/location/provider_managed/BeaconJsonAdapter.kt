/*
 * Converts Beacon objects to and from JSON objects for Moshi. fromJson makes one pass over the
 * object's keys. It matches each key against the options table to choose a slot and decodes the
 * value with one of three shared delegate adapters. The Beacon is built only after the object is
 * closed and every slot has been checked. toJson writes all nine properties in a fixed order
 * through the same delegates, which are built once per adapter instance and reused on every call.
 */
package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class BeaconJsonAdapter(moshi: Moshi) : JsonAdapter<Beacon>() {
    /**
     * The position of each name here is the index that selectName returns, so the branches in
     * fromJson must use the same numbering. Inserting a name before "uuid", for example, would
     * shift every later index by one and send each value to the wrong property.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "description", "uuid", "beaconPortalPowerNearby",
        "beaconPortalPowerDelta", "minBeaconPower", "maxBeaconPowerStdDev",
        "minBeaconSamplesPerSecond", "maxBeaconSampleBad", "attenuation"
    )

    /**
     * Each delegate is wrapped with nonNull, so a JSON null for any property is rejected rather
     * than stored as a Kotlin null.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java).nonNull()

    /**
     * Shared by the five Int properties.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java).nonNull()

    /**
     * Shared by the two Double properties.
     */
    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter(Double::class.java).nonNull()

    /**
     * Every slot starts as null, so after the loop a null slot means its key never appeared. Keys
     * may come in any order. A key that appears twice keeps its last value.
     */
    override fun fromJson(reader: JsonReader): Beacon {
        var description: String? = null
        var uuid: String? = null
        var beaconPortalPowerNearby: Int? = null
        var beaconPortalPowerDelta: Int? = null
        var minBeaconPower: Int? = null
        var maxBeaconPowerStdDev: Int? = null
        var minBeaconSamplesPerSecond: Double? = null
        var maxBeaconSampleBad: Double? = null
        var attenuation: Int? = null

        // Fails unless the next token opens a JSON object.
        reader.beginObject()

        while (reader.hasNext()) {
            // selectName gives the index of the matching option, or -1 for a name that is not in
            // the table.
            when (reader.selectName(options)) {
                // Each branch reads its value with the delegate of the matching type. A JSON
                // string given where an Int is expected, for example, makes intAdapter throw.
                0 -> description = stringAdapter.fromJson(reader) ?: throw
                    JsonDataException(
                        "Non-null value 'description' was null at ${reader.path}"
                    )

                1 -> uuid = stringAdapter.fromJson(reader) ?: throw
                    JsonDataException(
                        "Non-null value 'uuid' was null at ${reader.path}"
                    )

                2 -> beaconPortalPowerNearby = intAdapter.fromJson(reader) ?: throw
                    JsonDataException(
                        "Non-null value 'beaconPortalPowerNearby' was null at ${reader.path}"
                    )

                3 -> beaconPortalPowerDelta = intAdapter.fromJson(reader) ?: throw
                    JsonDataException(
                        "Non-null value 'beaconPortalPowerDelta' was null at ${reader.path}"
                    )

                4 -> minBeaconPower = intAdapter.fromJson(reader) ?: throw
                    JsonDataException(
                        "Non-null value 'minBeaconPower' was null at ${reader.path}"
                    )

                5 -> maxBeaconPowerStdDev = intAdapter.fromJson(reader) ?: throw
                    JsonDataException(
                        "Non-null value 'maxBeaconPowerStdDev' was null at ${reader.path}"
                    )

                6 -> minBeaconSamplesPerSecond = doubleAdapter.fromJson(reader) ?: throw
                    JsonDataException(
                        "Non-null value 'minBeaconSamplesPerSecond' was null at ${reader.path}"
                    )

                7 -> maxBeaconSampleBad = doubleAdapter.fromJson(reader) ?: throw
                    JsonDataException(
                        "Non-null value 'maxBeaconSampleBad' was null at ${reader.path}"
                    )

                8 -> attenuation = intAdapter.fromJson(reader) ?: throw
                    JsonDataException(
                        "Non-null value 'attenuation' was null at ${reader.path}"
                    )

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName alone would leave the unknown key's value unread, and the next
                    // selectName would then meet a value where it expects a name.
                    reader.skipValue()
                }
            }
        }
        // The object must be closed before the Beacon is built, so the reader is positioned after
        // it when this method returns.
        reader.endObject()
        // Any key that never appeared throws JsonDataException naming that key. The checks run in
        // argument order, so if both description and uuid are absent, the error reports
        // description.
        return Beacon(
            description = description ?: throw JsonDataException(
                "Required property 'description' missing at ${reader.path}"
            ),
            uuid = uuid ?: throw JsonDataException(
                "Required property 'uuid' missing at ${reader.path}"
            ),
            beaconPortalPowerNearby = beaconPortalPowerNearby ?: throw JsonDataException(
                "Required property 'beaconPortalPowerNearby' missing at ${reader.path}"
            ),
            beaconPortalPowerDelta = beaconPortalPowerDelta ?: throw JsonDataException(
                "Required property 'beaconPortalPowerDelta' missing at ${reader.path}"
            ),
            minBeaconPower = minBeaconPower ?: throw JsonDataException(
                "Required property 'minBeaconPower' missing at ${reader.path}"
            ),
            maxBeaconPowerStdDev = maxBeaconPowerStdDev ?: throw JsonDataException(
                "Required property 'maxBeaconPowerStdDev' missing at ${reader.path}"
            ),
            minBeaconSamplesPerSecond = minBeaconSamplesPerSecond ?: throw JsonDataException(
                "Required property 'minBeaconSamplesPerSecond' missing at ${reader.path}"
            ),
            maxBeaconSampleBad = maxBeaconSampleBad ?: throw JsonDataException(
                "Required property 'maxBeaconSampleBad' missing at ${reader.path}"
            ),
            attenuation = attenuation ?: throw JsonDataException(
                "Required property 'attenuation' missing at ${reader.path}"
            )
        )
    }

    /**
     * The parameter is nullable only to match the JsonAdapter signature. A null Beacon is refused
     * here instead of being written as JSON null.
     */
    override fun toJson(writer: JsonWriter, value: Beacon?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property is always written, under the same names that fromJson accepts, so the
        // output can be read back by this adapter.
        writer.beginObject()
        writer.name("description")
        stringAdapter.toJson(writer, value.description)
        writer.name("uuid")
        stringAdapter.toJson(writer, value.uuid)
        writer.name("beaconPortalPowerNearby")
        intAdapter.toJson(writer, value.beaconPortalPowerNearby)
        writer.name("beaconPortalPowerDelta")
        intAdapter.toJson(writer, value.beaconPortalPowerDelta)
        writer.name("minBeaconPower")
        intAdapter.toJson(writer, value.minBeaconPower)
        writer.name("maxBeaconPowerStdDev")
        intAdapter.toJson(writer, value.maxBeaconPowerStdDev)
        writer.name("minBeaconSamplesPerSecond")
        doubleAdapter.toJson(writer, value.minBeaconSamplesPerSecond)
        writer.name("maxBeaconSampleBad")
        doubleAdapter.toJson(writer, value.maxBeaconSampleBad)
        writer.name("attenuation")
        intAdapter.toJson(writer, value.attenuation)
        writer.endObject()
    }

    /**
     * Gives the adapter a readable name in logs and error messages.
     */
    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("Beacon").append(')')
    }
}
