/*
 * Reads and writes a Vble as a JSON object with Moshi, handing each field to a delegate adapter
 * for its type. fromJson collects the four known fields in any order into nullable locals and
 * skips every other name. It then builds the Vble from the three required fields, and overlays
 * type only when the JSON held it. toJson always writes all four fields in a fixed order.
 */
package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class VbleJsonAdapter(moshi: Moshi) : JsonAdapter<Vble>() {
    /**
     * The order of names fixes the indices that selectName returns, from confidenceFactor as 0 to
     * type as 3, so the when branches must follow this list.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("confidenceFactor", "mobileSdkKey",
            "floors", "type")

    /**
     * Each delegate is wrapped in nonNull, so a JSON null for a known field fails with
     * JsonDataException instead of reaching the Vble.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java).nonNull()

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java).nonNull()

    private val listOfVbleFloorAdapter: JsonAdapter<List<VbleFloor>> = moshi.adapter<List<VbleFloor>>(Types.newParameterizedType(List::class.java, VbleFloor::class.java)).nonNull()

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java).nonNull()

    override fun fromJson(reader: JsonReader): Vble {
        var confidenceFactor: Double? = null
        var mobileSdkKey: String? = null
        var floors: List<VbleFloor>? = null
        var type: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> confidenceFactor = doubleAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'confidenceFactor' was null at ${reader.path}")
                1 -> mobileSdkKey = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'mobileSdkKey' was null at ${reader.path}")
                2 -> floors = listOfVbleFloorAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'floors' was null at ${reader.path}")
                3 -> type = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'type' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing confidenceFactor, mobileSdkKey or floors throws here, while type is left out
        // because the Vble constructor supplies it when it is not passed.
        val result = Vble(
                confidenceFactor = confidenceFactor ?: throw JsonDataException("Required property 'confidenceFactor' missing at ${reader.path}"),
                mobileSdkKey = mobileSdkKey ?: throw JsonDataException("Required property 'mobileSdkKey' missing at ${reader.path}"),
                floors = floors ?: throw JsonDataException("Required property 'floors' missing at ${reader.path}")
        )
        // If the JSON had no type, the constructor's value is kept; for example, an input with
        // "type": 3 yields a copy whose type is 3.
        return result.copy(
                type = type ?: result.type
        )
    }

    /**
     * Null is rejected rather than written as JSON null, in line with the non-null delegates.
     */
    override fun toJson(writer: JsonWriter, value: Vble?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("confidenceFactor")
        doubleAdapter.toJson(writer, value.confidenceFactor)
        writer.name("mobileSdkKey")
        stringAdapter.toJson(writer, value.mobileSdkKey)
        writer.name("floors")
        listOfVbleFloorAdapter.toJson(writer, value.floors)
        writer.name("type")
        intAdapter.toJson(writer, value.type)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Vble)"
}
