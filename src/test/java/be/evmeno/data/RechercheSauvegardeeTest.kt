/*
 * Checks how RechercheSauvegardee converts to and from Filtres, and what its one-line summary
 * shows. depuis builds a saved search from a name, a transaction and a Filtres, and versFiltres
 * must give back an equal Filtres. getResume is tested on a full search, a search with only a
 * radius, and a search with empty lists.
 */
package be.evmeno.data

import org.junit.Assert.assertEquals
import org.junit.Test

class RechercheSauvegardeeTest {
    @Test
    fun depuisFiltresEtRetour() {
        // Default Filtres give a search with only the name and transaction set, equal to one built
        // from the constructor defaults.
        assertEquals(RechercheSauvegardee(nom = "n", transaction = "location"),
            RechercheSauvegardee.depuis("n", "location", Filtres()))
        // Un centre sans rayon positif n'est pas enregistré.
        val sansRayon = RechercheSauvegardee.depuis("n", "achat", Filtres(centreLat = 50.0, centreLon = 5.7, rayonKm = 0.0))
        // A radius of 0.0 clears all three geographic fields, not only the radius.
        assertEquals(listOf(null, null, null), listOf(sansRayon.centreLat, sansRayon.centreLon, sansRayon.rayonKm))

        val f = Filtres(
            prixMin = 500, prixMax = 900, types = setOf("maison"), chambresMin = 2, surfaceMin = 60,
            jardin = true, animaux = true, meuble = true, pebMax = "C", sources = setOf("agences"),
            communes = setOf("Arlon", "Virton"), centreLat = 50.0, centreLon = 5.7, rayonKm = 12.5,
        )
        val r = RechercheSauvegardee.depuis("n", "location", f)
        assertEquals(listOf(50.0, 5.7, 12.5), listOf(r.centreLat, r.centreLon, r.rayonKm))
        // Every field set in f survives depuis followed by versFiltres, even though the
        // constructor takes lists where Filtres holds sets.
        assertEquals(f, r.versFiltres())
    }

    @Test
    fun resumeDUneLigne() {
        val complete = RechercheSauvegardee(
            nom = "n", transaction = "location", communes = listOf("Arlon", "Virton"),
            centreLat = 49.7, centreLon = 5.8, rayonKm = 2.9, prixMin = 500, prixMax = 1200, chambresMin = 2,
            types = listOf("maison", "appartement"), jardin = true, pebMax = "C", sources = listOf("zimmo"),
        )
        // The transaction is capitalised, communes are joined by ", ", the 2.9 km radius shows as
        // 2 km and types are joined by "/". prixMin, jardin, pebMax and sources do not appear.
        assertEquals("Location · Arlon, Virton · rayon 2 km · ≤ 1200 € · ≥ 2 ch. · maison/appartement", complete.getResume())
        // A radius alone, with no communes, leaves only the transaction in the summary.
        assertEquals("Achat", RechercheSauvegardee(nom = "n", transaction = "achat", rayonKm = 10.0).getResume())
        // With empty lists the summary is a fallback text, not an empty string.
        assertEquals("Tous critères", RechercheSauvegardee(nom = "n", communes = emptyList(), types = emptyList()).getResume())
    }
}
