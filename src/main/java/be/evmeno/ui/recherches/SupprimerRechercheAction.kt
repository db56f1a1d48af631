package be.evmeno.ui.recherches

import androidx.compose.runtime.MutableState
import be.evmeno.EvmeNoApp
import be.evmeno.data.RechercheSauvegardee
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Action de suppression (état capturé).
 * Les échecs de suppression sont ignorés ; la liste est rechargée dans tous les cas.
 */
internal class SupprimerRechercheAction(
    private val portee: CoroutineScope,
    private val r: RechercheSauvegardee,
    private val app: EvmeNoApp,
    private val recherches: MutableState<List<RechercheSauvegardee>?>,
    private val erreur: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        portee.launch {
            // With a null id no deletion is attempted, and any failure is swallowed, so the reload
            // below always runs.
            runCatching { r.id?.let { app.depot.supprimerRecherche(it) } }
            recharger(app, recherches, erreur)
        }
    }
}
