/*
 * Drives the main screens through Compose semantics under Robolectric: saved searches, the listing
 * detail, sources, settings, Supabase routing and launching a collection. Each test calls
 * Banc.lancer, sometimes with a lambda that stores preferences, and waits for a known price text
 * before acting. It then clicks through the UI. Effects are checked twice: on screen, and in
 * storage through Banc.app (depot, depotSupabase, depotLocal, preferences) inside runBlocking.
 * Toast texts are read with ShadowToast and background scheduling with WorkManager.
 */
package be.evmeno

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkManager
import be.evmeno.data.Filtres
import be.evmeno.data.RechercheSauvegardee
import be.evmeno.data.Reglages
import be.evmeno.data.StatutPerso
import be.evmeno.util.Format
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Mes recherches, détail, sources, paramètres, mode Supabase et collecte, depuis MainActivity. */
@RunWith(RobolectricTestRunner::class)
class EcransTest {
    @get:Rule
    val compose = Banc.regle()

    /**
     * Waits until no node carries exactly this text, since deletions and filter changes remove
     * nodes asynchronously.
     */
    private fun attendreAbsence(texte: String) =
        compose.attendre { compose.onAllNodesWithText(texte).fetchSemanticsNodes().isEmpty() }

    /**
     * Opens the overflow menu by its content description, then clicks the entry; the entry text
     * must match a single node, because onNodeWithText fails when several match.
     */
    private fun menu(entree: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText(entree).performClick()
    }

