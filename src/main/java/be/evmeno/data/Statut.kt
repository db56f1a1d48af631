package be.evmeno.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Statut annoté par l'utilisateur sur une annonce. Correspond à `public.statuts`. */
@Serializable
data class Statut(
    @SerialName("annonce_id") val annonceId: String,
    val statut: String,
    val note: String? = null,
    @SerialName("modifie_le") val modifieLe: String,
)
