/*
 * Holds one property listing decoded from JSON, with defaults so that missing keys still decode.
 * Two computed getters build display text from the stored fields on each access: a place label and
 * a list of readable detail pairs.
 */
package be.evmeno.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Fields with SerialName are read from snake_case keys. Without a default, id is the only key that
 * must be present.
 */
@Serializable
data class Annonce(
    val id: String,
    val type: String = "autre",
    val transaction: String = "location",
    val titre: String? = null,
    val prix: Int? = null,
    @SerialName("prix_precedent") val prixPrecedent: Int? = null,
    @SerialName("prix_baisse_le") val prixBaisseLe: String? = null,
    val charges: Int? = null,
    val commune: String? = null,
    val localite: String? = null,
    @SerialName("code_postal") val codePostal: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val chambres: Int? = null,
    val surface: Int? = null,
    val peb: String? = null,
    val jardin: Boolean? = null,
    val terrasse: Boolean? = null,
    val animaux: Boolean? = null,
    val meuble: Boolean? = null,
    @SerialName("date_publication") val datePublication: String? = null,
    @SerialName("premiere_detection") val premiereDetection: String? = null,
    @SerialName("derniere_vue") val derniereVue: String? = null,
    val photos: List<String> = emptyList(),
    val description: String? = null,
    val details: Map<String, JsonElement> = emptyMap(),
    val agence: String? = null,
    val telephone: String? = null,
    val actif: Boolean = true,
    val statut: String = "nouveau",
    val note: String? = null,
    @SerialName("badge_nouveau") val badgeNouveau: Boolean = false,
    @SerialName("badge_prix_baisse") val badgePrixBaisse: Boolean = false,
    val sources: List<String> = emptyList(),
    val urls: List<String> = emptyList(),
) {
    /** Lieu affichable : code postal suivi de la localité (ou à défaut de la commune), parties absentes omises. */
    val lieu: String get() = listOfNotNull(codePostal, localite ?: commune).joinToString(" ")

    /** Détails texte de la fiche, reformatés (booléens en oui/non). */
    val detailsLisibles: List<Pair<String, String>> get() = details.mapNotNull { (cle, v) ->
        val contenu = (v as? JsonPrimitive)?.content ?: return@mapNotNull null
        // Content compares as text, so a JSON true and a string "true" both become "oui". A number
        // such as 3 stays "3".
        val texte = when (contenu) { "true" -> "oui"; "false" -> "non"; else -> contenu }
        // A JSON null's content is the text "null" and is dropped here. For example, {"cave":
        // true, "etage": 3, "x": null, "y": ""} gives [("cave","oui"), ("etage","3")].
        if (texte.isBlank() || texte == "null") null else cle to texte
    }
}
