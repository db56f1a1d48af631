/*
 * Builds the main screen around a Scaffold whose top bar, bottom bar and body all read the
 * ListeViewModel state collected once at the top. The selected tab is a saveable string state. The
 * bottom bar items receive that state holder, and the body switches on it to show the map, the
 * saved searches or the list. The top bar actions receive the view model, the menu flag, the
 * collected state, a coroutine scope and the context. Choosing a saved search pushes its
 * transaction and filters into the view model, then returns to the list tab.
 */
package be.evmeno.ui.principal

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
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
import be.evmeno.ui.carte.CarteEcran
import be.evmeno.ui.liste.ListeContenu
import be.evmeno.ui.liste.ListeViewModel
import be.evmeno.ui.recherches.RecherchesEcran
import be.evmeno.util.Format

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
    // The State object itself is kept, not just its value, so the top bar actions can be handed it
    // and read the current state themselves. The delegate on the next line gives this composable
    // the plain value.
    val etatListe = vm.etat.collectAsState()
    val etat by etatListe
    // This scope is tied to the composition, so a collection launched from the menu is cancelled if
    // the screen leaves composition.
    val portee = rememberCoroutineScope()
    val contexte = LocalContext.current
    // rememberSaveable keeps the chosen tab across recreation, so ongletInitial only seeds the
    // first composition. A later, different argument does not change the tab shown.
    val ongletEtat = rememberSaveable { mutableStateOf(ongletInitial) }
    var onglet by ongletEtat
    // Kept as a saveable MutableState rather than a delegated variable so the whole state holder
    // can be passed to the top bar actions.
    val menuOuvert = rememberSaveable { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("EvmeNo", fontWeight = FontWeight.ExtraBold)
                        // The second line of the title appears only once a last-update time
                        // exists.
                        if (etat.derniereMiseAJour != null) Text(
                            "Mis à jour ${Format.depuis(etat.derniereMiseAJour)}",
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                },
                actions = {
                    with(PrincipalEcranTopBarActions(ouvrirFiltres, vm, menuOuvert, etatListe, portee, contexte,
                        ouvrirSources, ouvrirParametres)) { invoke() }
                },
            )
        },
        bottomBar = {
            NavigationBar { with(PrincipalEcranNavigationBarItems(ongletEtat)) { invoke() } }
        },
    ) { marges ->
        Box(Modifier.padding(marges).fillMaxSize()) {
            // Any value other than "carte" or "recherches", including "liste", shows the list.
            when (onglet) {
                "carte" -> CarteEcran(
                    annonces = etat.annonces,
                    communes = etat.communes,
                    centreLat = etat.filtres.centreLat,
                    centreLon = etat.filtres.centreLon,
                    rayonKm = etat.filtres.rayonKm,
                    onPointChoisi = { lat, lon -> vm.definirCentre(lat, lon) },
                    onRayonChange = { km -> vm.definirRayon(km) },
                    onRetirerRayon = { vm.retirerRayon() },
                    ouvrirDetail = ouvrirDetail,
                )
                "recherches" -> RecherchesEcran(app) { rech ->
                    rech.transaction?.let { vm.changerTransaction(it) }
                    // The transaction is applied first, only when the saved search has one, and
                    // then its filters. Switching to "liste" afterwards shows the filtered results
                    // in the list.
                    vm.changerFiltres(rech.versFiltres())
                    onglet = "liste"
                }
                else -> ListeContenu(etat, vm, ouvrirDetail)
            }
        }
    }
}
