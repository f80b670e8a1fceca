/*
 * Converts VbleFloor to and from a JSON object with a string id, an integer maasId and two corner
 * maps of strings to doubles. Each field type has its own non-null adapter, built once from the
 * given Moshi instance and shared by both directions. Reading accepts the keys in any order,
 * ignores unknown keys and builds the object only once the object is closed. A missing or null
 * field throws a JsonDataException. Writing always emits the four keys in one fixed order.
 */
package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class VbleFloorJsonAdapter(moshi: Moshi) : JsonAdapter<VbleFloor>() {
    /**
     * Indexes 0 to 3 of these names drive the when branches in fromJson, so the two lists must
     * stay in the same order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "maasId", "upperLeft",
            "lowerRight")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java).nonNull()

    /**
     * Every field adapter is wrapped with nonNull, so a JSON null for any field fails while it is
     * being read.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java).nonNull()

    private val mapOfStringDoubleAdapter: JsonAdapter<Map<String, Double>> = moshi.adapter<Map<String, Double>>(Types.newParameterizedType(MutableMap::class.java,
            String::class.java, Double::class.javaObjectType)).nonNull()

    override fun fromJson(reader: JsonReader): VbleFloor {
        var id: String? = null
        var maasId: Int? = null
        var upperLeft: Map<String, Double>? = null
        var lowerRight: Map<String, Double>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // An unmatched key gives -1. If a key is repeated, the last value wins, because each
            // branch simply reassigns its local.
            when (reader.selectName(options)) {
                0 -> {
                    id = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
                }
                1 -> {
                    maasId = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'maasId' was null at ${reader.path}")
                }
                2 -> {
                    upperLeft = mapOfStringDoubleAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'upperLeft' was null at ${reader.path}")
                }
                3 -> {
                    lowerRight = mapOfStringDoubleAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'lowerRight' was null at ${reader.path}")
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and the value are consumed, so the loop resumes cleanly at the
                    // next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Presence is checked only after the whole object is read. For example,
        // {"id":"a","maasId":3} fails on upperLeft, the first absent map in this order.
        return VbleFloor(id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.getPath()}"), maasId = maasId ?: throw JsonDataException("Required property 'maasId' missing at ${reader.getPath()}"), upperLeft = upperLeft ?: throw JsonDataException("Required property 'upperLeft' missing at ${reader.getPath()}"), lowerRight = lowerRight ?: throw JsonDataException("Required property 'lowerRight' missing at ${reader.getPath()}"))
    }

    override fun toJson(writer: JsonWriter, value: VbleFloor?) {
        // Null values are rejected. Callers that need null output wrap this adapter with nullSafe.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("maasId")
        intAdapter.toJson(writer, value.maasId)
        writer.name("upperLeft")
        mapOfStringDoubleAdapter.toJson(writer, value.upperLeft)
        writer.name("lowerRight")
        mapOfStringDoubleAdapter.toJson(writer, value.lowerRight)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(VbleFloor)"
}
