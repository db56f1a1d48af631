/*
 * Builds the app's Compose navigation graph once the stored preferences have emitted a first
 * value, with the main screen as start and detail, filters, settings and sources screens pushed on
 * top. A single ListeViewModel is shared by the main and filters destinations, so filters applied
 * on one screen show up on the other. After the graph exists, an annonce id passed in from a
 * notification opens its detail screen once.
 */
package be.evmeno.ui.navigation

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import be.evmeno.EvmeNoApp
import be.evmeno.ui.detail.DetailEcran
import be.evmeno.ui.filtres.FiltresEcran
import be.evmeno.ui.liste.ListeViewModel
import be.evmeno.ui.liste.messageErreur
import be.evmeno.ui.parametres.ParametresEcran
import be.evmeno.ui.principal.PrincipalEcran
import be.evmeno.ui.sources.SourcesEcran
import kotlinx.coroutines.launch

@Composable
fun AppNavigation(app: EvmeNoApp, annonceId: String? = null) {
    val nav = rememberNavController()
    val contexte = LocalContext.current
    val portee = rememberCoroutineScope()

    // collectAsState starts at null until the preferences flow emits, and the early return means
    // neither the view model nor the NavHost is created before then.
    val reglages by app.preferences.flux.collectAsState(null)
    // On n'affiche rien tant que l'état n'est pas connu.
    if (reglages == null) return

    // Partagé entre les destinations du graphe.
    val vm: ListeViewModel = viewModel {
        // The factory runs only when no ListeViewModel is already stored for this owner, so both
        // destinations receive the same instance and survive recomposition without rebuilding it.
        ListeViewModel(
            app.depot,
            app.preferences,
        )
    }

    NavHost(navController = nav, startDestination = Routes.PRINCIPAL) {
        composable(
            route = Routes.PRINCIPAL,
            arguments = listOf(
                navArgument("onglet") {
                    type = NavType.StringType
                    // This default is used whenever the route is navigated without an onglet
                    // value, so the main screen opens on the list tab.
                    defaultValue = "liste"
                },
            ),
        ) { entree ->
            // Le paramètre « onglet » sélectionne l'onglet affiché ; « liste » par défaut.
            val onglet = entree.arguments?.getString("onglet") ?: "liste"
            PrincipalEcran(
                app = app,
                vm = vm,
                ongletInitial = onglet,
                ouvrirDetail = { id -> nav.navigate(Routes.detail(id)) },
                ouvrirFiltres = { nav.navigate(Routes.FILTRES) },
                ouvrirParametres = { nav.navigate(Routes.PARAMETRES) },
                ouvrirSources = { nav.navigate(Routes.SOURCES) },
            )
        }
        composable(
            route = Routes.DETAIL,
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { entree ->
            val id = entree.arguments?.getString("id") ?: return@composable
            DetailEcran(app, id) { nav.popBackStack() }
        }
        composable(Routes.FILTRES) {
            // The filters screen reads its starting filters, communes and transaction from the
            // shared state, and changerFiltres writes back into that same view model.
            val etatLocal by vm.etat.collectAsState()
            FiltresEcran(
                initial = etatLocal.filtres,
                communes = etatLocal.communes,
                transaction = etatLocal.transaction,
                appliquer = vm::changerFiltres,
                enregistrerRecherche = { recherche ->
                    portee.launch {
                        // The try is used as an expression, so the toast always shows either the
                        // confirmation text or the messageErreur text. The coroutine runs in
                        // AppNavigation's scope rather than this destination's, so leaving the
                        // filters screen does not cancel it.
                        val message = try {
                            app.depot.creerRecherche(recherche)
                            "Recherche « ${recherche.nom} » enregistrée"
                        } catch (e: Exception) {
                            messageErreur(e)
                        }
                        Toast.makeText(contexte, message, Toast.LENGTH_LONG).show()
                    }
                },
                // Retour à l'onglet Carte en vidant la pile.
                ouvrirCarte = { nav.navigate(Routes.principal("carte")) { popUpTo(0) } },
                retour = { nav.popBackStack() },
            )
        }
        composable(Routes.PARAMETRES) {
            ParametresEcran(
                app = app,
                onRetour = {
                    // Sans écran précédent, on repart de l'écran principal.
                    if (!nav.popBackStack()) {
                        // popBackStack returns false when nothing is left to pop, and popUpTo(0)
                        // clears the stack so the main screen becomes its only entry.
                        nav.navigate(Routes.principal()) { popUpTo(0) }
                    }
                },
            )
        }
        composable(Routes.SOURCES) {
            SourcesEcran(app) { nav.popBackStack() }
        }
    }

    // L'annonce d'une notification (extra « annonce_id ») s'ouvre une seule fois, par-dessus l'écran principal.
    var annonceOuverte by rememberSaveable { mutableStateOf(false) }
    // The effect reruns only when annonceId changes. Because annonceOuverte is saved across
    // activity recreation, a restored activity does not push the same detail again.
    LaunchedEffect(annonceId) {
        if (annonceId != null && !annonceOuverte) {
            annonceOuverte = true
            nav.navigate(Routes.detail(annonceId))
        }
    }
}
