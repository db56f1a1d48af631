package be.evmeno.data

import java.time.Instant
import java.time.temporal.ChronoUnit

/** Indique si l'annonce correspond aux filtres (calcul 100 % local). */
fun Filtres.correspond(a: Annonce): Boolean {
    // With a bound set, an unpriced listing is rejected.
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
        val d = a.premiereDetection?.let { runCatching { Instant.parse(it) }.getOrNull() }
        // With a period set, a missing or unparseable date rejects the listing.
        if (d == null || d.isBefore(Instant.now().minus(heures, ChronoUnit.HOURS)))
            return false
    }
    if (jardin && a.jardin != true) return false
    if (animaux && a.animaux != true) return false
    if (meuble && a.meuble != true) return false
    val pebMax = pebMax
    if (pebMax != null) {
        val ordre = listOf("A++", "A+", "A", "B", "C", "D", "E", "F", "G")
        val iAnn = ordre.indexOf(a.peb)
        // An unknown or missing class gives -1 or null and keeps the listing; a lower index is a
        // better class, so "B" passes for pebMax "C".
        if (a.peb != null && iAnn > ordre.indexOf(pebMax)) return false
    }
    // on n'affiche que les portails suivis ; "agences" regroupe toutes les sources d'agences
    if (sources.isNotEmpty()) {
        val codes = sources.flatMap {
            if (it == "agences") listOf("agences:whise", "agences:generique") else listOf(it)
        }
        if (a.sources.none { it in codes }) return false
    }
    // Matching the communes or the radius is enough.
    val aZone = communes.isNotEmpty() || rayonDefini
    if (aZone) {
        val okCommunes = communes.isNotEmpty() && a.commune in communes
        val okRayon = rayonDefini && (a.latitude != null && a.longitude != null) &&
            distanceKm(centreLat!!, centreLon!!, a.latitude, a.longitude) <= rayonKm!!
        if (!okCommunes && !okRayon) return false
    }
    return true
}

/** Distance en km entre deux points GPS (formule de Haversine). */
fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val r = 6371.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
            Math.sin(dLon / 2) * Math.sin(dLon / 2)
    // One degree of latitude gives about 111.2 km.
    return 2 * r * Math.asin(Math.sqrt(a))
}
