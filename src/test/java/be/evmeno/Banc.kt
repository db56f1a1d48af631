package be.evmeno

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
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
     * Règle Compose des tests (vide, ou qui lance [activite]), réglée comme l'app tourne sur un appareil.
     * - Les effets reprennent sur le fil principal, comme sous AndroidUiDispatcher : la règle les met en
     *   file et chaque attente d'inactivité les exécute. Par défaut, ils reprendraient en parallèle sur
     *   les fils d'E/S qui les réveillent, et Compose perd alors parfois une mise à jour de l'écran.
     * - À la fin du test, la boucle principale est vidée : Robolectric l'efface entre deux tests, et un
     *   message d'AndroidUiDispatcher.Main perdu là le bloque pour le reste de la JVM ; l'état global
     *   n'est plus appliqué et Compose n'est plus jamais inactif.
     */
    @OptIn(ExperimentalTestApi::class)
    fun regle(activite: Class<out ComponentActivity>? = null): ComposeTestRule {
        val effets = StandardTestDispatcher()
        val registre = IdlingRegistry.getInstance()
        registre.unregister(*registre.resources.toTypedArray())
        registre.register(object : IdlingResource {
            override fun getName() = "effets"
            override fun isIdleNow() = true.also { effets.scheduler.runCurrent() }
            override fun registerIdleTransitionCallback(rappel: IdlingResource.ResourceCallback?) {}
        })
        val regle = activite?.let { createAndroidComposeRule(it, effets) } ?: createEmptyComposeRule(effets)
        return object : ComposeTestRule by regle {
            override fun apply(base: Statement, description: Description) = object : Statement() {
                override fun evaluate() =
                    try { regle.apply(base, description).evaluate() } finally { shadowOf(Looper.getMainLooper()).idle() }
            }
        }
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

/** Attend une condition, le temps aussi d'un premier démarrage dans une JVM froide. */
fun ComposeTestRule.attendre(condition: () -> Boolean) = waitUntil(60_000, condition)

/** Attend qu'un texte (même partiel) paraisse. */
fun ComposeTestRule.attendreTexte(texte: String, sousChaine: Boolean = false) =
    attendre { onAllNodesWithText(texte, substring = sousChaine).fetchSemanticsNodes().isNotEmpty() }

