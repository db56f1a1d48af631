/*
 * Compose screen that lists property listings as cards, with controls on top to switch between
 * rental and purchase and to choose the sort order. ListeContenu only reads ListeEtat and passes
 * each user action (transaction switch, sort chip, refresh or retry) to ListeViewModel. It then
 * picks one body: a spinner, an error with a retry button, an empty message, or a lazy list of
 * CarteAnnonce. Each card shows price, type, place, optional details, status chips made with
 * Pastille, and its sources.
 */
package be.evmeno.ui.liste

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import be.evmeno.data.Annonce
import be.evmeno.data.StatutPerso
import be.evmeno.util.Format

import coil.compose.AsyncImage

@Composable
fun ListeContenu(etat: ListeEtat, vm: ListeViewModel, ouvrirDetail: (String) -> Unit) {
    Column(Modifier.fillMaxSize()) {
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            // Selection is a plain string comparison with etat.transaction, so a value other than
            // "location" or "achat" leaves both segments unselected; itemShape(0, 2) and
            // itemShape(1, 2) give the first and last segments their rounded outer corners.
            SegmentedButton(selected = etat.transaction == "location", onClick = { vm.changerTransaction("location") },
                shape = SegmentedButtonDefaults.itemShape(0, 2)) { Text("Location") }
            SegmentedButton(selected = etat.transaction == "achat", onClick = { vm.changerTransaction("achat") },
                shape = SegmentedButtonDefaults.itemShape(1, 2)) { Text("Achat") }
        }

        // The row scrolls horizontally, so the label and three chips stay reachable on screens too
        // narrow to fit them.
        Row(
            Modifier.padding(horizontal = 16.dp).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Tri :", style = MaterialTheme.typography.labelLarge)
            // The sort keys "recent", "prix" and "prix_desc" are sent to changerTri as they are,
            // and the chip whose key equals etat.tri is the selected one.
            FilterChip(selected = etat.tri == "recent", onClick = { vm.changerTri("recent") },
                label = { Text("Plus récent") })
            FilterChip(selected = etat.tri == "prix", onClick = { vm.changerTri("prix") },
                label = { Text("Prix ↑") })
            FilterChip(selected = etat.tri == "prix_desc", onClick = { vm.changerTri("prix_desc") },
                label = { Text("Prix ↓") })
        }

        // The pull indicator shows only while loading with listings already on screen; the first
        // load, with an empty list, is shown by the centred spinner instead, so the two indicators
        // never appear together.
        PullToRefreshBox(
            isRefreshing = etat.chargement && etat.annonces.isNotEmpty(),
            onRefresh = { vm.charger(true) },
            modifier = Modifier.fillMaxSize(),
        ) {
            // Branch order matters: a non-null erreur replaces the list even when annonces still
            // holds items, unless a load is running with an empty list, which shows the spinner
            // first.
            when {
                etat.chargement && etat.annonces.isEmpty() ->
                    Centre { CircularProgressIndicator() }
                etat.erreur != null ->
                    Centre {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // Text needs a non-null String, so the elvis gives one here even
                            // though the branch already checked erreur.
                            Text(etat.erreur ?: "", color = MaterialTheme.colorScheme.error,
                                textAlign = TextAlign.Center)
                            Spacer(Modifier.height(8.dp))
                            // Retry calls the same charger(true) as pull-to-refresh.
                            Button(onClick = { vm.charger(true) }) { Text("Réessayer") }
                        }
                    }
                etat.annonces.isEmpty() ->
                    Centre {
                        Text("Aucune annonce de ${etat.transaction} pour le moment.",
                            textAlign = TextAlign.Center)
                    }
                else -> LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keying items by id lets Compose keep each card's state when a new sort order
                    // rearranges the same listings.
                    items(etat.annonces, key = { it.id }) { annonce ->
                        CarteAnnonce(annonce, etat.photosEnListe) { ouvrirDetail(annonce.id) }
                    }
                }
            }
        }
    }
}

@Composable
internal fun Centre(contenu: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) { contenu() }
}

@Composable
fun CarteAnnonce(a: Annonce, photo: Boolean = true, auClic: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = auClic)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
            if (photo) {
                AsyncImage(
                    model = a.photos.firstOrNull(), contentDescription = null,
                    modifier = Modifier.size(96.dp).clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(12.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(Format.prix(a.prix, a.transaction), fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium)
                Text("${Format.type(a.type)} · ${a.lieu}", maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium)
                // listOfNotNull drops missing fields, so chambres 3 with surface and peb null
                // gives just "3 ch." without separators, and when all three are null the line is
                // left out.
                val details = listOfNotNull(a.chambres?.let { "$it ch." }, a.surface?.let { "$it m²" },
                    a.peb?.let { "PEB $it" })
                if (details.isNotEmpty()) {
                    Text(details.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(4.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (a.badgeNouveau) Pastille("Nouveau", MaterialTheme.colorScheme.primary)
                    if (a.badgePrixBaisse) Pastille("Prix baissé", MaterialTheme.colorScheme.tertiary)
                    // The stored status code is mapped through StatutPerso.depuisCode, and a
                    // status of NOUVEAU shows no chip, so only statuses the user has changed are
                    // marked.
                    StatutPerso.depuisCode(a.statut).takeIf { it != StatutPerso.NOUVEAU }?.let {
                        Pastille(it.libelle, MaterialTheme.colorScheme.secondary)
                    }
                }
                // Footer joins every source's formatted name with commas, then adds how long ago
                // the listing was first detected.
                Text(
                    "${a.sources.joinToString(", ") { Format.source(it) }} · ${Format.depuis(a.premiereDetection)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
fun Pastille(texte: String, couleur: Color) {
    AssistChip(
        onClick = {}, label = { Text(texte, style = MaterialTheme.typography.labelSmall) },
        modifier = Modifier.height(24.dp),
        colors = AssistChipDefaults.assistChipColors(labelColor = couleur),
        border = AssistChipDefaults.assistChipBorder(true, borderColor = couleur),
    )
}
