/*
 * Converts Prism objects to and from JSON with Moshi, handing the floors list to a list adapter
 * for PrismFloor elements and the numbers to non-null Double and Long adapters. fromJson reads
 * keys in any order into nullable locals and builds a Prism only after the object closes, so a
 * missing key among the seven is caught at that point. toJson writes every property in declaration
 * order, so its output always has all seven keys.
 */
package com.dorvofen.location.provider_managed

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * Generated JSON adapter for the [Prism] class; every property is required.
 *
 * @see PrismFloorJsonAdapter
 */
class PrismJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Prism>() {
    /**
     * The position of each name is the index that selectName returns, matching branches 0 to 6 in
     * fromJson, so both must change together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "floors",
        "confidenceFactor",
        "acceptanceRadius",
        "movingMaxWindow",
        "stationaryMaxWindow",
        "elmMovingMaxWindow",
        "elmStationaryMaxWindow"
    )
    /**
     * Built from the same Moshi instance, so each PrismFloor element goes to whatever adapter that
     * instance holds for PrismFloor; nonNull rejects a JSON null for the whole list.
     */
    private val listOfPrismFloorAdapter: JsonAdapter<List<PrismFloor>> =
        moshi.adapter<List<PrismFloor>>(
            Types.newParameterizedType(
                MutableList::class.java,
                PrismFloor::class.java
            )
        )
            .nonNull()
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java).nonNull()
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(
        Long::class.java
    ).nonNull()

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "Prism" + ")"
    }

    /**
     * These nullable locals act as seen-flags: null means the key has not appeared yet, which lets
     * the final constructor call tell a missing key from a present one.
     */
    override fun fromJson(reader: JsonReader): Prism {
        var floors: List<PrismFloor>? = null
        var confidenceFactor: Double? = null
        var acceptanceRadius: Long? = null
        var movingMaxWindow: Double? = null
        var stationaryMaxWindow: Double? = null
        var elmMovingMaxWindow: Double? = null
        var elmStationaryMaxWindow: Double? = null

        reader.beginObject()

        while (reader.hasNext()) {
            // With duplicate keys the last value wins; acceptanceRadius goes through the Long
            // adapter, while the other numbers use the Double adapter.
            when (reader.selectName(options)) {
                0 -> floors = listOfPrismFloorAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'floors' was null at ${reader.path}"
                )
                1 -> confidenceFactor = doubleAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'confidenceFactor' was null at ${reader.path}"
                )
                2 -> acceptanceRadius = longAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'acceptanceRadius' was null at ${reader.path}"
                )
                3 -> movingMaxWindow = doubleAdapter.fromJson(reader) ?: throw JsonDataException(
                    "Non-null value 'movingMaxWindow' was null at ${reader.path}"
                )
                4 -> stationaryMaxWindow =
                    doubleAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'stationaryMaxWindow' was null at ${reader.path}"
                    )
                5 -> elmMovingMaxWindow =
                    doubleAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'elmMovingMaxWindow' was null at ${reader.path}"
                    )
                6 -> elmStationaryMaxWindow =
                    doubleAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'elmStationaryMaxWindow' was null at ${reader.path}"
                    )
                -1 -> {
                    // selectName does not consume an unknown key, so its name and value are
                    // skipped together, which lets payloads with extra fields still parse.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        // Closing the object before building leaves the reader positioned after this object, ready
        // for a caller that is reading an enclosing array or object.
        reader.endObject()

        // Unlike PrismFloor, nothing here has a default. For example,
        // {"floors":[],"confidenceFactor":1.0} with the other five keys absent throws on
        // acceptanceRadius, the first missing argument checked. An empty floors list is accepted.
        return Prism(
            floors ?: throw JsonDataException("Required property 'floors' missing at ${reader.path}"),
            confidenceFactor ?: throw JsonDataException("Required property 'confidenceFactor' missing at ${reader.path}"),
            acceptanceRadius ?: throw JsonDataException("Required property 'acceptanceRadius' missing at ${reader.path}"),
            movingMaxWindow ?: throw JsonDataException("Required property 'movingMaxWindow' missing at ${reader.path}"),
            stationaryMaxWindow ?: throw JsonDataException("Required property 'stationaryMaxWindow' missing at ${reader.path}"),
            elmMovingMaxWindow ?: throw JsonDataException("Required property 'elmMovingMaxWindow' missing at ${reader.path}"),
            elmStationaryMaxWindow ?: throw JsonDataException("Required property 'elmStationaryMaxWindow' missing at ${reader.path}")
        )
    }

    /**
     * This adapter cannot write a null value itself; callers that need nulls must wrap it with
     * nullSafe, as the message says.
     */
    override fun toJson(writer: JsonWriter, value: Prism?) {
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("floors")
        listOfPrismFloorAdapter.toJson(writer, value.floors)
        writer.name("confidenceFactor")
        doubleAdapter.toJson(writer, value.confidenceFactor)
        writer.name("acceptanceRadius")
        longAdapter.toJson(writer, value.acceptanceRadius)
        writer.name("movingMaxWindow")
        doubleAdapter.toJson(writer, value.movingMaxWindow)
        writer.name("stationaryMaxWindow")
        doubleAdapter.toJson(writer, value.stationaryMaxWindow)
        writer.name("elmMovingMaxWindow")
        doubleAdapter.toJson(writer, value.elmMovingMaxWindow)
        writer.name("elmStationaryMaxWindow")
        doubleAdapter.toJson(writer, value.elmStationaryMaxWindow)
        writer.endObject()
    }
}
