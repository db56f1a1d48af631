/*
 * Shows an osmdroid map of the received ads and lets the user pick a search centre and radius,
 * with the panels for both laid over the map in Compose. The parent owns the centre and radius it
 * passes in and receives every change through the callbacks. During a drag, local state overrides
 * the received values and is dropped as soon as the parent sends new ones. The MapView is built
 * once and remembered. Its update block re-installs the event receiver, ad markers and circle
 * through Calques on every recomposition, so the overlays always use the current state.
 */
package be.evmeno.ui.carte

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import be.evmeno.data.Annonce
import be.evmeno.data.Commune
import be.evmeno.data.distanceKm
import be.evmeno.util.Format
import java.io.File
import kotlin.math.roundToInt
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/** Rayon par défaut, en km. */
private const val RAYON_DEFAUT_KM = 10.0

/** Centre approximatif de la province de Luxembourg, pour cadrer la carte. */
private val CENTRE_PROVINCE = GeoPoint(49.85, 5.43)

/** Contour approximatif de la province de Luxembourg (latitude, longitude). */
internal val CONTOUR_PROVINCE: List<GeoPoint> = listOf(
    50.37 to 5.4,
    50.4 to 5.55,
    50.36 to 5.7,
    50.33 to 5.85,
    50.3 to 6.0,
    50.17 to 6.03,
    50.1 to 5.97,
    50.02 to 5.92,
    49.93 to 5.85,
    49.83 to 5.75,
    49.72 to 5.91,
    49.63 to 5.93,
    49.55 to 5.82,
    49.52 to 5.6,
    49.52 to 5.45,
    49.62 to 5.3,
    49.7 to 5.15,
    49.78 to 5.02,
    49.88 to 4.98,
    49.97 to 5.05,
    50.05 to 5.1,
    50.12 to 5.22,
    50.2 to 5.22,
    50.28 to 5.3,
    50.35 to 5.35,
).map { (lat, lon) -> GeoPoint(lat, lon) }

/**
 * Configure osmdroid : User-Agent de l'application et cache des tuiles
 * dans le répertoire de cache de l'application.
 */
