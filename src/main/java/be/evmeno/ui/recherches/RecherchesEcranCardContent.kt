/*
 * Renders one saved search as a card with its name, a delete button, its summary, a notifications
 * switch and a button that reopens it in the filters. The delete and switch handlers receive the
 * coroutine scope, the app, and the list and error states that the caller owns. The reopen handler
 * receives only the appliquer callback and this search.
 */
package be.evmeno.ui.recherches

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import be.evmeno.EvmeNoApp
import be.evmeno.data.RechercheSauvegardee

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun RecherchesEcranCardContent(sauvegardee: RechercheSauvegardee, appliquer: (RechercheSauvegardee) -> Unit, portee: CoroutineScope, app: EvmeNoApp, recherches: MutableState<List<RechercheSauvegardee>?>, erreur: MutableState<String?>) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the name take the remaining row width, which keeps the delete icon at
            // the right edge.
            Text(sauvegardee.nom,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f))
            // The handler object is built on each composition and is then passed as the click
            // callback.
            IconButton(onClick = SupprimerRechercheAction(portee, sauvegardee, app, recherches, erreur)) {
                Icon(Icons.Filled.Delete, contentDescription = "Supprimer") }
        }
        Text(sauvegardee.getResume(), style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Notifications", modifier = Modifier.weight(1f))
            // The switch appears on only when both flags are true, so notifier true with actif
            // false shows it off.
            Switch(checked = sauvegardee.notifier && sauvegardee.actif,
                onCheckedChange = ModifierNotificationAction(portee, sauvegardee, app, recherches, erreur))
        }
        TextButton(onClick = AppliquerRechercheAction(appliquer, sauvegardee)) { Text("Rouvrir dans les filtres") }
    }
}
