/*
 * Reads and writes a BleConfiguration as a JSON object with five float fields, using Moshi.
 * fromJson walks the object once and matches each key by its index in the options table. It
 * rejects explicit nulls and skips unknown keys. Any field the JSON leaves out is then taken from
 * a default-constructed BleConfiguration. toJson always writes all five keys in a fixed order and
 * refuses a null value.
 */
package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * JSON adapter for [BleConfiguration]
 */
class BleConfigurationJsonAdapter(moshi: Moshi) : JsonAdapter<BleConfiguration>() {
    /**
     * The position of each name here is the index that selectName returns, and the when branches
     * in fromJson depend on it, so "valHigh" is 0 and "valBoost" is 4. Reordering this list
     * without changing those branches would put values into the wrong fields.
     */
    private val options = JsonReader.Options.of("valHigh", "valMidHigh", "valMidLow", "valLow", "valBoost")
    private val floatAdapter = moshi.adapter(Float::class.java).nonNull()

    override fun fromJson(reader: JsonReader): BleConfiguration {
        // A null left in these locals after the loop means the key was absent, not that it was
        // null in the JSON, because a JSON null throws inside the loop.
        var valHigh: Float? = null
        var valMidHigh: Float? = null
        var valMidLow: Float? = null
        var valLow: Float? = null
        var valBoost: Float? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for any key not in options. If a key appears twice, the later
            // value overwrites the earlier one.
            when (reader.selectName(options)) {
                0 -> valHigh = floatAdapter.fromJson(reader)
                        ?: throw JsonDataException("Non-null value 'valHigh' was null at ${reader.path}")
                1 -> valMidHigh = floatAdapter.fromJson(reader)
                        ?: throw JsonDataException("Non-null value 'valMidHigh' was null at ${reader.path}")
                2 -> valMidLow = floatAdapter.fromJson(reader)
                        ?: throw JsonDataException("Non-null value 'valMidLow' was null at ${reader.path}")
                3 -> valLow = floatAdapter.fromJson(reader)
                        ?: throw JsonDataException("Non-null value 'valLow' was null at ${reader.path}")
                4 -> valBoost = floatAdapter.fromJson(reader)
                        ?: throw JsonDataException("Non-null value 'valBoost' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The value must be skipped as well as the name, or the next selectName would
                    // read that value where it expects a name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing values fall back to the class defaults.
        val defaultInstance = BleConfiguration()
        // Only the keys that were read override the defaults. For example, {"valLow": 0.5} gives
        // valLow 0.5 and the other four fields from BleConfiguration(), and {} gives values equal
        // to the default instance.
        return defaultInstance.copy(
            valHigh = valHigh ?: defaultInstance.valHigh,
            valMidHigh = valMidHigh ?: defaultInstance.valMidHigh,
            valMidLow = valMidLow ?: defaultInstance.valMidLow,
            valLow = valLow ?: defaultInstance.valLow,
            valBoost = valBoost ?: defaultInstance.valBoost
        )
    }

    override fun toJson(writer: JsonWriter, value: BleConfiguration?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("valHigh")
        floatAdapter.toJson(writer, value.valHigh)
        writer.name("valMidHigh")
        floatAdapter.toJson(writer, value.valMidHigh)
        writer.name("valMidLow")
        floatAdapter.toJson(writer, value.valMidLow)
        writer.name("valLow")
        floatAdapter.toJson(writer, value.valLow)
        writer.name("valBoost")
        floatAdapter.toJson(writer, value.valBoost)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(BleConfiguration)"
}
