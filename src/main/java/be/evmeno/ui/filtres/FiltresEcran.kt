/*
 * Shows a full-screen form that edits a local draft of a Filtres value and only hands it back
 * through the caller's callbacks. Each control replaces the whole draft with an f.copy(...), and
 * Compose recomposes from the new value. "Appliquer" passes the draft to appliquer and then calls
 * retour. The map button also applies the draft before ouvrirCarte. "Enregistrer" opens a naming
 * dialog that wraps the draft in a RechercheSauvegardee. Helper composables draw the section
 * headings, digit-only number fields, chip grids, labelled switches and a commune picker that
 * keeps its own pending selection until it is confirmed.
 */
package be.evmeno.ui.filtres

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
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
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import be.evmeno.data.Commune
import be.evmeno.data.Filtres
import be.evmeno.data.RechercheSauvegardee

/**
 * Panneau de filtres : zone (liste de communes ± rayon autour d'un point), prix, type de bien,
 * chambres/surface min, « détectées depuis », options, PEB et sources.
 * « Appliquer » renvoie le [Filtres] modifié ; « Enregistrer » crée une [RechercheSauvegardee] nommée.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FiltresEcran(
    initial: Filtres,
    communes: List<Commune>,
    transaction: String,
    appliquer: (Filtres) -> Unit,
    enregistrerRecherche: (RechercheSauvegardee) -> Unit,
    ouvrirCarte: () -> Unit,
    retour: () -> Unit,
) {
    // The draft is seeded from initial only once, because remember has no key. A new initial from
    // the caller does not replace edits while this screen stays composed.
    var f by remember { mutableStateOf(initial) }
    // These two flags decide whether the dialogs drawn after the Scaffold are shown.
    var dialogueCommunes by remember { mutableStateOf(false) }
    var dialogueNom by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Filtres") },
                navigationIcon = {
                    IconButton(onClick = retour) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
                actions = {
                    TextButton(onClick = { f = Filtres() }) { Text("Réinitialiser") }
                },
            )
        },
        bottomBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This button only opens the naming dialog. The actual save happens in that
                // dialog's confirm button.
                OutlinedButton(
                    onClick = { dialogueNom = true },
                    modifier = Modifier.weight(1f),
                ) { Text("Enregistrer") }
                // appliquer runs before retour, so the caller has the draft before navigating
                // away.
                Button(
                    onClick = { appliquer(f); retour() },
                    modifier = Modifier.weight(1f),
                ) { Text("Appliquer") }
            }
        },
    ) { marges ->
        Column(
            modifier = Modifier
                .padding(marges)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Titre("Zone")
            OutlinedButton(onClick = { dialogueCommunes = true }, modifier = Modifier.fillMaxWidth()) {
                // An empty commune set means no commune restriction and shows the whole-region
                // label. Otherwise the count is shown, for example three chosen communes give "3
                // commune(s)".
                Text(if (f.communes.isEmpty()) "Région wallonne entière" else "${f.communes.size} commune(s)")
            }
            Text("ET/OU rayon autour d'un point", style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Applique le brouillon avant d'ouvrir la carte, pour ne pas perdre les filtres déjà saisis.
                OutlinedButton(onClick = { appliquer(f); ouvrirCarte() }) {
                    // Only centreLat is tested to know whether a point exists. Clearing sets
                    // latitude, longitude and radius to null together, so they stay consistent.
                    Text(if (f.centreLat != null) "Modifier le point" else "Définir sur la carte")
                }
                if (f.centreLat != null) {
                    TextButton(onClick = { f = f.copy(centreLat = null, centreLon = null, rayonKm = null) }) {
                        Text("Effacer le point")
                    }
                }
            }
            if (f.centreLat != null) {
                // The 15 km fallback is only displayed. It is not written into the draft until the
                // slider moves.
                val rayon = f.rayonKm ?: 15.0
                Text("Rayon : ${rayon.toInt()} km")
                // Slider values are truncated to whole kilometres within 1 to 60. For example,
                // dragging to 23.7 stores 23.0.
                Slider(
                    value = rayon.toFloat(),
                    onValueChange = { f = f.copy(rayonKm = it.toInt().toDouble()) },
                    valueRange = 1f..60f,
                )
            }

            HorizontalDivider()
            // Only the exact string "location" selects the rent label. Any other transaction value
            // shows the sale-price label.
            Titre("Prix (${if (transaction == "location") "loyer mensuel" else "prix de vente"})")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Emptying a field stores null. Min and max are written independently, and nothing
                // here checks that min is below max.
                ChampNombre("Min €", f.prixMin, Modifier.weight(1f)) { f = f.copy(prixMin = it) }
                ChampNombre("Max €", f.prixMax, Modifier.weight(1f)) { f = f.copy(prixMax = it) }
            }

            Titre("Type de bien")
            Puces(Filtres.TYPES, f.types) { f = f.copy(types = it) }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                ChampNombre("Chambres min", f.chambresMin, Modifier.weight(1f)) { f = f.copy(chambresMin = it) }
                ChampNombre("Surface min m²", f.surfaceMin, Modifier.weight(1f)) { f = f.copy(surfaceMin = it) }
            }

            Titre("Détectées depuis")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Period chips are single-choice with no toggle. Tapping the selected period
                // selects it again instead of clearing it.
                for ((code, libelle) in Filtres.PERIODES) {
                    FilterChip(
                        selected = f.periode == code,
                        onClick = { f = f.copy(periode = code) },
                        label = { Text(libelle) },
                    )
                }
            }

            Titre("Options")
            Interrupteur("Jardin", f.jardin) { f = f.copy(jardin = it) }
            Interrupteur("Animaux acceptés", f.animaux) { f = f.copy(animaux = it) }
            Interrupteur("Meublé", f.meuble) { f = f.copy(meuble = it) }

            Titre("PEB au moins")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // PEB chips toggle. With pebMax "C", tapping "C" again sets it to null, and
                // tapping "B" replaces it with "B".
                for (peb in Filtres.PEB) {
                    FilterChip(
                        selected = f.pebMax == peb,
                        onClick = { f = f.copy(pebMax = if (f.pebMax == peb) null else peb) },
                        label = { Text(peb) },
                    )
                }
            }
            Text("Les annonces sans PEB restent affichées.", style = MaterialTheme.typography.bodySmall)

            Titre("Sources")
            Puces(Filtres.SOURCES, f.sources) { f = f.copy(sources = it) }

            Spacer(Modifier.height(16.dp))
        }
    }

    // The picker gets the current commune set, and the draft changes only when the picker calls
    // onChange on "Valider".
    if (dialogueCommunes) {
        DialogueCommunes(
            communes = communes,
            choisies = f.communes,
            fermer = { dialogueCommunes = false },
            onChange = { f = f.copy(communes = it) },
        )
    }

    if (dialogueNom) {
        // nom is remembered inside the if branch, so it is dropped when the dialog closes and
        // starts empty on each opening.
        var nom by remember { mutableStateOf("") }
        // The name is trimmed, and the confirm button stays disabled for blank or whitespace-only
        // names. Saving neither applies the draft nor leaves the screen.
        AlertDialog(
            onDismissRequest = { dialogueNom = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        enregistrerRecherche(RechercheSauvegardee.depuis(nom.trim(), transaction, f))
                        dialogueNom = false
                    },
                    enabled = nom.isNotBlank(),
                ) { Text("Enregistrer") }
            },
            dismissButton = {
                TextButton(onClick = { dialogueNom = false }) { Text("Annuler") }
            },
            title = { Text("Nommez cette recherche") },
            text = {
                Column {
                    Text("Tu recevras une notification pour chaque nouvelle annonce et chaque baisse de prix correspondant à ces critères.")
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(value = nom, onValueChange = { nom = it }, label = { Text("Nom") }, singleLine = true)
                }
            },
        )
    }
}

/**
 * Section heading with extra top spacing. It is internal so other screens in the module can reuse
 * it.
 */
