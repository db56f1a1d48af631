/*
 * Unit tests for Filtres: correspond decides locally whether one Annonce passes, and versRequete
 * turns the same criteria into PostgREST query parameters. annonce builds a minimal listing with a
 * fixed id where only the fields under test vary, and ilYa gives an ISO-8601 instant some hours
 * before now for the period cases.
 */
package be.evmeno.data

import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FiltresTest {
    private fun annonce(
        prix: Int? = 700, detection: String? = null, peb: String? = null, sources: List<String> = emptyList(),
        commune: String? = null, lat: Double? = null, lon: Double? = null,
    ) = Annonce(id = "a", prix = prix, premiereDetection = detection, peb = peb, sources = sources,
        commune = commune, latitude = lat, longitude = lon)

    private fun ilYa(heures: Long) = Instant.now().minus(Duration.ofHours(heures)).toString()

    @Test
    fun correspondBornesDePrix() {
        val bornes = Filtres(prixMin = 500, prixMax = 900)
        assertTrue(bornes.correspond(annonce(prix = 500)))
        assertTrue(bornes.correspond(annonce(prix = 900)))
        assertFalse(bornes.correspond(annonce(prix = 499)))
        assertFalse(bornes.correspond(annonce(prix = 901)))
        assertFalse(Filtres(prixMin = 500).correspond(annonce(prix = null)))
        assertFalse(Filtres(prixMax = 900).correspond(annonce(prix = null)))
        assertTrue(Filtres().correspond(annonce(prix = null)))
    }

    @Test
    fun correspondPeriode() {
        val jour = Filtres(periode = "24h")
        assertTrue(jour.correspond(annonce(detection = ilYa(1))))
        assertFalse(jour.correspond(annonce(detection = ilYa(25))))
        assertFalse(jour.correspond(annonce(detection = null)))
        assertFalse(jour.correspond(annonce(detection = "hier soir")))
        assertTrue(Filtres(periode = "3j").correspond(annonce(detection = ilYa(71))))
        assertFalse(Filtres(periode = "3j").correspond(annonce(detection = ilYa(73))))
        assertTrue(Filtres(periode = "7j").correspond(annonce(detection = ilYa(167))))
        assertFalse(Filtres(periode = "7j").correspond(annonce(detection = ilYa(169))))
        assertTrue(Filtres(periode = "tout").correspond(annonce(detection = null)))
    }

    @Test
    fun correspondClassePeb() {
        val f = Filtres(pebMax = "C")
        for (peb in listOf("B", "C", null, "inconnu")) assertTrue("$peb", f.correspond(annonce(peb = peb)))
        assertFalse(f.correspond(annonce(peb = "D")))
    }

    @Test
    fun correspondSourcesAvecAgences() {
        val f = Filtres(sources = setOf("agences", "zimmo"))
        assertTrue(f.correspond(annonce(sources = listOf("agences:whise"))))
        assertTrue(f.correspond(annonce(sources = listOf("agences:generique"))))
        assertTrue(f.correspond(annonce(sources = listOf("immoweb", "zimmo"))))
        assertFalse(f.correspond(annonce(sources = listOf("immoweb"))))
    }

    @Test
    fun correspondCommunesOuRayon() {
        // Centre à Bastogne, 10 km : Marvie (~3 km) dedans, Arlon (~36 km) dehors.
        val rayon = Filtres(centreLat = 50.0036, centreLon = 5.7197, rayonKm = 10.0)
        // With both communes and a radius, a listing passes if it is in a listed commune or inside
        // the circle. Bastogne without coordinates fails, being neither listed nor locatable.
        // rayonKm = 0 turns the radius off, and one degree of latitude comes to about 111.2 km.
        val zone = rayon.copy(communes = setOf("Arlon"))
        assertTrue(zone.correspond(annonce(commune = "Arlon", lat = 49.6838, lon = 5.8155)))
        assertTrue(zone.correspond(annonce(commune = "Bastogne", lat = 50.0123, lon = 5.7612)))
        assertFalse(zone.correspond(annonce(commune = "Virton", lat = 49.581, lon = 5.579)))
        assertFalse(zone.correspond(annonce(commune = "Bastogne")))
        assertFalse(rayon.correspond(annonce(commune = "Arlon", lat = 49.6838, lon = 5.8155)))
        assertTrue(rayon.copy(rayonKm = 0.0).correspond(annonce(commune = "Virton")))
        assertEquals(111.2, distanceKm(50.0, 5.0, 51.0, 5.0), 0.1)
    }

    @Test
    fun versRequeteParametresPostgrest() {
        // Two bounds on prix go into one and group, since a map cannot hold two prix keys; a
        // single bound uses the column key, and tout adds nothing.
        assertEquals(mapOf("and" to "(prix.gte.500,prix.lte.900)"), Filtres(prixMin = 500, prixMax = 900).versRequete())
        assertEquals(mapOf("prix" to "gte.500"), Filtres(prixMin = 500).versRequete())
        assertEquals(mapOf("prix" to "lte.900"), Filtres(prixMax = 900).versRequete())
        assertEquals(emptyMap<String, String>(), Filtres(periode = "tout").versRequete())

        val p = Filtres(
            types = linkedSetOf("maison", "appartement"), chambresMin = 2, surfaceMin = 60,
            jardin = true, animaux = true, meuble = true, pebMax = "C",
            sources = linkedSetOf("immoweb", "agences"),
        ).versRequete()
        assertEquals("in.(maison,appartement)", p["type"])
        assertEquals("gte.2", p["chambres"])
        assertEquals("gte.60", p["surface"])
        for (cle in listOf("jardin", "animaux", "meuble")) assertEquals("eq.true", p[cle])
        // pebMax becomes an or: the classes from A++ down to C, each quoted, or a null peb, in
        // line with correspond accepting unknown classes.
        assertEquals("(peb.in.(\"A++\",\"A+\",\"A\",\"B\",\"C\"),peb.is.null)", p["or"])
        // agences expands to agences:whise and agences:generique, and ov asks for an overlap
        // between the sources array and this set.
        assertEquals("ov.{immoweb,agences:whise,agences:generique}", p["sources"])

        // The 7j threshold must fall within one minute after now minus 168 hours, which leaves
        // room for the time between the two Instant.now calls.
        val avant = Instant.now().minus(Duration.ofHours(168))
        val seuil = Filtres(periode = "7j").versRequete().getValue("premiere_detection")
        assertTrue(seuil, seuil.startsWith("gte."))
        val instant = Instant.parse(seuil.removePrefix("gte."))
        assertFalse(instant.isBefore(avant))
        assertTrue(instant.isBefore(avant.plusSeconds(60)))
    }
}
