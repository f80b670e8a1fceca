/*
 * Reads and writes PrismFloor JSON objects through Moshi, handing each value to a non-null Double,
 * Long or string-list adapter built once from the given Moshi instance. fromJson collects fields
 * into nullable locals in any order, then fills absent numbers from the defaults and demands
 * uuids. toJson always writes all four keys in a fixed order.
 */
package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * Generated JSON adapter for the [PrismFloor] class.
 *
 * Missing numeric properties fall back to the [PrismFloor] default values; only `uuids` is
 * required.
 */
class PrismFloorJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PrismFloor>() {
    /**
     * The position of each name here is the index matched in fromJson's when, so reordering this
     * list without renumbering the branches would swap fields.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("euclideanMaxScore", "maasId", "id", "uuids")

    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter(Double::class.java).nonNull()

    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.java).nonNull()

    /**
     * MutableList::class.java is java.util.List at runtime, so this asks Moshi for its list
     * adapter with String elements.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter<List<String>>(
        Types.newParameterizedType(
            MutableList::class.java,
            String::class.java
        )
    ).nonNull()

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "PrismFloor" + ")"
    }

    override fun fromJson(reader: JsonReader): PrismFloor {
        var euclideanMaxScore: Double? = null
        var maasId: Long? = null
        var id: Long? = null
        var uuids: List<String>? = null

        reader.beginObject()

        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value. An explicit JSON null throws even for
            // fields that have defaults, because only an absent key falls back to the default.
            when (reader.selectName(options)) {
                0 -> euclideanMaxScore = doubleAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'euclideanMaxScore' was null at ${reader.path}"
                )
                1 -> maasId = longAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'maasId' was null at ${reader.path}"
                )
                2 -> id = longAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'id' was null at ${reader.path}"
                )
                3 -> uuids = listOfStringAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'uuids' was null at ${reader.path}"
                )
                -1 -> {
                    // selectName leaves an unmatched name unread, so both the name and its value
                    // must be skipped to reach the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()

        // Example: {"uuids":["a"]} yields PrismFloor(0.0, 0, 0, ["a"]), while {"id":5} throws
        // because uuids never appeared.
        return PrismFloor(
            euclideanMaxScore ?: 0.0,
            maasId ?: 0,
            id ?: 0,
            uuids ?: throw JsonDataException("Required property 'uuids' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: PrismFloor?) {
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("euclideanMaxScore")
        doubleAdapter.toJson(writer, value.euclideanMaxScore)
        writer.name("maasId")
        longAdapter.toJson(writer, value.maasId)
        writer.name("id")
        longAdapter.toJson(writer, value.id)
        writer.name("uuids")
        listOfStringAdapter.toJson(writer, value.uuids)
        writer.endObject()
    }
}
