/*
 * Turns map gestures into app actions: a confirmed single tap clears the shared selected listing,
 * and a long press hands the pressed latitude and longitude to the callback.
 */
package be.evmeno.ui.carte

import androidx.compose.runtime.MutableState
import be.evmeno.data.Annonce
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint

/** Récepteur d'événements (tap → fermer le panneau, long-press → placer le rayon). */
class CarteEventsReceiver(
    private val selection: MutableState<Annonce?>,
    private val onPointChoisi: (Double, Double) -> Unit,
) : MapEventsReceiver {
    override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
        selection.value = null
        // Returning true reports the tap as handled.
        return true
    }

    override fun longPressHelper(p: GeoPoint): Boolean {
        onPointChoisi(p.latitude, p.longitude)
        return true
    }
}
