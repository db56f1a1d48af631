/*
 * Renders three bottom navigation items that share one tab state. Each item is selected when
 * lireOnglet(onglet) returns its key ("liste", "carte" or "recherches"), and clicking it passes
 * that key to ecrireOnglet.
 */
package be.evmeno.ui.principal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Contenu de la barre de navigation basse (Liste · Carte · Mes recherches). */
internal class PrincipalEcranNavigationBarItems(
    val onglet: MutableState<String>,
) {
    /**
     * Declared as an operator extension on RowScope, so a caller holding an instance can invoke it
     * directly inside a row-scoped bar content lambda.
     */
    @Composable
    operator fun RowScope.invoke() {
        // Each onClick lambda is remembered per onglet, so recomposition reuses it until a
        // different state object is passed in.
        NavigationBarItem(selected = lireOnglet(onglet) == "liste",
            onClick = remember(onglet) { { ecrireOnglet(onglet, "liste") } },
            icon = { Icon(Icons.Default.List, null) }, label = { Text("Liste") })
        NavigationBarItem(selected = lireOnglet(onglet) == "carte",
            onClick = remember(onglet) { { ecrireOnglet(onglet, "carte") } },
            icon = { Icon(Icons.Default.LocationOn, null) }, label = { Text("Carte") })
        NavigationBarItem(selected = lireOnglet(onglet) == "recherches",
            onClick = remember(onglet) { { ecrireOnglet(onglet, "recherches") } },
            icon = { Icon(Icons.Default.Search, null) }, label = { Text("Mes recherches") })
    }
}
