package be.evmeno.ui.principal

import android.content.Context
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import be.evmeno.ui.liste.ListeEtat
import be.evmeno.ui.liste.ListeViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun lireOnglet(onglet: MutableState<String>): String = onglet.value

internal fun ecrireOnglet(onglet: MutableState<String>, valeur: String) {
    onglet.value = valeur
}

internal fun lireMenuOuvert(menuOuvert: MutableState<Boolean>): Boolean = menuOuvert.value

internal fun ecrireMenuOuvert(menuOuvert: MutableState<Boolean>, valeur: Boolean) {
    menuOuvert.value = valeur
}

/** Icône des filtres, avec le nombre de filtres actifs en badge. */
@Composable
internal fun PrincipalEcranFiltresIcone(etat: State<ListeEtat>) {
    val nb = etat.value.filtres.nbActifs
    if (nb > 0) {
        BadgedBox(badge = { Badge { Text("$nb") } }) { Icon(Icons.Default.FilterList, "Filtres") }
    } else {
        Icon(Icons.Default.FilterList, "Filtres")
    }
}

/** Entrées du menu ⋮ ; chacune referme le menu. */
@Composable
internal fun PrincipalEcranMenuContenu(
    menuOuvert: MutableState<Boolean>,
    portee: CoroutineScope,
    contexte: Context,
    vm: ListeViewModel,
    ouvrirSources: () -> Unit,
    ouvrirParametres: () -> Unit,
) {
    DropdownMenuItem(text = { Text("Lancer une collecte") }, onClick = {
        ecrireMenuOuvert(menuOuvert, false)
        portee.launch { Toast.makeText(contexte, vm.collecterMaintenant(), Toast.LENGTH_LONG).show() }
    })
    DropdownMenuItem(text = { Text("Sources") }, onClick = {
        ecrireMenuOuvert(menuOuvert, false)
        ouvrirSources()
    })
    DropdownMenuItem(text = { Text("Paramètres") }, onClick = {
        ecrireMenuOuvert(menuOuvert, false)
        ouvrirParametres()
    })
}