@Composable
internal fun Titre(texte: String) {
    Text(texte, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 6.dp))
}

/** Champ numérique optionnel : ne garde que les chiffres et renvoie l'entier ou null. */
@Composable
private fun ChampNombre(libelle: String, valeur: Int?, modifier: Modifier, onChange: (Int?) -> Unit) {
    // The raw text is kept apart from the Int so the field can be empty and typing is not
    // reformatted. The effect resyncs only when the parsed text differs from valeur. After
    // "Réinitialiser", "250000" parses to 250000, which differs from null, so the field clears.
    // While typing, onChange makes the two match, so the text is left alone.
    var texte by remember { mutableStateOf(valeur?.toString() ?: "") }
    // Suit une valeur changée hors du champ (Réinitialiser), sans toucher à la saisie en cours.
    LaunchedEffect(valeur) { if (texte.toIntOrNull() != valeur) texte = valeur?.toString() ?: "" }
    // Non-digits are stripped on each change, so pasting "1 200€" keeps "1200" and reports 1200. A
    // digit string too large for Int parses to null, so the draft gets null while the digits stay
    // visible, and the effect sees matching nulls and leaves the text alone.
    OutlinedTextField(
        value = texte,
        onValueChange = { t -> texte = t.filter { it.isDigit() }; onChange(texte.toIntOrNull()) },
        label = { Text(libelle) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        modifier = modifier,
    )
}

/** Sélection multiple en puces (types de bien, sources). */
@Composable
private fun Puces(options: List<Pair<String, String>>, choisis: Set<String>, onChange: (Set<String>) -> Unit) {
    // Rangées fixes de 3 puces, pour ne pas déborder en largeur.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // chunked(3) splits the options into rows of three. Seven options give rows of 3, 3 and 1.
        for (rangee in options.chunked(3)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for ((code, libelle) in rangee) {
                    // Each tap builds a new set with the code added or removed and passes the
                    // whole set to onChange. The caller's set is not mutated.
                    FilterChip(
                        selected = code in choisis,
                        onClick = {
                            onChange(if (code in choisis) choisis - code else choisis + code)
                        },
                        label = { Text(libelle) },
                    )
                }
            }
        }
    }
}

