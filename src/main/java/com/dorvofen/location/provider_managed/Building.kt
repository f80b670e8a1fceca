package com.dorvofen.location.provider_managed

import com.dorvofen.location.provider_managed.config.Gps
import com.squareup.moshi.JsonClass

/**
 * The model definition for a building.
 * @param id The ID of this building
 * @param name The name of this building
 * @param streetAddress The street address of the building.
 * @param android The platform identifiers for this building on the Android platform
 * @param floors The list of floors in this building
 * @param vbleConfig The configuration data for the VBLE location provider
 * @param cmxConfig The configuration data for CMX services
 * @param prismConfig The configuration data for Prism.
 * @param gpsConfig Configuration data for GPS support
 */
@JsonClass(generateAdapter = true)
data class Building(
        val id: String,
        val name: String,
        val streetAddress: String,
        val android: PlatformConfiguration,
        val floors: List<Floor>,
        val vbleConfig: Vble?,
        val cmxConfig: CMX?,
        val prismConfig: Prism?,
        val gpsConfig: Gps?
)
