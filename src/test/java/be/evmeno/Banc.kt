package be.evmeno

import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import java.net.ServerSocket
import java.net.Socket
import java.net.URI

/** Banc d'essai : le faux serveur de stubs/ (export, PostgREST, GitHub) en sous-processus. */
object Banc {
    const val CLE = "cle-anon-de-test-evmeno-stub"
    const val JETON = "jeton-de-test"

    /** Le serveur de l'export et de GitHub, au port de BuildConfig (profil stubs), démarré au besoin. */
    fun export() = demarrer(URI(BuildConfig.RECENSEMENT_URL).port)

    /** Un serveur neuf (tables Supabase vides) sur un port libre ; renvoie son URL. */
    fun supabase(): String {
        val port = ServerSocket(0).use { it.localPort }
        demarrer(port)
        return "http://127.0.0.1:$port"
    }

    val app: EvmeNoApp get() = ApplicationProvider.getApplicationContext()

    /** Prépare l'appareil (réglages, dépôt) puis démarre MainActivity, comme un lanceur. */
    fun lancer(avant: suspend (EvmeNoApp) -> Unit = {}): ActivityScenario<MainActivity> {
        export()
        runBlocking { avant(app) }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Règle Compose des tests. Ses effets reprennent sur le fil qui les réveille (E/S), et non sur le
     * fil principal comme sous AndroidUiDispatcher : pour la navigation qui suit, ces fils comptent
     * comme principal, et les Toasts prennent la boucle principale (ToastHorsFilPrincipal).
     */
    fun regle(): ComposeTestRule {
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() {
            override fun isMainThread() =
                super.isMainThread() || Thread.currentThread().name.startsWith("DefaultDispatcher-worker")
        })
        return createEmptyComposeRule()
    }

    private fun demarrer(port: Int) {
        if (ecoute(port)) return
        val p = ProcessBuilder("python3", "stubs/serveur.py", "--port", "$port")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        repeat(100) { if (ecoute(port)) return; Thread.sleep(100) }
        error("stubs/serveur.py ne répond pas sur le port $port")
    }

    private fun ecoute(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess
}

/**
 * Attend une condition : réseau et disque tournent hors du fil principal, et l'état qu'ils écrivent
 * de là doit être notifié à la composition.
 */
fun ComposeTestRule.attendre(condition: () -> Boolean) = waitUntil(15_000) {
    Snapshot.sendApplyNotifications()
    condition()
}

/** Attend qu'un texte (même partiel) paraisse. */
fun ComposeTestRule.attendreTexte(texte: String, sousChaine: Boolean = false) =
    attendre { onAllNodesWithText(texte, substring = sousChaine).fetchSemanticsNodes().isNotEmpty() }

