/*
 * Renders the main screen's top bar actions: a filter button whose icon is drawn from the list
 * state, a refresh button, and an overflow button that opens a dropdown menu. The menu's open flag
 * lives in menuOuvert. The overflow button writes it to true and the dismiss request writes it to
 * false, both through ecrireMenuOuvert. lireMenuOuvert reads the flag to decide whether the menu
 * is expanded.
 */
package be.evmeno.ui.principal

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import be.evmeno.ui.liste.ListeEtat
import be.evmeno.ui.liste.ListeViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Contenu de la barre du haut de l'écran principal : icône de filtres,
 * rafraîchir et menu ⋮.
 */
internal class PrincipalEcranTopBarActions(
    val ouvrirFiltres: () -> Unit,
    val vm: ListeViewModel,
    val menuOuvert: MutableState<Boolean>,
    val etat: State<ListeEtat>,
    val portee: CoroutineScope,
    val contexte: Context,
    val ouvrirSources: () -> Unit,
    val ouvrirParametres: () -> Unit,
) {
    /**
     * Declared as an operator extension on RowScope, so it is invoked inside the top bar's actions
     * row.
     */
    @Composable
    operator fun RowScope.invoke() {
        // Filtres : l'icône dépend de l'état de la liste.
        IconButton(onClick = ouvrirFiltres) { PrincipalEcranFiltresIcone(etat) }
        // Calls vm.charger with true. The lambda is remembered per view model instance, so
        // recomposition does not recreate it.
        IconButton(onClick = remember(vm) { { vm.charger(true) } }) {
            Icon(Icons.Default.Refresh, "Rafraîchir")
        }
        // Only opens the menu; closing goes through onDismissRequest below, which writes false.
        IconButton(onClick = remember(menuOuvert) { { ecrireMenuOuvert(menuOuvert, true) } }) {
            Icon(Icons.Default.MoreVert, "Menu")
        }
        DropdownMenu(expanded = lireMenuOuvert(menuOuvert), onDismissRequest = remember(menuOuvert) { { ecrireMenuOuvert(menuOuvert, false) } }) {
            // Shown only while the menu is expanded, and given the same menuOuvert state together
            // with the scope, context and navigation callbacks.
            PrincipalEcranMenuContenu(
                menuOuvert = menuOuvert,
                portee = portee,
                contexte = contexte,
                vm = vm,
                ouvrirSources = ouvrirSources,
                ouvrirParametres = ouvrirParametres,
            )
        }
    }
}
