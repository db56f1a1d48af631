package be.evmeno.ui.sources

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import be.evmeno.EvmeNoApp
import be.evmeno.data.EtatSource
import be.evmeno.ui.liste.Centre
import be.evmeno.ui.liste.messageErreur
import be.evmeno.util.Format

/** État de santé de chaque portail collecté : dernier passage, résultat, compteurs. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SourcesEcran(app: EvmeNoApp, onRetour: () -> Unit) {
    // null tant que le chargement n'a pas abouti.
    var sources by remember { mutableStateOf<List<EtatSource>?>(null) }
    var erreur by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        try {
            sources = app.depot.etatSources()
        } catch (e: Exception) {
            erreur = messageErreur(e)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Sources") },
                navigationIcon = {
                    IconButton(onClick = onRetour) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
            )
        },
    ) { marges ->
        val liste = sources
        Box(Modifier.padding(marges).fillMaxSize()) {
            when {
                erreur != null -> Centre {
                    Text(erreur ?: "", color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                }
                liste == null -> Centre { CircularProgressIndicator() }
                liste.isEmpty() -> Centre { Text("Aucune source pour le moment.", textAlign = TextAlign.Center) }
                else -> LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    items(liste, key = { it.source }) { CarteSource(it) }
                }
            }
        }
    }
}

@Composable
private fun CarteSource(s: EtatSource) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(Format.source(s.source), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("Dernier passage ${Format.depuis(s.derniereCollecte)}", style = MaterialTheme.typography.bodySmall)
            // A block outranks an error, and an error outranks OK.
            val (etat, couleur) = when {
                s.bloque -> "Bloqué" to MaterialTheme.colorScheme.error
                !s.derniereOk -> (s.erreur?.let { "Erreur : $it" } ?: "Erreur") to MaterialTheme.colorScheme.error
                else -> "OK" to MaterialTheme.colorScheme.primary
            }
            Text(etat, color = couleur, style = MaterialTheme.typography.bodyMedium)
            Text("${s.nbTrouvees} trouvées · ${s.nbNouvelles} nouvelles · ${s.nbActives} actives",
                style = MaterialTheme.typography.bodySmall)
            Text("Dernière réussite : ${Format.depuis(s.derniereReussite)}",
                style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
