/*
 * Checks Format's French text output: prices with grouped thousands, distances in km, relative
 * ages and short dates. Ages are built from the current clock through ilYa, so each expected text
 * depends on the gap from now, not on a fixed date. The ISO strings passed in come from toString
 * on Instant, LocalDateTime or OffsetDateTime.
 */
package be.evmeno.util

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

class FormatTest {
    /**
     * Returns the instant d before now.
     */
    private fun ilYa(d: Duration) = Instant.now().minus(d)

    @Test
    fun prixGroupeEnFrancais() {
        // location adds "/ mois", achat does not, and null gives a fixed text.
        assertEquals("1 250 € / mois", Format.prix(1250, "location"))
        assertEquals("329 000 €", Format.prix(329000, "achat"))
        assertEquals("Prix non communiqué", Format.prix(null, "location"))
    }

    @Test
    fun kmSansDecimaleInutile() {
        // A whole number drops its decimal; other values use a comma.
        assertEquals("3 km", Format.km(3.0))
        assertEquals("2,5 km", Format.km(2.5))
    }

    @Test
    fun depuisRelatif() {
        // A date one hour in the future reads as "à l'instant", not as a negative age.
        assertEquals("à l'instant", Format.depuis(Instant.now().plusSeconds(3600).toString()))
        assertEquals("il y a 5 min", Format.depuis(ilYa(Duration.ofMinutes(5)).toString()))
        assertEquals("il y a 3 h", Format.depuis(ilYa(Duration.ofHours(3)).toString()))
        // 30 hours counts as yesterday, while 49 hours already gives two days.
        assertEquals("hier", Format.depuis(ilYa(Duration.ofHours(30)).toString()))
        assertEquals("il y a 2 j", Format.depuis(ilYa(Duration.ofHours(49)).toString()))
        // A date this far back is shown as day, French month name and year.
        assertEquals("18 mai 2020", Format.depuis("2020-05-18T10:00:00Z"))
        // Sans fuseau : lu en UTC ; avec un décalage : respecté.
        val sansZone = LocalDateTime.ofInstant(ilYa(Duration.ofHours(3)), ZoneOffset.UTC).toString()
        // The text has no zone, so it is read as UTC and the 3-hour gap is kept.
        assertEquals("il y a 3 h", Format.depuis(sansZone))
        val plusDeux = ilYa(Duration.ofHours(3)).atOffset(ZoneOffset.ofHours(2)).toString()
        assertEquals("il y a 3 h", Format.depuis(plusDeux))
        // null, blank and free text all give the dash.
        for (illisible in listOf(null, " ", "la semaine passée")) assertEquals("—", Format.depuis(illisible))
    }

    @Test
    fun dateCourteEnFrancais() {
        assertEquals("18 mai 2026", Format.dateCourte("2026-05-18T23:30:00+02:00"))
        // Text that is not ISO comes back as its date part, without " 10h".
        assertEquals("18/05/2026", Format.dateCourte("18/05/2026 10h"))
        assertEquals("—", Format.dateCourte(null))
    }
}
