/*
 * Converts ReferencePoints to and from a JSON object whose four keys each hold a map of strings to
 * doubles. Both directions hand every corner to one shared non-null map adapter built from the
 * Moshi instance passed in. Reading gathers the corners in any key order into nullable locals and
 * builds the object only after the closing brace. A missing or null corner therefore ends in a
 * JsonDataException. Writing always emits the four corners in one fixed order.
 */
package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class ReferencePointsJsonAdapter(moshi: Moshi) : JsonAdapter<ReferencePoints>() {
    /**
     * Option indexes 0 to 3 follow this key order and must match the branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("bottomLeft", "topRight",
            "bottomRight", "topLeft")

    /**
     * nonNull makes a JSON null for a corner fail with a JsonDataException. A MutableMap type is
     * requested, but the result is used as a read-only Kotlin Map.
     */
    private val mapOfStringDoubleAdapter: JsonAdapter<Map<String, Double>> = moshi.adapter<Map<String, Double>>(Types.newParameterizedType(MutableMap::class.java,
            String::class.java, Double::class.javaObjectType)).nonNull()

    override fun fromJson(reader: JsonReader): ReferencePoints {
        var bottomLeft: Map<String, Double>? = null
        var topRight: Map<String, Double>? = null
        var bottomRight: Map<String, Double>? = null
        var topLeft: Map<String, Double>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the matching option index, or -1 for any other key. If a key
            // appears twice, the later value replaces the earlier one.
            when (reader.selectName(options)) {
                0 -> {
                    bottomLeft = mapOfStringDoubleAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'bottomLeft' was null at ${reader.path}")
                }
                1 -> {
                    topRight = mapOfStringDoubleAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'topRight' was null at ${reader.path}")
                }
                2 -> {
                    bottomRight = mapOfStringDoubleAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'bottomRight' was null at ${reader.path}")
                }
                3 -> {
                    topLeft = mapOfStringDoubleAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'topLeft' was null at ${reader.path}")
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both the name and its value leaves the reader at the next key, so
                    // an extra field such as "center" is ignored.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The corners are checked only after endObject. For example, {"bottomLeft":{}} fails on
        // topRight, and the error shows the path of the finished object.
        return ReferencePoints(bottomLeft = bottomLeft ?: throw JsonDataException("Required property " + "'bottomLeft' missing at ${reader.getPath()}"), topRight = topRight ?: throw JsonDataException("Required property 'topRight' missing at ${reader.getPath()}"), bottomRight = bottomRight ?: throw JsonDataException("Required property 'bottomRight' missing at ${reader.getPath()}"), topLeft = topLeft ?: throw JsonDataException("Required property 'topLeft' missing at ${reader.getPath()}"))
    }

    override fun toJson(writer: JsonWriter, value: ReferencePoints?) {
        // Null input is refused here. Callers that need nullable values wrap this adapter with
        // nullSafe.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("bottomLeft")
        mapOfStringDoubleAdapter.toJson(writer, value.bottomLeft)
        writer.name("topRight")
        mapOfStringDoubleAdapter.toJson(writer, value.topRight)
        writer.name("bottomRight")
        mapOfStringDoubleAdapter.toJson(writer, value.bottomRight)
        writer.name("topLeft")
        mapOfStringDoubleAdapter.toJson(writer, value.topLeft)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ReferencePoints)"
}
