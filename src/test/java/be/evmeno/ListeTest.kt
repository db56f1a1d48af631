/*
 * Checks the list, the map and the filter sheet from MainActivity against the exported stub data.
 * prixAffiches reads every displayed price in tree order so list order can be compared. The tests
 * switch sort and transaction, recover from a refused Supabase key, place and resize a map radius,
 * and save a search from the filters. Each step waits on visible text, and stored effects are
 * checked through Banc.app preferences or depot.
 */
package be.evmeno

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import be.evmeno.data.Reglages
import be.evmeno.util.Format
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Liste, carte et filtres depuis MainActivity, sur l'export de stubs/. */
@RunWith(RobolectricTestRunner::class)
class ListeTest {
    @get:Rule
    val compose = Banc.regle()

    /**
     * The second argument selects the unmerged tree, so each price Text node comes back on its
     * own; joinToString flattens its list of strings into one.
     */
    private fun prixAffiches() = compose.onAllNodes(hasText("€", substring = true), true)
        .fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].joinToString() }

    /**
     * The default order starts with 990. After Prix ↑ the cheapest listing, 540, must lead, and
     * Achat must show only purchase prices in ascending order.
     */
    @Test
    fun listeParTransactionEtTri() {
        Banc.lancer()
        compose.attendreTexte("990 € / mois")
        assertEquals("990 € / mois", prixAffiches().first())
        compose.onNodeWithText("Prix ↑").performClick()
        // Les cartes gardent leur clé : après le tri, la liste reste sur la carte du haut d'avant.
        compose.attendre {
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            prixAffiches().first() == "540 € / mois"
        }
        compose.onNodeWithText("Achat").performClick()
        compose.attendreTexte(Format.prix(89000, "achat"))
        assertEquals(listOf(Format.prix(89000, "achat"), Format.prix(329000, "achat")), prixAffiches().take(2))
        // No node with / mois anywhere confirms location listings are gone, not merely pushed down
        // the list.
        assertEquals(0, compose.onAllNodesWithText("/ mois", substring = true).fetchSemanticsNodes().size)
    }

    /**
     * A wrong key shows the 401 message. The right key is stored while the error is shown, and
     * Réessayer must reload with it without a restart.
     */
    @Test
    fun erreurPuisReessayer() {
        val url = Banc.supabase()
        Banc.lancer { it.preferences.enregistrer(Reglages(supabaseUrl = url, supabaseCle = "cle-refusee-par-le-serveur")) }
        compose.attendreTexte("Clé Supabase refusée (401). Vérifie les Paramètres.")
        runBlocking { Banc.app.preferences.enregistrer(Reglages(supabaseUrl = url, supabaseCle = Banc.CLE)) }
        compose.onNodeWithText("Réessayer").performClick()
        compose.attendreTexte("990 € / mois")
    }

    /**
     * The Définir un rayon ici action places a 15 km circle that holds none of the 3 listings. The
     * slider at 60 km brings all three in and lists 8 covered communes, and Supprimer returns to
     * the map without a circle.
     */
    @Test
    fun carteRayonFiltreLaListe() {
        Banc.lancer()
        compose.attendreTexte("990 € / mois")
        compose.onNodeWithText("Carte").performClick()
        compose.attendreTexte("3 annonce(s) · appui long = placer un rayon")
        compose.onNodeWithText("Définir un rayon ici").performClick()
        compose.attendreTexte("Rayon : 15 km")
        compose.attendreTexte("0 annonce(s) dans la zone")
        // The radius is also written into the stored filters asynchronously, hence the wait.
        compose.attendre { runBlocking { Banc.app.preferences.lire().filtres.rayonKm } == 15.0 }
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(60f) }
        compose.attendreTexte("Rayon : 60 km")
        compose.attendreTexte("3 annonce(s) dans la zone")
        compose.onNodeWithText("Communes couvertes (8)", substring = true).assertExists()
        compose.onNodeWithText("Supprimer").performClick()
        compose.attendreTexte("3 annonce(s) · appui long = placer un rayon")
    }

    /**
     * Typing 700 then Réinitialiser must clear the field. Choosing Maison and saving the search as
     * Maisons stores types = [maison]. Appliquer then keeps the 1250 listing, drops the 540 one,
     * and some node reading 1 is displayed.
     */
    @Test
    fun filtresAppliquesEtRechercheEnregistree() {
        Banc.lancer()
        compose.attendreTexte("540 € / mois")
        compose.onNodeWithContentDescription("Filtres").performClick()
        compose.attendreTexte("Type de bien")
        compose.onNodeWithText("Min €").performTextInput("700")
        compose.onNodeWithText("Réinitialiser").performClick()
        compose.onAllNodesWithText("700").assertCountEquals(0)
        compose.onNodeWithText("Maison").performScrollTo().performClick()
        compose.onNodeWithText("Enregistrer").performClick()
        compose.onNodeWithText("Nom").performTextInput("Maisons")
        // Once the name dialog is open, two nodes read Enregistrer, and onNodeWithText would fail
        // on two matches, so the last one is clicked.
        compose.onAllNodesWithText("Enregistrer").onLast().performClick()
        compose.attendre { ShadowToast.getTextOfLatestToast() == "Recherche « Maisons » enregistrée" }
        assertEquals(listOf("maison"), runBlocking { Banc.app.depot.recherches() }.single().types)
        compose.onNodeWithText("Appliquer").performClick()
        compose.attendreTexte(Format.prix(1250, "location"))
        compose.attendre { compose.onAllNodesWithText("540 € / mois").fetchSemanticsNodes().isEmpty() }
        compose.onAllNodesWithText("1").onFirst().assertIsDisplayed()
    }
}
