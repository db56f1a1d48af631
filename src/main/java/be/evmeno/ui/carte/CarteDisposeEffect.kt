package be.evmeno.ui.carte

import androidx.compose.runtime.DisposableEffectResult
import org.osmdroid.views.MapView

/** Met la carte en pause quand l'effet est libéré. */
class CarteDisposeEffect(private val carte: MapView) : DisposableEffectResult {
    override fun dispose() {
        // Pauses the map when the effect leaves the composition.
        carte.onPause()
    }
}
