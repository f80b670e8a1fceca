/*
 * Converts a Gps to and from a JSON object with the keys confidenceFactor, acceptanceRadius and
 * defaultFloorId, using Moshi's Double and Int adapters for the values. fromJson accepts the keys
 * in any order and builds the Gps only once the whole object is read. It fails with
 * JsonDataException when any of the three keys is absent or null. toJson always writes the three
 * keys in the same fixed order.
 */
package com.dorvofen.location.provider_managed.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class GpsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Gps>() {
    /**
     * The index of each name here must match the when branches in fromJson: 0 is confidenceFactor,
     * 1 is acceptanceRadius and 2 is defaultFloorId.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("confidenceFactor", "acceptanceRadius", "defaultFloorId")
    /**
     * nonNull makes a JSON null for a number raise JsonDataException rather than return null.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter<Double>(Double::class.java).nonNull()
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java).nonNull()

    override fun fromJson(reader: com.squareup.moshi.JsonReader): Gps {
        var confidenceFactorValue: Double? = null
        var acceptanceRadiusValue: Double? = null
        var defaultFloorIdValue: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for a name not in options, so a key like "extra" is skipped
            // together with its value. If a key appears twice, the later value overwrites the
            // earlier one.
            when (reader.selectName(options)) {
                0 -> confidenceFactorValue = doubleAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'confidenceFactor' was null at ${reader.path}")
                1 -> acceptanceRadiusValue = doubleAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'acceptanceRadius' was null at ${reader.path}")
                2 -> defaultFloorIdValue = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'defaultFloorId' was null at ${reader.path}")
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required keys are checked only after endObject, so
        // {"confidenceFactor":0.5,"acceptanceRadius":3.0} fails on the missing defaultFloorId.
        val returnValue = Gps(
            confidenceFactor = confidenceFactorValue ?: throw JsonDataException("Required property 'confidenceFactor' missing at ${reader.path}"),
            acceptanceRadius = acceptanceRadiusValue ?: throw JsonDataException("Required property 'acceptanceRadius' missing at ${reader.path}"),
            defaultFloorId = defaultFloorIdValue ?: throw JsonDataException("Required property 'defaultFloorId' missing at ${reader.path}")
        )
        return returnValue
    }

    override fun toJson(writer: com.squareup.moshi.JsonWriter, value: Gps?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("confidenceFactor")
        doubleAdapter.toJson(writer, value.confidenceFactor)
        writer.name("acceptanceRadius")
        doubleAdapter.toJson(writer, value.acceptanceRadius)
        writer.name("defaultFloorId")
        intAdapter.toJson(writer, value.defaultFloorId)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Gps)"
}
