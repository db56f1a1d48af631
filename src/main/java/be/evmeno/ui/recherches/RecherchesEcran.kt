/*
 * Shows the user's saved searches, loaded once when the screen enters composition. recharger fills
 * two shared state holders: the list, which is null until the first load succeeds, and an error
 * message. The when block chooses one view from them: error text, a spinner, a hint for an empty
 * list, or one card per search. The same state holders, coroutine scope and app are also passed to
 * each card's content.
 */
package be.evmeno.ui.recherches

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import be.evmeno.EvmeNoApp
import be.evmeno.data.RechercheSauvegardee
import be.evmeno.ui.liste.messageErreur

/** Écran des recherches sauvegardées : chargement, erreur, liste vide ou liste des recherches. */
@Composable
fun RecherchesEcran(app: EvmeNoApp, appliquer: (RechercheSauvegardee) -> Unit) {
    val portee = rememberCoroutineScope()
    // Null means nothing loaded yet, which keeps the loading state apart from an empty list.
    val recherchesEtat = remember { mutableStateOf<List<RechercheSauvegardee>?>(null) }
    val erreurEtat = remember { mutableStateOf<String?>(null) }
    val recherches by recherchesEtat
    val erreur by erreurEtat
    // With the constant Unit key, the load runs once per entry into composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) { recharger(app, recherchesEtat, erreurEtat) }

    when {
        // The error is checked first, so after a failed reload its text replaces the whole list.
        erreur != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(erreur ?: "", color = MaterialTheme.colorScheme.error) }
        recherches == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        recherches!!.isEmpty() -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text("Aucune recherche sauvegardée.\nDans Filtres, choisis tes critères puis « Enregistrer » : le collecteur t'enverra une notification pour chaque nouvelle annonce correspondante.", style = MaterialTheme.typography.bodyLarge)
        }
        else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keys must be unique within the list, so searches without an id must have distinct
            // names.
            items(recherches!!, key = { it.id ?: it.nom }, contentType = recherchesItemsContentType) { r ->
                Card(Modifier.fillMaxWidth()) {
                    RecherchesEcranCardContent(r, appliquer, portee, app, recherchesEtat, erreurEtat)
                }
            }
        }
    }
}

/** Recharge la liste ; en cas d'échec, la liste précédente est gardée et seule l'erreur est posée. */
internal suspend fun recharger(
    app: EvmeNoApp,
    recherches: MutableState<List<RechercheSauvegardee>?>,
    erreur: MutableState<String?>,
) {
    try {
        recherches.value = app.depot.recherches()
        // The error is cleared only after a successful fetch.
        erreur.value = null
    } catch (e: Exception) {
        // If the very first load fails, the list stays null, but the error branch above still wins
        // over the spinner.
        erreur.value = messageErreur(e)
    }
}
