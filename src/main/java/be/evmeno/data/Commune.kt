/*
 * Serializable commune record with coordinates and an optional list of codes.
 */
package be.evmeno.data

import kotlinx.serialization.Serializable

/**
 * Input that omits codes decodes to an empty list.
 */
@Serializable
data class Commune(
    val nom: String,
    val codes: List<String> = emptyList(),
    val latitude: Double,
    val longitude: Double
)
