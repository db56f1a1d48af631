/*
 * Runs SyncWorker directly with TestListenableWorkerBuilder over the exported data and a prepared
 * perso.json, then inspects the notifications Robolectric recorded. travailler must come first in
 * each test: it sets up the export, grants POST_NOTIFICATIONS, seeds the personal state, stores
 * the settings and runs doWork synchronously.
 */
package be.evmeno

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import be.evmeno.data.Reglages
import be.evmeno.sync.SyncWorker
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Synchronisation de fond : alertes des nouveautés et des baisses qui correspondent à une recherche. */
@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    @get:Rule
    val compose = Banc.regle()

    /** Déjà vue : l'annonce d'Arlon, à 900 € ; les 7 autres de l'export sont nouvelles. */
    private fun travailler(reglages: Reglages): ListenableWorker.Result {
        Banc.export()
        shadowOf(Banc.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // One listing known at 900 and a single search, Partout, with only an id and a name.
        File(Banc.app.filesDir, "perso.json").writeText(
            """{"connus":["immoweb-10874512"],"prixConnus":{"immoweb-10874512":900},"recherches":[{"id":"r1","nom":"Partout"}]}""")
        runBlocking { Banc.app.preferences.enregistrer(reglages) }
        return runBlocking { TestListenableWorkerBuilder.from(Banc.app, SyncWorker::class.java).build().doWork() }
    }

    private fun notifications() = shadowOf(Banc.app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Seven notifications in total: five titled Partout : …, one EvmeNo summary for 7 new
     * listings, and one price drop for Arlon (5 + 1 + 1 = 7). Relaunching the drop's content
     * intent, as a tap would, must open the detail of the 850 € listing.
     */
    @Test
    fun nouveautesEtBaissesNotifieesPuisOuvertes() {
        assertEquals(ListenableWorker.Result.success(), travailler(Reglages(heuresCalmes = false)))
        val titres = notifications().map { it.extras.getString("android.title").orEmpty() }
        assertEquals(5, titres.count { it.startsWith("Partout : ") })
        assertEquals(listOf("7 nouvelles annonces correspondent à tes recherches"),
            notifications().filter { it.extras.getString("android.title") == "EvmeNo" }.map { it.extras.getString("android.text") })
        val baisse = notifications().single { it.extras.getString("android.title") == "Prix baissé : 6700 Arlon" }
        assertEquals(7, titres.size)
        ActivityScenario.launch<MainActivity>(shadowOf(baisse.contentIntent).savedIntent)
        compose.attendreTexte("Mon suivi")
        compose.onNodeWithText("850 € / mois").assertExists()
    }

    /**
     * With alertes = aucune the work still succeeds, but nothing is posted.
     */
    @Test
    fun alertesCoupeesRienNEstPoste() {
        assertEquals(ListenableWorker.Result.success(), travailler(Reglages(heuresCalmes = false, alertes = "aucune")))
        assertEquals(0, notifications().size)
    }
}
