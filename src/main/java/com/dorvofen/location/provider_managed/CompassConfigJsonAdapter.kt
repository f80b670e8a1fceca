/*
 * Reads and writes CompassConfig JSON through Moshi's streaming API. fromJson looks only for the
 * sensitivity key, decodes it with a non-null Int adapter and skips every other key. toJson writes
 * the single sensitivity field. No key is required, so an empty object parses.
 */
package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class CompassConfigJsonAdapter(moshi: Moshi) : JsonAdapter<CompassConfig>() {
    private val options: JsonReader.Options = JsonReader.Options.of("sensitivity")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java).nonNull()

    override fun fromJson(reader: JsonReader): CompassConfig {
        // Null here means the key was absent. A JSON null for the key is refused rather than
        // treated as absent.
        var sensitivity: Int? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> sensitivity = intAdapter.fromJson(reader) ?:
                        throw JsonDataException("Non-null value 'sensitivity' was null at " +
                                reader.path)
                -1 -> { // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing key keeps the default from CompassConfig(), so {} gives sensitivity 40 while
        // {"sensitivity":55} gives 55.
        return CompassConfig().let {
            it.copy(sensitivity = sensitivity ?: it.sensitivity)
        }
    }

    override fun toJson(writer: JsonWriter, value: CompassConfig?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("sensitivity")
        intAdapter.toJson(writer, value.sensitivity)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(CompassConfig)"
}
