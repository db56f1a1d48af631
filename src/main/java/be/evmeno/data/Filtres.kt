/*
 * Filtres holds search criteria and applies them in two ways: versRequete builds PostgREST query
 * parameters for the server, and correspond re-checks a single Annonce locally. Both turn the
 * period into an hour window, expand "agences" into the two agency source codes and rank PEB
 * classes on the same A++ to G scale. Only correspond applies the zone criteria (communes or a
 * radius around a centre), using distanceKm. nbActifs counts how many criteria are set.
 */
package be.evmeno.data

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.Serializable

/**
 * Filtres appliqués aux requêtes PostgREST. Sérialisés en JSON.
 * `sources` vide = toutes les sources.
 */
@Serializable
data class Filtres(
    val prixMin: Int? = null,
    val prixMax: Int? = null,
    val types: Set<String> = emptySet(),
    val chambresMin: Int? = null,
    val surfaceMin: Int? = null,
    val periode: String = "tout",
    val jardin: Boolean = false,
    val animaux: Boolean = false,
    val meuble: Boolean = false,
    val pebMax: String? = null,
    val sources: Set<String> = emptySet(),
    val communes: Set<String> = emptySet(),
    val centreLat: Double? = null,
    val centreLon: Double? = null,
    val rayonKm: Double? = null,
) {
    /**
     * The radius counts only when both centre coordinates are present and rayonKm is above zero,
     * so a null or zero radius leaves the zone to the communes alone.
     */
    val rayonDefini: Boolean get() = centreLat != null && centreLon != null && (rayonKm ?: 0.0) > 0.0

    /**
     * Each criterion that differs from its default adds one, so prixMin=500 with jardin=true gives
     * 2.
     */
    val nbActifs: Int
        get() = listOf(
            prixMin != null, prixMax != null, types.isNotEmpty(), chambresMin != null,
            surfaceMin != null, periode != "tout", jardin, animaux, meuble, pebMax != null,
            sources.isNotEmpty(), communes.isNotEmpty(), rayonDefini,
        ).count { it }

    /** Paramètres PostgREST (clé → valeur). */
    fun versRequete(): Map<String, String> {
        // A linked map keeps insertion order, so the parameters always come out in the same order.
        val p = linkedMapOf<String, String>()

        // With both bounds set, the range goes under one "and" key because a second "prix" entry
        // would overwrite the first; prixMin=500 and prixMax=900 give
        // and=(prix.gte.500,prix.lte.900).
        when {
            prixMin != null && prixMax != null -> p["and"] = "(prix.gte.$prixMin,prix.lte.$prixMax)"
            prixMin != null -> p["prix"] = "gte.$prixMin"
            prixMax != null -> p["prix"] = "lte.$prixMax"
        }
        if (types.isNotEmpty()) p["type"] = "in.(${types.joinToString(",")})"
        chambresMin?.let { p["chambres"] = "gte.$it" }
        surfaceMin?.let { p["surface"] = "gte.$it" }

        // Any other period, including "tout", adds no time bound.
        val heures = when (periode) { "24h" -> 24L; "3j" -> 72L; "7j" -> 168L; else -> null }
        heures?.let {
            // The cutoff is computed at call time, so "3j" means 72 hours before each call and is
            // written as an ISO-8601 instant.
            val seuil = Instant.now().minus(it, ChronoUnit.HOURS)
            p["premiere_detection"] = "gte.$seuil"
        }

        if (jardin) p["jardin"] = "eq.true"
        if (animaux) p["animaux"] = "eq.true"
        if (meuble) p["meuble"] = "eq.true"

        // Classes PEB jusqu'à pebMax incluse, ou PEB inconnu
        pebMax?.let {
            val ordre = listOf("A++", "A+", "A", "B", "C", "D", "E", "F", "G")
            // This keeps every class up to and including pebMax, so pebMax "C" admits A++, A+, A,
            // B and C.
            val admis = ordre.take(ordre.indexOf(it) + 1)
            p["or"] = "(peb.in.(${admis.joinToString(",") { l -> "\"$l\"" }}),peb.is.null)"
        }

        if (sources.isNotEmpty()) {
            val codes = sources.flatMap { s ->
                if (s == "agences") listOf("agences:whise", "agences:generique") else listOf(s)
            }
            // The PostgREST ov operator keeps rows whose sources array shares at least one code
            // with the list.
            p["sources"] = "ov.{${codes.joinToString(",")}}"
        }

        return p
    }

    companion object {
        val PERIODES = listOf("24h" to "24 h", "3j" to "3 jours", "7j" to "7 jours", "tout" to "Tout")
        val TYPES = listOf("appartement" to "Appartement", "maison" to "Maison", "studio" to "Studio", "kot" to "Kot", "terrain" to "Terrain")
        val PEB = listOf("A", "B", "C", "D", "E", "F")
        val SOURCES = listOf("immovlan" to "Immovlan", "immoweb" to "Immoweb", "2ememain" to "2ememain", "zimmo" to "Zimmo", "logicimmo" to "Logic-immo", "agences" to "Sites d'agences")
    }
}

