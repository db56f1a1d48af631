/*
 * Wraps content in MaterialTheme with one of two fixed color schemes, choosing dark or light from
 * the mode string or, when nothing matches, from the device setting.
 */
package be.evmeno.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Vert = Color(0xFF1B5E20)
private val VertClair = Color(0xFF81C784)
private val Ambre = Color(0xFFFF8F00)

private val SchemaClair = lightColorScheme(
    primary = Vert,
    secondary = Color(0xFF558B2F),
    tertiary = Ambre,
)

/**
 * Uses lighter tints of the light scheme's green and amber, and any role not set here keeps the
 * Material 3 defaults.
 */
private val SchemaSombre = darkColorScheme(
    primary = VertClair,
    secondary = Color(0xFFAED581),
    tertiary = Color(0xFFFFB300),
)

/** Thème de l'app. `mode` ∈ {"systeme","clair","sombre"}. */
@Composable
fun EvmeNoTheme(mode: String = "systeme", content: @Composable () -> Unit) {
    // An unknown mode string acts like the default "systeme".
    val sombre = when (mode) {
        "clair" -> false
        "sombre" -> true
        else -> isSystemInDarkTheme()
    }
    MaterialTheme(
        colorScheme = if (sombre) SchemaSombre else SchemaClair,
        content = content,
    )
}
