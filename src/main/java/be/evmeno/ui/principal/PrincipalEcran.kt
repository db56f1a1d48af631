package be.evmeno.ui.principal

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SortByAlpha
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import be.evmeno.EvmeNoApp
import be.evmeno.notifications.Notifications
import be.evmeno.ui.carte.CarteEcran
import be.evmeno.ui.liste.ListeContenu
import be.evmeno.ui.liste.ListeViewModel
import be.evmeno.ui.recherches.RecherchesEcran
import be.evmeno.util.Formats
import kotlinx.coroutines.launch

/** Écran principal : barre du haut + barre de navigation basse (Liste / Carte / Mes recherches). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrincipalEcran(
    app: EvmeNoApp,
    vm: ListeViewModel,
    ongletInitial: String,
    ouvrirDetail: (String) -> Unit,
    ouvrirFiltres: () -> Unit,
    ouvrirParametres: () -> Unit,
    ouvrirSources: () -> Unit,
) {
    val etat by vm.etat.collectAsState()
    // This scope is tied to the composition, so a refresh started here is cancelled if the screen
    // leaves composition. The refresh button is disabled while etat.enChargement is true.
    val portee = rememberCoroutineScope()
    val contexte = LocalContext.current
    // The tab survives recreation thanks to rememberSaveable. ongletInitial is only read on first
    // composition, so a later change of that argument does not switch the tab.
    var onglet by rememberSaveable { mutableStateOf(ongletInitial) }
    // The menu's open state is also saved, so an open menu stays open after rotation.
    var menuOuvert by rememberSaveable { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("EvmeNo", fontWeight = FontWeight.ExtraBold)
                        // The subtitle is shown only when a last update time exists, so it is
                        // hidden before the first load.
                        if (etat.derniereMiseAJour != null) Text(
                            "Mis à jour il y a ${Formats.duree(etat.derniereMiseAJour)}",
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                },
                actions = {
                    IconButton(onClick = ouvrirFiltres) { Icon(Icons.Default.FilterList, "Filtres") }
                    Box {
                        IconButton(onClick = { menuOuvert = true }) {
                            // The icon takes the tertiary colour only when price sort is on and
                            // typeCommune is non-null. Price sort alone keeps the default colour.
                            Icon(
                                Icons.Default.SortByAlpha,
                                "Tri",
                                tint = if (etat.triPrix && etat.typeCommune != null) MaterialTheme.colorScheme.tertiary
                                    else LocalContentColor.current,
                            )
                        }
                        // Each item also closes the menu itself, since choosing an item does not
                        // trigger onDismissRequest.
                        DropdownMenu(expanded = menuOuvert, onDismissRequest = { menuOuvert = false }) {
                            DropdownMenuItem(
                                text = { Text("Par communes") },
                                onClick = { vm.changerTriPrix(false); menuOuvert = false },
                                trailingIcon = { if (!etat.triPrix) Icon(Icons.Default.Check, null) },
                            )
                            DropdownMenuItem(
                                text = { Text("Par prix") },
                                onClick = { vm.changerTriPrix(true); menuOuvert = false },
                                trailingIcon = { if (etat.triPrix) Icon(Icons.Default.Check, null) },
                            )
                        }
                    }
                    IconButton(enabled = !etat.enChargement, onClick = {
                        portee.launch { Notifications.recupererEtNotifier(contexte) }
                    }) { Icon(Icons.Default.Refresh, "Rafraîchir") }
                    IconButton(onClick = ouvrirSources) { Icon(Icons.Default.Public, "Sources") }
                    IconButton(onClick = ouvrirParametres) { Icon(Icons.Default.Settings, "Confidentialité") }
                },
            )
        },
        bottomBar = {
            NavigationBar {
                NavigationBarItem(
                    selected = onglet == "liste", onClick = { onglet = "liste" },
                    icon = { Icon(Icons.AutoMirrored.Filled.List, null) }, label = { Text("Liste") },
                )
                NavigationBarItem(
                    selected = onglet == "carte", onClick = { onglet = "carte" },
                    icon = { Icon(Icons.Default.Map, null) }, label = { Text("Carte") },
                )
                NavigationBarItem(
                    selected = onglet == "recherches", onClick = { onglet = "recherches" },
                    icon = { Icon(Icons.Default.Star, null) }, label = { Text("Mes recherches") },
                )
            }
        },
    ) { marges ->
        Box(Modifier.padding(marges).fillMaxSize()) {
            // Any value other than "carte" or "recherches", including an unexpected one, shows the
            // list. The strings set by the navigation items must match these branches exactly.
            when (onglet) {
                "carte" -> CarteEcran(
                    annonces = etat.annonces,
                    communes = etat.communes,
                    centreLat = etat.filtres.centreLat,
                    centreLon = etat.filtres.centreLon,
                    rayonKm = etat.filtres.rayonKm,
                    onDefinirCentre = { lat, lon -> vm.definirCentre(lat, lon) },
                    onDefinirRayon = { km -> vm.definirRayon(km) },
                    onEnleverRayon = { vm.retirerRayon() },
                    onOuvrir = ouvrirDetail,
                )
                "recherches" -> RecherchesEcran(app) { rech ->
                    rech.transaction?.let { vm.changerTransaction(it) }
                    // The transaction is only changed when the saved search defines one; otherwise
                    // the current one is kept. It is applied before the filters from the search.
                    vm.changerFiltres(rech.versFiltres())
                    // After applying a saved search, the screen switches to the list so its
                    // results are visible at once.
                    onglet = "liste"
                }
                else -> ListeContenu(etat, vm, ouvrirDetail)
            }
        }
    }
}
