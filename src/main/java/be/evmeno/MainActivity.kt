package be.evmeno

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import be.evmeno.sync.Notifications
import be.evmeno.ui.navigation.AppNavigation
import be.evmeno.ui.theme.EvmeNoTheme

/** Point d'entrée : thème réglé + navigation ; « annonce_id » (notification) ouvre le détail. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as EvmeNoApp
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Notifications.autorisees(this)) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        val annonceId = intent.getStringExtra("annonce_id")
        setContent {
            val reglages by app.preferences.flux.collectAsState(null)
            EvmeNoTheme(mode = reglages?.theme ?: "systeme") { AppNavigation(app, annonceId) }
        }
    }
}
