package be.evmeno.ui.recherches

import androidx.compose.runtime.MutableState
import be.evmeno.EvmeNoApp
import be.evmeno.data.RechercheSauvegardee
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Action de bascule de la notification (état capturé).
 * Les échecs de modification sont ignorés ; la liste est rechargée dans tous les cas.
 */
internal class ModifierNotificationAction(
    private val portee: CoroutineScope,
    private val r: RechercheSauvegardee,
    private val app: EvmeNoApp,
    private val recherches: MutableState<List<RechercheSauvegardee>?>,
    private val erreur: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(actif: Boolean) {
        portee.launch {
            // Only notifier follows the toggle; actif is sent as true every time. A null id skips
            // the call, and failures are swallowed before the reload.
            runCatching { r.id?.let { app.depot.modifierRecherche(it, mapOf("notifier" to actif, "actif" to true)) } }
            recharger(app, recherches, erreur)
        }
    }
}
