package be.evmeno.data

import kotlinx.serialization.Serializable

/** Un prix relevé à une date, avec sa source éventuelle. */
@Serializable
data class PrixHistorique(val prix: Int, val source: String? = null, val date: String)
