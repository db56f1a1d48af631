package be.evmeno.ui.parametres

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import be.evmeno.EvmeNoApp
import be.evmeno.data.Reglages
import be.evmeno.sync.SyncWorker
import be.evmeno.ui.filtres.Interrupteur
import be.evmeno.ui.filtres.Titre
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Réglages de l'app : backend Supabase, affichage, alertes et collecte.
 * Les modifications restent un brouillon jusqu'à « Enregistrer ».
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ParametresEcran(app: EvmeNoApp, onRetour: () -> Unit) {
    val contexte = LocalContext.current
    val portee = rememberCoroutineScope()
    // null jusqu'à la lecture des réglages mémorisés.
    var r by remember { mutableStateOf<Reglages?>(null) }
    var resultatTest by remember { mutableStateOf<String?>(null) }
    var test by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { r = app.preferences.lire() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Paramètres") },
                navigationIcon = {
                    IconButton(onClick = onRetour) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
            )
        },
    ) { marges ->
        val d = r
        if (d == null) {
            Box(Modifier.padding(marges).fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .padding(marges)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Titre("Supabase")
            OutlinedTextField(value = d.supabaseUrl, onValueChange = { r = r?.copy(supabaseUrl = it) },
                label = { Text("URL Supabase") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = d.supabaseCle, onValueChange = { r = r?.copy(supabaseCle = it) },
                label = { Text("Clé anon") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            if (d.integree) Text("Backend intégré à l'app.", style = MaterialTheme.typography.bodySmall)
            Text("Laisse les deux champs vides pour utiliser l'export local.", style = MaterialTheme.typography.bodySmall)
            OutlinedButton(
                onClick = {
                    test = true
                    portee.launch {
                        resultatTest = app.depotSupabase.testerConnexion(d.supabaseUrl, d.supabaseCle)
                            ?: "Connexion réussie."
                        test = false
                    }
                },
                enabled = !test,
            ) { Text("Tester la connexion") }
            resultatTest?.let { Text(it, style = MaterialTheme.typography.bodySmall) }

            HorizontalDivider()
            Titre("Affichage")
            Choix(listOf("systeme" to "Système", "clair" to "Clair", "sombre" to "Sombre"), d.theme) {
                r = r?.copy(theme = it)
            }
            Interrupteur("Photos dans la liste", d.photosEnListe) { r = r?.copy(photosEnListe = it) }

            HorizontalDivider()
            Titre("Alertes")
            Choix(listOf("recherches" to "Mes recherches", "toutes" to "Toutes", "aucune" to "Aucune"), d.alertes) {
                r = r?.copy(alertes = it)
            }
            Interrupteur("Signaler les baisses de prix", d.alerterBaisses) { r = r?.copy(alerterBaisses = it) }
            Text("Vérifier toutes les ${d.frequenceHeures} h")
            // 1 to 24 in whole hours: 22 intermediate steps.
            Slider(
                value = d.frequenceHeures.toFloat(),
                onValueChange = { r = r?.copy(frequenceHeures = it.roundToInt().coerceIn(1, 24)) },
                valueRange = 1f..24f,
                steps = 22,
            )
            Interrupteur("Heures calmes (22 h – 7 h)", d.heuresCalmes) { r = r?.copy(heuresCalmes = it) }

            HorizontalDivider()
            Titre("Collecte")
            OutlinedTextField(value = d.githubToken, onValueChange = { r = r?.copy(githubToken = it) },
                label = { Text("Jeton GitHub") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = d.ntfyTopic, onValueChange = { r = r?.copy(ntfyTopic = it) },
                label = { Text("Sujet ntfy") }, singleLine = true, modifier = Modifier.fillMaxWidth())

            Button(
                onClick = {
                    portee.launch {
                        val avant = app.preferences.lire()
                        app.preferences.enregistrer(d)
                        // Only a new frequency replaces the scheduled work.
                        if (d.frequenceHeures != avant.frequenceHeures) {
                            SyncWorker.planifier(contexte, d.frequenceHeures, true)
                        }
                        Toast.makeText(contexte, "Paramètres enregistrés", Toast.LENGTH_SHORT).show()
                        onRetour()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Enregistrer") }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** Choix unique en puces, parmi des paires (code, libellé). */
@Composable
private fun Choix(options: List<Pair<String, String>>, choisi: String, onChange: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for ((code, libelle) in options) {
            FilterChip(selected = code == choisi, onClick = { onChange(code) }, label = { Text(libelle) })
        }
    }
}