/**
 * SpaceBetween puts the label at the left edge and the switch at the right. onChange is passed
 * straight to the switch.
 */
@Composable
internal fun Interrupteur(libelle: String, actif: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(libelle)
        Switch(checked = actif, onCheckedChange = onChange)
    }
}

/**
 * The selection is copied from choisies once and edited locally. Only "Valider" commits it through
 * onChange. Dismissing the dialog calls fermer alone, which discards the edits. "Effacer" empties
 * the local selection without closing or committing, and the title count follows the local
 * selection live.
 */
@Composable
private fun DialogueCommunes(
    communes: List<Commune>,
    choisies: Set<String>,
    fermer: () -> Unit,
    onChange: (Set<String>) -> Unit,
) {
    var selection by remember { mutableStateOf(choisies) }
    AlertDialog(
        onDismissRequest = fermer,
        confirmButton = {
            TextButton(onClick = { onChange(selection); fermer() }) { Text("Valider") }
        },
        dismissButton = {
            TextButton(onClick = { selection = emptySet() }) { Text("Effacer") }
        },
        title = { Text("Communes (${selection.size})") },
        text = {
            if (communes.isEmpty()) {
                // An empty commune list shows this message instead of the picker, so nothing can
                // be selected.
                Text("Liste des communes indisponible (vérifie la connexion à Supabase).")
            } else {
                LazyColumn(Modifier.height(400.dp)) {
                    // Commune names serve both as item keys and as selection entries, so each name
                    // must be unique in the list.
                    items(communes, key = { it.nom }) { commune ->
                        val coche = commune.nom in selection
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    selection = if (coche) selection - commune.nom else selection + commune.nom
                                },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // With onCheckedChange set to null, the checkbox is display-only. Taps
                            // are handled by the row's clickable, which toggles the name in or out
                            // of the selection.
                            Checkbox(checked = coche, onCheckedChange = null)
                            Text(commune.nom)
                        }
                    }
                }
            }
        },
    )
}