/** Indique si l'annonce correspond aux filtres (calcul 100 % local). */
fun Filtres.correspond(a: Annonce): Boolean {
    // Once a bound is set, listings with no price are rejected; chambres and surface follow the
    // same rule below.
    if (prixMin != null && (a.prix == null || a.prix < prixMin)) return false
    if (prixMax != null && (a.prix == null || a.prix > prixMax)) return false
    if (types.isNotEmpty() && a.type !in types) return false
    if (chambresMin != null && (a.chambres == null || a.chambres < chambresMin)) return false
    if (surfaceMin != null && (a.surface == null || a.surface < surfaceMin)) return false
    val heures = when (periode) {
        "24h" -> 24L
        "3j" -> 72L
        "7j" -> 168L
        else -> null
    }
    if (heures != null) {
        // A missing or unparsable first-detection date counts as outside the window.
        val d = a.premiereDetection?.let { runCatching { Instant.parse(it) }.getOrNull() }
        if (d == null || d.isBefore(Instant.now().minus(heures, ChronoUnit.HOURS)))
            return false
    }
    if (jardin && a.jardin != true) return false
    if (animaux && a.animaux != true) return false
    if (meuble && a.meuble != true) return false
    if (pebMax != null) {
        val ordre = listOf("A++", "A+", "A", "B", "C", "D", "E", "F", "G")
        val iAnn = ordre.indexOf(a.peb)
        // A listing with a null PEB passes, which mirrors the peb.is.null branch of the server
        // query.
        if (a.peb != null && iAnn > ordre.indexOf(pebMax)) return false
    }
    // on n'affiche que les portails suivis ; "agences" regroupe toutes les sources d'agences
    if (sources.isNotEmpty()) {
        val codes = sources.flatMap {
            if (it == "agences") listOf("agences:whise", "agences:generique") else listOf(it)
        }
        // A listing passes if any one of its sources is among the chosen codes.
        if (a.sources.none { it in codes }) return false
    }
    val aZone = communes.isNotEmpty() || rayonDefini
    if (aZone) {
        // Communes and radius are alternatives, so matching either one is enough when both are
        // set.
        val okCommunes = communes.isNotEmpty() && a.commune in communes
        val okRayon = rayonDefini && (a.latitude != null && a.longitude != null) &&
            distanceKm(centreLat!!, centreLon!!, a.latitude, a.longitude) <= rayonKm!!
        if (!okCommunes && !okRayon) return false
    }
    return true
}

/** Distance en km entre deux points GPS (formule de Haversine). */
fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    // Mean Earth radius in kilometres.
    val r = 6371.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
            Math.sin(dLon / 2) * Math.sin(dLon / 2)
    // Two points one degree of latitude apart give about 111 km.
    return 2 * r * Math.asin(Math.sqrt(a))
}
