/*
 * Moshi adapter where fromJson streams one JSON object, collects each known field into a nullable
 * local and then lays those over a default AccelerometerConfig, while toJson always writes all
 * four floats. Both methods rely on a single nonNull float adapter, and the order of the name
 * options fixes the indexes that the when branches in fromJson match.
 */
package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.io.IOException

/**
 * JSON adapter for [AccelerometerConfig]; fields missing from the JSON keep their default values.
 */
class AccelerometerConfigJsonAdapter(moshi: Moshi) : JsonAdapter<AccelerometerConfig>() {

    /**
     * selectName returns an index into this list, so reordering it means renumbering the branches
     * in fromJson.
     */
    private val options = JsonReader.Options
        .of(
            "xScaleFactor",
            "yScaleFactor",
            "zScaleFactor",
            "normalizedCoefficient"
        )

    /**
     * nonNull makes this adapter reject a JSON null when reading a field.
     */
    private val floatAdapter = moshi.adapter(Float::class.java).nonNull()

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): AccelerometerConfig? {
        // A null here means the key was absent, so the default applies later, and a duplicate key
        // keeps its last value.
        var xScaleFactor: Float? = null
        var yScaleFactor: Float? = null
        var zScaleFactor: Float? = null
        var normalizedCoefficient: Float? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> { // Unknown name, skip it.
                    // Both skips are needed: the first discards the unmatched name and the second
                    // its value, which keeps the reader aligned.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> xScaleFactor = floatAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'xScaleFactor' was null at ${reader.path}")
                1 -> yScaleFactor = floatAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'yScaleFactor' was null at ${reader.path}")
                2 -> zScaleFactor = floatAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'zScaleFactor' was null at ${reader.path}")
                3 -> normalizedCoefficient = floatAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'normalizedCoefficient' was null at ${reader.path}")
            }
        }

        // endObject must run before returning, so the reader sits just past this object for any
        // enclosing read.
        reader.endObject()

        // Start with defaults and override them on a copy
        val result = AccelerometerConfig()
        // For example, {"zScaleFactor": 2} yields x and y of 0, z of 2 and a normalizedCoefficient
        // of 9.8.
        return result.copy(
            xScaleFactor = xScaleFactor ?: result.xScaleFactor,
            yScaleFactor = yScaleFactor ?: result.yScaleFactor,
            zScaleFactor = zScaleFactor ?: result.zScaleFactor,
            normalizedCoefficient = normalizedCoefficient ?: result.normalizedCoefficient
        )
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: AccelerometerConfig?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("xScaleFactor")
        floatAdapter.toJson(writer, value.xScaleFactor)
        writer.name("yScaleFactor")
        floatAdapter.toJson(writer, value.yScaleFactor)
        writer.name("zScaleFactor")
        floatAdapter.toJson(writer, value.zScaleFactor)
        writer.name("normalizedCoefficient")
        floatAdapter.toJson(writer, value.normalizedCoefficient)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(AccelerometerConfig)"
}
