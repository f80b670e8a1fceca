/*
 * Converts a Building to and from a JSON object through Moshi, delegating each field to a
 * sub-adapter that is looked up once when this adapter is built. fromJson accepts keys in any
 * order and collects them into nullable locals, skipping unknown keys. Once the object has closed,
 * it builds the Building, throwing JsonDataException if id, name, streetAddress, android or floors
 * was never seen. The four config fields may be absent or null, and either way they end up null.
 * toJson writes the nine keys in a fixed order, delegating null configs to their null-safe
 * adapters.
 */
package com.dorvofen.location.provider_managed

import com.dorvofen.location.provider_managed.config.Gps
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * JSON adapter for [Building]
 * @property options The allowed names in the JSON response
 * @property stringAdapter Adapter that can parse a string
 * @property platformConfigurationAdapter [PlatformConfiguration] parser
 * @property listOfFloorAdapter [List] of [Floor] parser
 * @property nullableVbleAdapter [Vble] parser
 * @property nullableCMXAdapter [CMX] parser
 * @property nullablePrismAdapter [Prism] parser
 * @property nullableGpsAdapter [Gps] parser
 */
class BuildingJsonAdapter(moshi: Moshi) : JsonAdapter<Building>() {
    /**
     * Each name's position here must match its when branch in fromJson, running from "id" at 0 to
     * "gpsConfig" at 8.
     */
    private val options = JsonReader.Options.of("id", "name", "streetAddress", "android", "floors", "vbleConfig", "cmxConfig", "prismConfig", "gpsConfig")
    /**
     * The nonNull wrappers on these first three adapters make a JSON null for a required field
     * fail while that value is being read, so the later missing-property checks only catch absent
     * keys.
     */
    private val stringAdapter = moshi.adapter(String::class.java).nonNull()
    private val platformConfigurationAdapter = moshi.adapter(PlatformConfiguration::class.java).nonNull()
    /**
     * The List type is built with Types.newParameterizedType so that Moshi knows the element type
     * and uses the Floor adapter for each entry.
     */
    private val listOfFloorAdapter = moshi.adapter<List<Floor>>(Types.newParameterizedType(List::class.java, Floor::class.java)).nonNull()
    /**
     * With nullSafe, a JSON null reads as null and a null config writes as a JSON null, which is
     * why these four fields need no null checks in fromJson.
     */
    private val nullableVbleAdapter = moshi.adapter(Vble::class.java).nullSafe()
    private val nullableCMXAdapter = moshi.adapter(CMX::class.java).nullSafe()
    private val nullablePrismAdapter = moshi.adapter(Prism::class.java).nullSafe()
    private val nullableGpsAdapter = moshi.adapter(Gps::class.java).nullSafe()

    override fun fromJson(reader: JsonReader): Building {
        // These locals stay null until their key is read. For the required fields, null after the
        // loop therefore means the key was missing.
        var id: String? = null
        var name: String? = null
        var streetAddress: String? = null
        var android: PlatformConfiguration? = null
        var floors: List<Floor>? = null
        var vbleConfig: Vble? = null
        var cmxConfig: CMX? = null
        var prismConfig: Prism? = null
        var gpsConfig: Gps? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // If a key is repeated, the last occurrence wins. Only the required fields are checked
            // for null here.
            when (reader.selectName(options)) {
                0 -> id = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
                1 -> name = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'name' was null at ${reader.path}")
                2 -> streetAddress = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'streetAddress' was null at ${reader.path}")
                3 -> android = platformConfigurationAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'android' was null at ${reader.path}")
                4 -> floors = listOfFloorAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'floors' was null at ${reader.path}")
                5 -> vbleConfig = nullableVbleAdapter.fromJson(reader)
                6 -> cmxConfig = nullableCMXAdapter.fromJson(reader)
                7 -> prismConfig = nullablePrismAdapter.fromJson(reader)
                8 -> gpsConfig = nullableGpsAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both the name and its value keeps the reader positioned at the next
                    // key, so unknown fields such as additions from a newer server payload are
                    // ignored.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The required fields are checked only after endObject, so the error reports a missing key
        // rather than a bad value. For example, an object with id, name, streetAddress and android
        // but no floors fails with "Required property 'floors' missing".
        return Building(
            id = id ?: throw JsonDataException("Required property 'id' missing at ${reader.path}"),
            name = name ?: throw JsonDataException("Required property 'name' missing at ${reader.path}"),
            streetAddress = streetAddress ?: throw JsonDataException("Required property 'streetAddress' missing at ${reader.path}"),
            android = android ?: throw JsonDataException("Required property 'android' missing at ${reader.path}"),
            floors = floors ?: throw JsonDataException("Required property 'floors' missing at ${reader.path}"),
            vbleConfig = vbleConfig,
            cmxConfig = cmxConfig,
            prismConfig = prismConfig,
            gpsConfig = gpsConfig
        )
    }

    override fun toJson(writer: JsonWriter, value: Building?) {
        if (value == null) {
            // This adapter never writes null itself. Callers that may hold a null Building must
            // wrap it with nullSafe().
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("streetAddress")
        stringAdapter.toJson(writer, value.streetAddress)
        writer.name("android")
        platformConfigurationAdapter.toJson(writer, value.android)
        writer.name("floors")
        listOfFloorAdapter.toJson(writer, value.floors)
        writer.name("vbleConfig")
        // For a null config the nullSafe adapter writes a JSON null. Whether the key then appears
        // in the output depends on the writer's serializeNulls setting.
        nullableVbleAdapter.toJson(writer, value.vbleConfig)
        writer.name("cmxConfig")
        nullableCMXAdapter.toJson(writer, value.cmxConfig)
        writer.name("prismConfig")
        nullablePrismAdapter.toJson(writer, value.prismConfig)
        writer.name("gpsConfig")
        nullableGpsAdapter.toJson(writer, value.gpsConfig)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Building)"
}
