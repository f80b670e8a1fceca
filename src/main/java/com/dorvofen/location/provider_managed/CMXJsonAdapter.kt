/*
 * Converts JSON objects to and from CMX values using Moshi's streaming JsonReader and JsonWriter.
 * fromJson matches each key against the options table and decodes the value through a per-type
 * delegate adapter into a local nullable variable. It skips keys it does not know, then checks the
 * required fields and builds the CMX. toJson writes all five keys in a fixed order through the
 * same delegates. Key order in the input does not matter, and a repeated key keeps its last value.
 */
package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class CMXJsonAdapter(moshi: Moshi) : JsonAdapter<CMX>() {
    /**
     * Key table for selectName: a name's position here is the index matched in fromJson's when
     * branches, so reordering the names means renumbering those branches too.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("confidenceFactor", "venueGuid",
        "floorIDMapping", "minimalStationaryTime", "maximumLingeringTime")

    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java).nonNull()

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java).nonNull()

    /**
     * Int::class.javaObjectType gives the boxed Integer, since the primitive int class cannot be a
     * type argument of Map, so the adapter describes Map<String, Integer>.
     */
    private val mapOfStringIntAdapter: JsonAdapter<Map<String, Int>> =
            moshi.adapter<Map<String, Int>>(Types.newParameterizedType(Map::class.java, String::class.java,
            Int::class.javaObjectType)).nonNull()

    override fun fromJson(reader: JsonReader): CMX {
        var confidenceFactor: Double? = null
        var venueGuid: String? = null
        var floorIDMapping: Map<String, Int>? = null
        var minimalStationaryTime: Double? = null
        // Each local stays null until its key is read, which is how missing keys are detected
        // after the loop.
        var maximumLingeringTime: Double? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> confidenceFactor = doubleAdapter.fromJson(reader) ?:
                        throw JsonDataException("Non-null value 'confidenceFactor' was null at " +
                                reader.path)
                1 -> venueGuid = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value " +
                    "'venueGuid' was null at ${reader.path}")
                2 -> floorIDMapping = mapOfStringIntAdapter.fromJson(reader) ?:
                        throw JsonDataException("Non-null value 'floorIDMapping' was null at " +
                                reader.path)
                3 -> minimalStationaryTime = doubleAdapter.fromJson(reader) ?:
                        throw JsonDataException("Non-null value 'minimalStationaryTime' was null at " +
                                reader.path)
                4 -> maximumLingeringTime = doubleAdapter.fromJson(reader) ?:
                        throw JsonDataException("Non-null value 'maximumLingeringTime' was null at " +
                                reader.path)
                -1 -> { // Unknown name, skip it.
                    // The unknown key name has to be consumed before its value can be skipped.
                    // skipValue also skips a whole nested object or array.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // venueGuid, floorIDMapping and both time fields are required. confidenceFactor is not
        // checked because CMX supplies its own value for it.
        if (venueGuid == null) {
            throw JsonDataException("Required property 'venueGuid' missing at ${reader.path}")
        }
        if (floorIDMapping == null) {
            throw JsonDataException("Required property 'floorIDMapping' missing at ${reader.path}")
        }
        if (minimalStationaryTime == null) {
            throw JsonDataException("Required property 'minimalStationaryTime' missing at " +
                    reader.path)
        }
        if (maximumLingeringTime == null) {
            throw JsonDataException("Required property 'maximumLingeringTime' missing at " +
                    reader.path)
        }

        // The CMX is first built with its own confidenceFactor, then copied with the parsed one
        // when present. For example,
        // {"venueGuid":"a","floorIDMapping":{"1":2},"minimalStationaryTime":3.0,"maximumLingeringTime":9.0}
        // keeps CMX's value, while adding "confidenceFactor":0.5 yields 0.5.
        return CMX(venueGuid = venueGuid, floorIDMapping = floorIDMapping,
                minimalStationaryTime = minimalStationaryTime,
                maximumLingeringTime = maximumLingeringTime).let {
            it.copy(confidenceFactor = confidenceFactor ?: it.confidenceFactor)
        }
    }

    /**
     * Every field is written, confidenceFactor included, so fromJson can read the output back. A
     * null value throws rather than being written as JSON null.
     */
    override fun toJson(writer: JsonWriter, value: CMX?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("confidenceFactor")
        doubleAdapter.toJson(writer, value.confidenceFactor)
        writer.name("venueGuid")
        stringAdapter.toJson(writer, value.venueGuid)
        writer.name("floorIDMapping")
        mapOfStringIntAdapter.toJson(writer, value.floorIDMapping)
        writer.name("minimalStationaryTime")
        doubleAdapter.toJson(writer, value.minimalStationaryTime)
        writer.name("maximumLingeringTime")
        doubleAdapter.toJson(writer, value.maximumLingeringTime)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(CMX)"
}
