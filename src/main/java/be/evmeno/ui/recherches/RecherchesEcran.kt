package be.evmeno.ui.recherches

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

import be.evmeno.EvmeNoApp
import be.evmeno.data.RechercheSauvegardee
import be.evmeno.ui.liste.messageErreur

/** Écran des recherches sauvegardées : chargement, erreur, liste vide ou liste des recherches. */
@Composable
fun RecherchesEcran(app: EvmeNoApp, appliquer: (RechercheSauvegardee) -> Unit) {
    val portee = rememberCoroutineScope()
    // null means not loaded yet, which is distinct from an empty list that shows the hint text.
    var recherches by remember { mutableStateOf<List<RechercheSauvegardee>?>(null) }
    var erreur by remember { mutableStateOf<String?>(null) }
    suspend fun recharger() {
        try {
            // On failure the previous list is kept and only the error is set.
            recherches = app.depot.recherches()
            erreur = null
        } catch (e: Exception) {
            erreur = messageErreur(e)
        }
    }
    // With a Unit key this loads once each time the screen enters composition.
    LaunchedEffect(Unit) { recharger() }

    when {
        // The error is checked first, so a failed reload hides the list already loaded until a
        // later reload succeeds.
        erreur != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(erreur ?: "", color = MaterialTheme.colorScheme.error) }
        recherches == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        recherches!!.isEmpty() -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text("Aucune recherche sauvegardée.\nDans Filtres, choisis tes critères puis « Enregistrer » : le collecteur t'enverra une notification pour chaque nouvelle annonce correspondante.", style = MaterialTheme.typography.bodyLarge)
        }
        else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The key is the id, or the name when the id is null; keys must be unique within the
            // list.
            items(recherches!!, key = { it.id ?: it.nom }) { r ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(r.nom, style = MaterialTheme.typography.titleMedium)
                        r.ville?.takeIf { it.isNotBlank() }?.let { Text("Ville contient « $it »", style = MaterialTheme.typography.bodySmall) }
                        Row(Modifier.padding(top = 4.dp)) {
                            if (r.notifierNouvelles)
                                // The chips only display the alert state; clicking them does
                                // nothing.
                                AssistChip(onClick = {}, label = { Text("🔔 Alerte active") })
                            else
                                AssistChip(onClick = {}, label = { Text("🔕 Sans alerte") })
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = { appliquer(r); }) { Text("🔍 Voir les annonces") }
                            // A failed delete is swallowed by runCatching and also skips the
                            // reload, so the list stays unchanged with no message. With a null id
                            // nothing is deleted and the list is only reloaded. The coroutine is
                            // tied to this screen and is cancelled when it leaves composition.
                            TextButton(onClick = { portee.launch { runCatching { r.id?.let { app.depot.supprimerRecherche(it) }; recharger() } } }) { Text("🗑️ Supprimer") }
                        }
                    }
                }
            }
        }
    }
}