private fun configurerOsmdroid(context: Context) {
    val config = Configuration.getInstance()
    // Stored preferences are loaded first, so the agent and paths assigned just after override
    // anything they contained.
    config.load(context, context.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
    config.userAgentValue = "EvmeNo/1.1 (usage personnel)"
    config.osmdroidBasePath = context.cacheDir
    // Tiles are cached in a "tuiles" folder under the app cache directory, next to the osmdroid
    // base path.
    config.osmdroidTileCache = File(context.cacheDir, "tuiles")
}

/**
 * Écran carte : annonces géolocalisées, choix d'un point et d'un rayon de recherche.
 */
@Composable
fun CarteEcran(
    annonces: List<Annonce>,
    communes: List<Commune>,
    centreLat: Double?,
    centreLon: Double?,
    rayonKm: Double?,
    onPointChoisi: (lat: Double, lon: Double) -> Unit,
    onRayonChange: (km: Double) -> Unit,
    onRetirerRayon: () -> Unit,
    ouvrirDetail: (String) -> Unit,
) {
    val context = LocalContext.current

    // Holds the ad whose summary card is shown. A single tap on the map and the "Supprimer" button
    // both clear it.
    var selection by remember { mutableStateOf<Annonce?>(null) }
    // Valeurs locales pendant un glissement, oubliées dès que les paramètres reçus changent.
    var rayonLocal by remember { mutableStateOf<Double?>(null) }
    // Holds the centre being dragged on the circle and is set through the first callback passed to
    // calques.cercle.
    var centreLocal by remember { mutableStateOf<GeoPoint?>(null) }
    // These effects are keyed on the received parameters. Once the parent answers a commit, say
    // rayonKm goes from 10.0 to 12.5, the local override resets to null and the received value
    // shows again.
    LaunchedEffect(rayonKm) { rayonLocal = null }
    LaunchedEffect(centreLat, centreLon) { centreLocal = null }

    // The dragged centre comes first, then the received coordinates. The second is used only if
    // both latitude and longitude are non-null, otherwise there is no centre.
    val centre = centreLocal
        ?: if (centreLat != null && centreLon != null) GeoPoint(centreLat, centreLon) else null
    // A radius always exists for the slider, falling back to 10 km, but it only counts as defined
    // when a centre exists. A non-null rayonKm with no centre draws no circle.
    val rayon = rayonLocal ?: rayonKm ?: RAYON_DEFAUT_KM
    val rayonDefini = centre != null

    // The map has no remember key, so it is created once. It uses the centre known at that moment,
    // or the province centre, and later centre changes do not recentre it.
    val carte = remember {
        configurerOsmdroid(context)
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            controller.setZoom(9.5)
            controller.setCenter(centre ?: CENTRE_PROVINCE)
        }
    }
    // The layer helper is bound to the same remembered map, so it also survives recompositions.
    val calques = remember { Calques(carte) }

    // The Unit key runs this once: the map resumes when the screen enters composition and pauses
    // when it leaves.
    DisposableEffect(Unit) {
        carte.onResume()
        onDispose { carte.onPause() }
    }

    Box(Modifier.fillMaxSize()) {
        // The factory returns the remembered view rather than a new one. The circle callbacks pair
        // a local update during a drag (centre, radius) with a commit to the parent (the chosen
        // point, or onRayonChange). When no radius is defined, the circle gets null as its radius.
        AndroidView(
            factory = { carte },
            modifier = Modifier.fillMaxSize(),
            update = { vue ->
                calques.installer(
                    vue,
                    object : MapEventsReceiver {
                        // Returns false so the tap is not consumed and can still reach other map
                        // handlers.
                        override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                            selection = null
                            return false
                        }

                        // A long press commits the pressed point straight to the parent and
                        // consumes the event.
                        override fun longPressHelper(p: GeoPoint): Boolean {
                            onPointChoisi(p.latitude, p.longitude)
                            return true
                        }
                    },
                )
                calques.annonces(vue, annonces) { selection = it }
                calques.cercle(
                    vue,
                    centre,
                    if (rayonDefini) rayon else null,
                    { centreLocal = it },
                    { onPointChoisi(it.latitude, it.longitude) },
                    { km -> rayonLocal = km },
                ) { km -> onRayonChange(km) }
                vue.invalidate()
            },
        )

        // Compteur en surimpression.
        val dansZone = annonces.count { it.latitude != null }
        // The count includes every received ad with a latitude. Only the wording changes depending
        // on whether a radius is defined.
        Card(
            modifier = Modifier.align(Alignment.TopCenter).padding(12.dp),
        ) {
            Text(
                text = if (rayonDefini) "$dansZone annonce(s) dans la zone"
                else "$dansZone annonce(s) · appui long = placer un rayon",
                modifier = Modifier.padding(8.dp),
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // Panneaux inférieurs.
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            // The summary card appears only while an ad is selected, above the radius panel.
            selection?.let { annonce ->
                Card(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(
                            Format.prix(annonce.prix, annonce.transaction),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text("${Format.type(annonce.type)} · ${annonce.lieu}")
                        // Missing values are dropped: rooms 3 with no surface gives "3 ch.", and
                        // if both are null the line is skipped.
                        val details = listOfNotNull(
                            annonce.chambres?.let { "$it ch." },
                            annonce.surface?.let { "$it m²" },
                        )
                        if (details.isNotEmpty()) Text(details.joinToString(" · "))
                        // The detail screen is opened by the ad's id.
                        Button(onClick = { ouvrirDetail(annonce.id) }, modifier = Modifier.padding(top = 8.dp)) {
                            Text("Voir le détail")
                        }
                    }
                }
            }

            // With a centre, the radius panel is shown; without one, a prompt offers to use the
            // map's current centre.
            if (centre != null) {
                Card(Modifier.fillMaxWidth().padding(12.dp)) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text("Rayon : ${Format.km(rayon)}", style = MaterialTheme.typography.titleSmall)
                            // Removing the radius also clears the selected ad before telling the
                            // parent.
                            TextButton(onClick = {
                                selection = null
                                onRetirerRayon()
                            }) { Text("Supprimer") }
                        }
                        // While dragging, the value is snapped to 0.5 km steps: 12.3 gives 24.6,
                        // which rounds to 25, giving 12.5. The parent only receives the final
                        // value on release.
                        Slider(
                            value = rayon.toFloat(),
                            onValueChange = { rayonLocal = (it * 2).roundToInt() / 2.0 }, // crans de 0,5 km
                            onValueChangeFinished = { rayonLocal?.let { onRayonChange(it) } },
                            valueRange = 1f..60f,
                        )
                        // Filtering uses the current radius, including one being dragged, so the
                        // commune list updates while sliding. Names are sorted alphabetically.
                        val couvertes = communes
                            .filter { distanceKm(centre.latitude, centre.longitude, it.latitude, it.longitude) <= rayon }
                            .map { it.nom }
                            .sorted()
                        Text(
                            if (couvertes.isEmpty()) "Aucune commune de la province dans ce rayon"
                            else "Communes couvertes (${couvertes.size}) : ${couvertes.joinToString(", ")}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            "Glisse le centre ou la poignée du cercle pour ajuster. " +
                                "Seule la province de Luxembourg est prise en compte.",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            } else {
                Card(Modifier.fillMaxWidth().padding(12.dp)) {
                    Row(
                        modifier = Modifier.padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(
                            "Rechercher autour d'un point ?",
                            modifier = Modifier.padding(end = 8.dp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Takes the map's visible centre at the moment of the click, not the
                        // centre it was created with.
                        OutlinedButton(onClick = {
                            val centreCarte = carte.mapCenter
                            onPointChoisi(centreCarte.latitude, centreCarte.longitude)
                        }) { Text("Définir un rayon ici") }
                    }
                }
            }
        }
    }
}
