package be.evmeno.ui.carte

import android.graphics.DashPathEffect
import be.evmeno.data.Annonce
import be.evmeno.util.Format
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import kotlin.math.roundToInt

/**
 * Calques de la carte : contour de la province, marqueurs d'annonces,
 * cercle du rayon de recherche avec son centre et sa poignée.
 */
internal class Calques(vue: MapView) {

    // Contour de la province, fermé et en pointillés
    private val contour = Polyline(vue).apply {
        // Re-appending the first point closes the outline, since a Polyline does not join its
        // ends.
        setPoints(CONTOUR_PROVINCE + CONTOUR_PROVINCE.first())
        outlinePaint.color = 0x9900AA55.toInt()
        outlinePaint.strokeWidth = 3f
        outlinePaint.pathEffect = DashPathEffect(floatArrayOf(14f, 10f), 0f)
        isEnabled = true
    }

    /** Cercle translucide du rayon de recherche. */
    val cercle = Polygon(vue).apply {
        fillPaint.color = 0x2200AA55
        outlinePaint.color = 0xFF00AA55.toInt()
        outlinePaint.strokeWidth = 3f
    }

    /** Centre du rayon (déplaçable). */
    private val centre = Marker(vue).apply {
        title = "Centre du rayon (glisser pour déplacer)"
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
        isDraggable = true
    }

    /** Poignée sur le bord du cercle (glisser pour redimensionner). */
    private val poignee = Marker(vue).apply {
        title = "Poignée du rayon (glisser pour agrandir ou réduire)"
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        isDraggable = true
        alpha = 0.85f
    }

    private val dossierAnnonces = FolderOverlay()
    private var evenements: MapEventsOverlay? = null
    private var annoncesAffichees: List<Annonce>? = null

    /** Ajoute les calques statiques à la carte (une seule fois). */
    fun installer(vue: MapView, recepteur: MapEventsReceiver) {
        // A non-null events overlay marks installation as done, so later calls change nothing.
        if (evenements != null) return
        evenements = MapEventsOverlay(recepteur)
        // After clearing, the order is events, outline, listings; cercle() inserts at index 1 and
        // so needs this done first.
        vue.overlays.clear()
        vue.overlays.add(evenements)
        vue.overlays.add(contour)
        vue.overlays.add(dossierAnnonces)
    }

    /** Remplace les marqueurs d'annonces (seules les annonces géolocalisées sont affichées). */
    fun annonces(vue: MapView, annonces: List<Annonce>, onSelection: (Annonce) -> Unit) {
        // Identity check: the same list instance skips the rebuild, but an equal new list rebuilds
        // every marker.
        if (annoncesAffichees === annonces) return
        annoncesAffichees = annonces
        dossierAnnonces.items.clear()
        annonces.filter { it.latitude != null && it.longitude != null }.forEach { a ->
            dossierAnnonces.add(Marker(vue).apply {
                position = GeoPoint(a.latitude!!, a.longitude!!)
                title = Format.prix(a.prix, a.transaction)
                snippet = "${Format.type(a.type)} · ${a.lieu}"
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                setOnMarkerClickListener { _, _ -> onSelection(a); true }
            })
        }
    }

    /** Positionne le marqueur central, le cercle et la poignée du rayon ; les retire si aucun rayon n'est défini. */
    fun cercle(
        vue: MapView,
        centreGeo: GeoPoint?,
        rayonKm: Double?,
        onCentreGlisse: (GeoPoint) -> Unit,
        onCentreDepose: (GeoPoint) -> Unit,
        onRayonGlisse: (Double) -> Unit,
        onRayonDepose: (Double) -> Unit,
    ) {
        // Removing first keeps repeated calls from stacking duplicates; with no centre or radius
        // they stay off the map.
        vue.overlays.remove(cercle); vue.overlays.remove(centre); vue.overlays.remove(poignee)
        val c = centreGeo ?: return
        val km = rayonKm ?: return
        // Kilometres to metres, e.g. 2.5 km gives a 2500 m circle.
        cercle.setPoints(Polygon.pointsAsCircle(c, km * 1000))
        centre.position = c
        // The handle sits on the edge due east, at bearing 90°.
        poignee.position = c.destinationPoint(km * 1000, 90.0)

        // Déplacement du centre : le cercle et la poignée suivent le doigt en direct.
        centre.setOnMarkerDragListener(object : Marker.OnMarkerDragListener {
            override fun onMarkerDragStart(m: Marker) {}
            override fun onMarkerDrag(m: Marker) {
                // The radius km stays fixed for the whole drag; only the centre moves.
                cercle.setPoints(Polygon.pointsAsCircle(m.position, km * 1000))
                poignee.position = m.position.destinationPoint(km * 1000, 90.0)
                onCentreGlisse(m.position)
                vue.invalidate()
            }
            override fun onMarkerDragEnd(m: Marker) { onCentreDepose(m.position) }
        })
        // Poignée : le rayon suit la distance au centre, borné entre 0,5 et 60 km.
        poignee.setOnMarkerDragListener(object : Marker.OnMarkerDragListener {
            override fun onMarkerDragStart(m: Marker) {}
            override fun onMarkerDrag(m: Marker) {
                // Distance is measured from c, the centre given to this call; 75 km clamps to 60,
                // 0.2 to 0.5.
                val nv = (c.distanceToAsDouble(m.position) / 1000).coerceIn(0.5, 60.0)
                cercle.setPoints(Polygon.pointsAsCircle(c, nv * 1000))
                // Rounded to the nearest 0.5 km: 3.26 → 6.52 → 7 → 3.5. The drop value is not
                // rounded.
                onRayonGlisse((nv * 2).roundToInt() / 2.0)
                vue.invalidate()
            }
            override fun onMarkerDragEnd(m: Marker) {
                onRayonDepose((c.distanceToAsDouble(m.position) / 1000).coerceIn(0.5, 60.0))
            }
        })
        // Index 1 puts the circle under the outline and listing markers; centre and handle go on
        // top.
        vue.overlays.add(1, cercle); vue.overlays.add(centre); vue.overlays.add(poignee)
    }
}
