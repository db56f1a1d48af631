package be.evmeno

import android.app.Application
import androidx.work.Configuration
import be.evmeno.data.Depot
import be.evmeno.data.DepotLocal
import be.evmeno.data.DepotRouteur
import be.evmeno.data.DepotSupabase
import be.evmeno.data.Preferences
import be.evmeno.sync.Notifications
import be.evmeno.sync.SyncWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Conteneur applicatif : les dépôts (Supabase distant + local + routeur)
 * y sont instanciés paresseusement.
 * Accessible via le contexte : (applicationContext as EvmeNoApp).depot.
 */
class EvmeNoApp : Application(), Configuration.Provider {

    /** WorkManager s'initialise à la demande avec cette configuration (voir SyncWorker.planifier). */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    val preferences: Preferences by lazy { Preferences(this) }
    val depotSupabase: DepotSupabase by lazy { DepotSupabase(preferences) }
    val depotLocal: DepotLocal by lazy { DepotLocal(this) }
    /**
     * Reading depot also builds preferences, depotSupabase and depotLocal, since the router takes
     * all three.
     */
    val depot: Depot by lazy { DepotRouteur(preferences, depotSupabase, depotLocal) }

    override fun onCreate() {
        super.onCreate()
        Notifications.creerCanal(this)
        // Schedules at once with the default frequency. The stored value is read afterwards, off
        // the main thread, and only then may replace this schedule.
        SyncWorker.planifier(this)
        // Applique la fréquence réellement réglée si elle diffère de 1 h
        CoroutineScope(Dispatchers.IO).launch {
            val h = preferences.lire().frequenceHeures
            if (h != 1) SyncWorker.planifier(this@EvmeNoApp, h, true)
        }
    }
}
