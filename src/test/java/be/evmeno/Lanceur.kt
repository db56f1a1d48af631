/*
 * Runs the app once as a launcher rather than as a check. It can store Supabase settings taken
 * from system properties, starts MainActivity and waits for the first load, then prints every text
 * and content description in the semantics tree. Finally it saves a PNG capture of the window;
 * NATIVE graphics mode is what makes drawing the decor view produce real pixels under Robolectric.
 */
package be.evmeno

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import be.evmeno.data.Reglages
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Démarre l'app dans son hôte, Robolectric (README : `-Dtest=Lanceur`) : EvmeNoApp + MainActivity,
 * attend le premier chargement, imprime les textes de l'écran et en enregistre une capture PNG.
 * Avec -Dsupabase.url=… -Dsupabase.cle=…, ces réglages sont enregistrés avant le démarrage.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Lanceur {
    @get:Rule
    val compose = Banc.regle()

    @Test
    fun lancer() {
        // Settings are written before the activity starts so the first load uses them;
        // supabase.cle falls back to an empty key.
        System.getProperty("supabase.url")?.let { url ->
            val app = ApplicationProvider.getApplicationContext<EvmeNoApp>()
            runBlocking { app.preferences.enregistrer(Reglages(supabaseUrl = url, supabaseCle = System.getProperty("supabase.cle", ""))) }
        }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // A price, a retry button or the empty message all mean loading has ended, whether it
        // succeeded, failed or found nothing.
        compose.attendre {
            listOf("€", "Réessayer", "Aucune annonce").any {
                compose.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isNotEmpty()
            }
        }
        compose.waitForIdle()
        println("--- Textes à l'écran ---")
        // Walks the unmerged tree depth first so texts inside merged nodes are printed too;
        // content descriptions are shown in brackets.
        fun imprimer(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
            n.children.forEach(::imprimer)
        }
        imprimer(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        lateinit var vue: android.view.View
        // The decor view is taken inside onActivity, which runs on the activity's main thread.
        scenario.onActivity { vue = it.window.decorView }
        val image = Bitmap.createBitmap(vue.width, vue.height, Bitmap.Config.ARGB_8888)
        vue.draw(Canvas(image))
        // Path from shot.path, defaulting to target/ecran.png; PNG is lossless, so the quality
        // argument 100 is ignored.
        val fichier = File(System.getProperty("shot.path", "target/ecran.png"))
        fichier.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Capture : ${fichier.absolutePath}")
    }
}