    /**
     * Empty state first, then two searches are inserted straight into the repository; the screen
     * is left and reopened so it reloads them. The test switches off notifications on the newest
     * search, deletes it, and reopens the remaining one in the filters.
     */
    @Test
    fun mesRecherchesAppliquerNotifierSupprimer() {
        Banc.lancer()
        compose.attendreTexte("990 € / mois")
        compose.onNodeWithText("Mes recherches").performClick()
        // Matched as a substring because the message is part of a longer text.
        compose.attendreTexte("Aucune recherche sauvegardée.", sousChaine = true)
        runBlocking {
            Banc.app.depot.creerRecherche(RechercheSauvegardee(nom = "Maisons à Bastogne", transaction = "location",
                communes = listOf("Bastogne"), types = listOf("maison")))
            Banc.app.depot.creerRecherche(RechercheSauvegardee(nom = "Achats", transaction = "achat"))
        }
        compose.onNodeWithText("Liste").performClick()
        compose.onNodeWithText("Mes recherches").performClick()
        compose.attendreTexte("Location · Bastogne · maison")
        // La plus récente d'abord : « Achats ».
        compose.onAllNodes(isToggleable()).onFirst().assertIsOn().performClick()
        // The switch turns off asynchronously, so the test waits for any toggleable to be off
        // before asserting on the first one.
        compose.attendre { compose.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(isToggleable()).onFirst().assertIsOff()
        // Confirms the toggle was persisted in the repository, not only drawn.
        assertEquals(false, runBlocking { Banc.app.depot.recherches() }.first { it.nom == "Achats" }.notifier)
        // Given the newest-first order, the first Supprimer belongs to Achats.
        compose.onAllNodesWithContentDescription("Supprimer").onFirst().performClick()
        attendreAbsence("Achats")
        assertEquals(listOf("Maisons à Bastogne"), runBlocking { Banc.app.depot.recherches() }.map { it.nom })
        // Reopening the Bastogne house search must apply its criteria: the 1250 location price
        // appears and the 540 one goes away.
        compose.onNodeWithText("Rouvrir dans les filtres").performClick()
        compose.attendreTexte(Format.prix(1250, "location"))
        attendreAbsence("540 € / mois")
    }

    /**
     * Opens the 990 € listing and marks it Intéressé with a note. It then checks the note is
     * stored on agence-neufchateau-3387, and that the list shows the status after going back and
     * refreshing.
     */
    @Test
    fun detailStatutEtNote() {
        Banc.lancer()
        compose.attendreTexte("990 € / mois")
        compose.onNodeWithText("990 € / mois").performClick()
        compose.attendreTexte("Mon suivi")
        // Each control is brought into view before acting on it, since the detail content scrolls.
        compose.onNodeWithText("Intéressé").performScrollTo().performClick()
        compose.onNodeWithText("Note").performScrollTo().performTextInput("Visite samedi")
        compose.onNodeWithText("Enregistrer").performScrollTo().performClick()
        compose.attendreTexte("Statut enregistré : Intéressé")
        assertEquals("Visite samedi", runBlocking { Banc.app.depot.annonce("agence-neufchateau-3387") }?.note)
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.onNodeWithContentDescription("Rafraîchir").performClick()
        compose.attendreTexte("Intéressé")
    }

    /**
     * The sources screen must show the timeout error with its page number. The list is scrolled to
     * a Bloqué item because lazy lists only compose visible rows, then the Zimmo row must exist.
     */
    @Test
    fun sources() {
        Banc.lancer()
        compose.attendreTexte("990 € / mois")
        menu("Sources")
        compose.attendreTexte("Erreur : Délai dépassé après 30 s (page 2)")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Bloqué"))
        compose.onNodeWithText("Zimmo").assertExists()
    }

    /**
     * Enters Supabase credentials, checks the connection, sets the frequency to 6 and saves. Then
     * it verifies the scheduled work and the routing between the Supabase and local repositories.
     */
    @Test
    fun parametresSupabaseEtFrequence() {
        val url = Banc.supabase()
        Banc.lancer()
        compose.attendreTexte("990 € / mois")
        menu("Paramètres")
        compose.attendreTexte("URL Supabase")
        compose.onNodeWithText("URL Supabase").performTextInput(url)
        compose.onNodeWithText("Clé anon").performTextInput(Banc.CLE)
        compose.onNodeWithText("Tester la connexion").performClick()
        compose.attendreTexte("Connexion réussie.")
        // The slider is found by its SetProgress action and set to 6 directly, with no drag
        // gesture.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(6f) }
        compose.onNodeWithText("Enregistrer").performScrollTo().performClick()
        compose.attendre { ShadowToast.getTextOfLatestToast() == "Paramètres enregistrés" }
        // Waits because the work is enqueued after saving; 6 × 3,600,000 ms = 21,600,000 ms, and
        // single() also fails if the name holds more than one work.
        compose.attendre {
            WorkManager.getInstance(Banc.app).getWorkInfosForUniqueWork("synchro").get()
                .single().periodicityInfo?.repeatIntervalMillis == 6 * 3_600_000L
        }
        // Le routeur envoie désormais au serveur Supabase, puis revient à l'export local sans réglages.
        runBlocking {
            val app = Banc.app
            // A status change through the routing depot must land on the Supabase side only,
            // leaving the local copy at nouveau.
            app.depot.changerStatut("zimmo-5521873", StatutPerso.VU, null)
            assertEquals("vu", app.depotSupabase.annonce("zimmo-5521873")?.statut)
            assertEquals("nouveau", app.depotLocal.annonce("zimmo-5521873")?.statut)
            // With URL and key emptied, depot reads the local data again, where the status is
            // still nouveau.
            app.preferences.enregistrer(app.preferences.lire().copy(supabaseUrl = "", supabaseCle = ""))
            assertEquals("nouveau", app.depot.annonce("zimmo-5521873")?.statut)
        }
    }

    /**
     * Preferences and filters are stored in the lancer lambda. With the stored filters, only the
     * 850 and 1250 listings may show, never 540 or 990. Opening the 850 listing from Supabase must
     * show a price history.
     */
    @Test
    fun supabaseListeFiltreeEtHistorique() {
        val url = Banc.supabase()
        Banc.lancer {
            it.preferences.enregistrer(Reglages(supabaseUrl = url, supabaseCle = Banc.CLE))
            // Communes OU rayon (autour de Bastogne), prix et PEB : les formes in / and / or / RPC.
            it.preferences.enregistrerFiltres(Filtres(prixMax = 1300, pebMax = "C",
                communes = setOf("Arlon", "Marche-en-Famenne"), centreLat = 50.0, centreLon = 5.72, rayonKm = 5.0))
        }
        compose.attendreTexte("850 € / mois")
        compose.attendreTexte(Format.prix(1250, "location"))
        assertEquals(0, compose.onAllNodesWithText("540 € / mois").fetchSemanticsNodes().size)
        assertEquals(0, compose.onAllNodesWithText("990 € / mois").fetchSemanticsNodes().size)
        compose.onNodeWithText("850 € / mois").performClick()
        compose.attendreTexte("Historique des prix")
    }

    /**
     * Launching with Banc.JETON gives a success toast. After the token is changed to jeton-refuse
     * without restarting, the next launch must report the refusal, so the token is taken from the
     * stored settings at each launch.
     */
    @Test
    fun lancerUneCollecte() {
        Banc.lancer { it.preferences.enregistrer(Reglages(githubToken = Banc.JETON)) }
        compose.attendreTexte("990 € / mois")
        menu("Lancer une collecte")
        compose.attendre { ShadowToast.getTextOfLatestToast()?.startsWith("Collecte lancée sur GitHub") == true }
        runBlocking { Banc.app.preferences.enregistrer(Reglages(githubToken = "jeton-refuse")) }
        menu("Lancer une collecte")
        compose.attendre { ShadowToast.getTextOfLatestToast() == "Impossible de lancer la collecte : jeton refusé" }
    }
}
