/*
 * Reads and writes GpsConfig JSON with Moshi's streaming reader and writer. fromJson recognizes
 * only acceptanceRadius, decodes it as a non-null Int and skips anything else, so an empty or
 * unrelated object still parses. toJson always writes the field, even when it equals the default.
 */
package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class GpsConfigJsonAdapter(moshi: Moshi) : JsonAdapter<GpsConfig>() {
    private val options: JsonReader.Options = JsonReader.Options.of("acceptanceRadius")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java).nonNull()

    override fun fromJson(reader: JsonReader): GpsConfig {
        // Stays null unless the key appears. A JSON null for the key is rejected rather than
        // treated as absent.
        var acceptanceRadius: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> acceptanceRadius = intAdapter.fromJson(reader) ?:
                        throw JsonDataException("Non-null value 'acceptanceRadius' was null at " +
                                reader.path)
                -1 -> { // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing radius takes GpsConfig's default, so {} yields 35 and {"acceptanceRadius":50}
        // yields 50.
        return GpsConfig().let {
            it.copy(acceptanceRadius = acceptanceRadius ?: it.acceptanceRadius)
        }
    }

    override fun toJson(writer: JsonWriter, value: GpsConfig?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("acceptanceRadius")
        intAdapter.toJson(writer, value.acceptanceRadius)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(GpsConfig)"
}
