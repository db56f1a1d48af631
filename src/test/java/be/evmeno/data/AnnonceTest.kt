/*
 * Checks two conversions on Annonce: StatutPerso.depuisCode maps null or unknown codes to NOUVEAU,
 * and detailsLisibles turns the raw JSON details into readable pairs.
 */
package be.evmeno.data

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class AnnonceTest {
    @Test
    fun statutDepuisCode() {
        assertEquals(StatutPerso.VISITE_PREVUE, StatutPerso.depuisCode("visite_prevue"))
        assertEquals(StatutPerso.NOUVEAU, StatutPerso.depuisCode(null))
        assertEquals(StatutPerso.NOUVEAU, StatutPerso.depuisCode("archive"))
    }

    @Test
    fun detailsLisibles() {
        val a = Json.decodeFromString(Annonce.serializer(), """
            {"id": "x", "details": {"ascenseur": true, "viabilise": false, "domiciliation": "true",
             "neuf": "false", "etage": 2, "facade_m": 24.5, "chauffage": "gaz", "vide": null,
             "texte_null": "null", "blanc": "  ", "objet": {"a": 1}, "liste": [1, 2]}}
        """)
        assertEquals(
            listOf("ascenseur" to "oui", "viabilise" to "non", "domiciliation" to "oui", "neuf" to "non",
                "etage" to "2", "facade_m" to "24.5", "chauffage" to "gaz"),
            a.detailsLisibles,
        )
    }
}
