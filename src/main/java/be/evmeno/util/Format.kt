/*
 * Turns raw listing values into French display strings: prices, distances, type and source labels,
 * and relative or short dates. The object holds no state beyond the French locale. depuis
 * normalises an ISO timestamp to UTC and switches to dateCourte after 30 days. Both date functions
 * return a dash on blank input.
 */
package be.evmeno.util

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Petites mises en forme partagées (prix, dates, noms de source). */
object Format {
    private val fr = Locale.FRANCE

    fun prix(valeur: Int?, transaction: String): String {
        if (valeur == null) return "Prix non communiqué"
        // French grouping inserts no-break or narrow spaces, which are swapped for plain ones,
        // e.g. 250000 gives "250 000 €".
        val nombre = "%,d".format(fr, valeur).replace('\u00A0', ' ').replace('\u202F', ' ') + " €"
        return if (transaction == "location") "$nombre / mois" else nombre
    }

    /**
     * Whole values drop decimals, so 3.0 gives "3 km", while 2.5 gives "2,5 km" with a French
     * comma.
     */
    fun km(valeur: Double): String =
        if (valeur == valeur.toLong().toDouble()) "${valeur.toLong()} km"
        else "%.1f km".format(fr, valeur)

    fun type(code: String): String = when (code) {
        "maison" -> "Maison"
        "appartement" -> "Appartement"
        "kot" -> "Kot"
        "studio" -> "Studio"
        "terrain" -> "Terrain"
        else -> "Bien"
    }

    fun source(code: String): String = when (code) {
        "immoweb" -> "Immoweb"
        "zimmo" -> "Zimmo"
        "realo" -> "Realo"
        "2ememain" -> "2ememain"
        "immovlan" -> "Immovlan"
        "logicimmo" -> "Logic-immo"
        "immoweb_mail" -> "Immoweb (e-mail)"
        else -> when {
            // Any unlisted code starting with "agences:" becomes "Agence"; other unlisted codes
            // only get their first letter capitalised.
            code.startsWith("agences:") -> "Agence"
            else -> code.replaceFirstChar { it.uppercase() }
        }
    }

    /** "il y a 2 h", "hier", "18 mai 2026" … à partir d'un instant ISO. */
    fun depuis(iso: String?): String {
        if (iso.isNullOrBlank()) return "—"
        // An unparsable timestamp yields the dash instead of throwing.
        val instant = runCatching { Instant.parse(normaliserIso(iso)) }.getOrNull() ?: return "—"
        val durée = Duration.between(instant, Instant.now())
        return when {
            durée.toMinutes() < 1 -> "à l'instant"
            durée.toMinutes() < 60 -> "il y a ${durée.toMinutes()} min"
            durée.toHours() < 24 -> "il y a ${durée.toHours()} h"
            // toDays truncates, so ages of 24 to 47 hours give "hier"; future instants have
            // negative minutes and fall into "à l'instant".
            durée.toDays() == 1L -> "hier"
            durée.toDays() < 30 -> "il y a ${durée.toDays()} j"
            else -> dateCourte(iso)
        }
    }

    /** Date courte : "18 mai 2026". */
    fun dateCourte(iso: String?): String {
        if (iso.isNullOrBlank()) return "—"
        return runCatching {
            // Only the first 10 characters (yyyy-MM-dd) are parsed; if parsing fails, that prefix
            // is returned as is.
            LocalDate.parse(iso.take(10)).format(DateTimeFormatter.ofPattern("d MMM yyyy", fr))
        }.getOrDefault(iso.take(10))
    }

    /** Accepte un ISO avec ou sans fuseau ; sans fuseau, l'heure est lue en UTC. */
    private fun normaliserIso(iso: String): String =
        if (Regex("[+-]\\d\\d:\\d\\d$|Z$").containsMatchIn(iso)) iso else "${iso}Z"
}
