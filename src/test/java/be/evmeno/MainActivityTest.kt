/*
 * Lets the rule itself start MainActivity, after Banc.export has run in the constructor, which
 * comes before the rule property is initialised. It checks the title, tabs and transaction choices
 * are displayed once the update time shows.
 */
package be.evmeno

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init { Banc.export() }

    @get:Rule
    val compose = Banc.regle(MainActivity::class.java)

    @Test
    fun demarreSurLaListe() {
        compose.attendreTexte("Mis à jour", sousChaine = true)
        for (texte in listOf("EvmeNo", "Liste", "Carte", "Mes recherches", "Location", "Achat")) {
            compose.onNodeWithText(texte).assertIsDisplayed()
        }
    }
}
