/*
 * Represents a saved search that is serialized with kotlinx.serialization, with several fields
 * stored under snake_case keys. It converts in both directions with the map's Filtres. depuis
 * builds a saved search from the current filter state, and versFiltres turns it back into filters:
 * null booleans become false and null lists become empty sets. The transaction is supplied
 * separately to depuis and is not passed into Filtres by versFiltres. getResume builds the
 * one-line label from the stored fields alone.
 */
package be.evmeno.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * "Mes recherches" — une recherche sauvegardée. [nom] est toujours présent ; les autres
 * champs sont optionnels (null = critère absent/inactif), [notifier] et [actif] valent
 * true par défaut. Se convertit vers les [Filtres] de la carte.
 */
@Serializable
data class RechercheSauvegardee(
    val id: String? = null,
    val nom: String,
    val transaction: String? = null,
    val communes: List<String>? = null,
    @SerialName("centre_lat") val centreLat: Double? = null,
    @SerialName("centre_lon") val centreLon: Double? = null,
    @SerialName("rayon_km") val rayonKm: Double? = null,
    @SerialName("prix_min") val prixMin: Int? = null,
    @SerialName("prix_max") val prixMax: Int? = null,
    val types: List<String>? = null,
    @SerialName("chambres_min") val chambresMin: Int? = null,
    @SerialName("surface_min") val surfaceMin: Int? = null,
    val jardin: Boolean? = null,
    val animaux: Boolean? = null,
    val meuble: Boolean? = null,
    @SerialName("peb_max") val pebMax: String? = null,
    val sources: List<String>? = null,
    val notifier: Boolean = true,
    val actif: Boolean = true,
) {
    /** Convertit la recherche sauvegardée en [Filtres] pour la carte. */
    fun versFiltres(): Filtres = Filtres(
        prixMin = prixMin,
        prixMax = prixMax,
        types = types?.toSet() ?: emptySet(),
        chambresMin = chambresMin,
        surfaceMin = surfaceMin,
        jardin = jardin == true,
        animaux = animaux == true,
        meuble = meuble == true,
        pebMax = pebMax,
        sources = sources?.toSet() ?: emptySet(),
        communes = communes?.toSet() ?: emptySet(),
        centreLat = centreLat,
        centreLon = centreLon,
        rayonKm = rayonKm,
    )

    /** Résumé d'une ligne pour la feuille « Mes recherches » (ex: « Location · Forest · ≤ 1200 € · ≥ 2 ch. »). */
    fun getResume(): String {
        // Each part is null when its criterion is absent, so filterNotNull keeps only active parts
        // before they are joined with " · ". Any transaction other than "location" shows as
        // "Achat". The radius part needs centreLat too, and toInt truncates, so 2.7 becomes "rayon
        // 2 km". prixMin, surface and the boolean options never appear in the label. With no parts
        // at all, the empty string is replaced by "Tous critères".
        return listOf(
            transaction?.let { if (it == "location") "Location" else "Achat" },
            communes?.takeIf { it.isNotEmpty() }?.joinToString(", "),
            if (rayonKm != null && centreLat != null) "rayon ${rayonKm.toInt()} km" else null,
            prixMax?.let { "≤ $it €" },
            chambresMin?.let { "≥ $it ch." },
            types?.takeIf { it.isNotEmpty() }?.joinToString("/"),
        )
            .filterNotNull()
            .joinToString(" · ")
            .ifBlank { "Tous critères" }
    }

    /**
     * depuis stores only active criteria: empty sets and false booleans become null through
     * takeIf. The centre and radius are all null unless f.rayonDefini is true. notifier and actif
     * keep their default of true.
     */
    companion object {
        /** Construit une sauvegarde depuis l'état courant des [Filtres]. */
        fun depuis(nom: String, transaction: String, f: Filtres) = RechercheSauvegardee(
            nom = nom,
            transaction = transaction,
            communes = f.communes.toList().takeIf { it.isNotEmpty() },
            centreLat = f.centreLat.takeIf { f.rayonDefini },
            centreLon = f.centreLon.takeIf { f.rayonDefini },
            rayonKm = f.rayonKm.takeIf { f.rayonDefini },
            prixMin = f.prixMin,
            prixMax = f.prixMax,
            types = f.types.toList().takeIf { it.isNotEmpty() },
            chambresMin = f.chambresMin,
            surfaceMin = f.surfaceMin,
            jardin = f.jardin.takeIf { it },
            animaux = f.animaux.takeIf { it },
            meuble = f.meuble.takeIf { it },
            pebMax = f.pebMax,
            sources = f.sources.toList().takeIf { it.isNotEmpty() },
        )
    }
}
