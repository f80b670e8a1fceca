/*
 * Maps JSON objects to Floor values and back. fromJson reads id and level through a non-null Int
 * adapter, hands the referencePoints object to the ReferencePoints adapter that Moshi supplies,
 * and skips unknown keys. A later duplicate key overwrites an earlier one. toJson writes the three
 * fields in a fixed order.
 */
package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class FloorJsonAdapter(moshi: Moshi) : JsonAdapter<Floor>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "level", "referencePoints")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java).nonNull()

    /**
     * Taken from the Moshi instance, so nested reference points are decoded by whichever adapter
     * Moshi resolves for ReferencePoints.
     */
    private val referencePointsAdapter: JsonAdapter<ReferencePoints> =
            moshi.adapter(ReferencePoints::class.java).nonNull()

    override fun fromJson(reader: JsonReader): Floor {
        var id: Int? = null
        var level: Int? = null
        var referencePoints: ReferencePoints? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> id = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value " +
                        "'id' was null at ${reader.path}")
                1 -> level = intAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value " +
                        "'level' was null at ${reader.path}")
                2 -> referencePoints = referencePointsAdapter.fromJson(reader) ?:
                        throw JsonDataException("Non-null value 'referencePoints' was null at " +
                                reader.path)
                -1 -> { // Unknown name, skip it.
                    // Skips the unknown key name and then its whole value, nested objects
                    // included.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Floor has no defaults, so each absent field ends in JsonDataException. For example,
        // {"id":1,"level":0} fails on referencePoints.
        if (id == null) {
            throw JsonDataException("Required property 'id' missing at ${reader.path}")
        }
        if (level == null) {
            throw JsonDataException("Required property 'level' missing at ${reader.path}")
        }
        if (referencePoints == null) {
            throw JsonDataException("Required property 'referencePoints' missing at ${reader.path}")
        }

        return Floor(id = id, level = level, referencePoints = referencePoints)
    }

    /**
     * A null Floor throws. Callers that need JSON null must wrap this adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: Floor?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value.id)
        writer.name("level")
        intAdapter.toJson(writer, value.level)
        writer.name("referencePoints")
        referencePointsAdapter.toJson(writer, value.referencePoints)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Floor)"
}
