package be.evmeno.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import be.evmeno.EvmeNoApp
import be.evmeno.data.Annonce
import be.evmeno.data.RechercheSauvegardee
import be.evmeno.data.Reglages
import be.evmeno.data.correspond
import java.time.LocalTime
import java.util.concurrent.TimeUnit

/** Synchronisation de fond + alertes push (périodicité réglable 1–24 h). */
class SyncWorker(contexte: Context, params: WorkerParameters) : CoroutineWorker(contexte, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as EvmeNoApp
        val reglages = app.preferences.lire()
        // Ce travail ne porte que sur l'export local et ses recherches : avec Supabase, rien à faire ici.
        if (reglages.configure) return Result.success()

        // A failed sync posts nothing and lets WorkManager retry with backoff.
        val nouveautes = try {
            app.depotLocal.synchroniser(forcer = true)
        } catch (_: Exception) {
            return Result.retry()
        }
        // Alerts being off or quiet hours only stop notifications; the sync above has already run.
        if (reglages.alertes == "aucune" || !plageAutorisee(reglages)) return Result.success()

        val recherches = app.depotLocal.recherchesANotifier()
        var nb = 0
        for (a in nouveautes.nouvelles) {
            val nom = correspondance(a, recherches, reglages) ?: continue
            // The counter keeps counting past 5: with 8 matches, 5 alerts are posted and the
            // summary shows 8.
            if (++nb <= 5) {
                Notifications.nouvelleAnnonce(
                    applicationContext, a, nom.ifBlank { null }
                )
            }
        }
        if (nb > 5) Notifications.resume(applicationContext, nb)

        if (reglages.alerterBaisses) {
            for ((a, ancien) in nouveautes.baisses) {
                // Price drops are not capped; each matching one gets its own alert.
                if (correspondance(a, recherches, reglages) != null) {
                    Notifications.baissePrix(applicationContext, a, ancien)
                }
            }
        }
        return Result.success()
    }

    private fun plageAutorisee(r: Reglages): Boolean {
        if (!r.heuresCalmes) return true
        val heure = LocalTime.now().hour
        // Inclusive range: alerts from 7:00 to 21:59.
        return heure in 7..21 // silence entre 22h et 7h
    }

    /** Renvoie le nom de la recherche correspondante ("" sans recherche nommée) ou null. */
    private fun correspondance(
        a: Annonce,
        recherches: List<RechercheSauvegardee>,
        r: Reglages
    ): String? {
        if (r.alertes == "toutes") {
            // Toutes les annonces des types de transaction souscrits.
            return if (a.transaction == r.transaction) "" else null
        }
        // « mes recherches » : correspondance sur une recherche sauvegardée réelle.
        // Sans recherche sauvegardée, on se rabat sur les locations.
        if (recherches.isEmpty()) {
            return if (a.transaction == "location") "" else null
        }
        // The first matching search wins and gives its name. A search with no transaction matches
        // both kinds.
        return recherches.firstOrNull { rs ->
            (rs.transaction == null || rs.transaction == a.transaction)
                && rs.versFiltres().correspond(a)
        }?.nom
    }

    companion object {
        /** Programme le travail périodique. */
        fun planifier(contexte: Context, heures: Int = 1, remplacer: Boolean = false) {
            // Out-of-range values are clamped, e.g. 0 gives 1 h and 48 gives 24 h.
            val intervalle = heures.coerceIn(1, 24).toLong()
            val demande = PeriodicWorkRequestBuilder<SyncWorker>(intervalle, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // KEEP leaves an existing "synchro" schedule untouched. UPDATE applies the new
            // interval to it.
            WorkManager.getInstance(contexte).enqueueUniquePeriodicWork(
                "synchro",
                if (remplacer) ExistingPeriodicWorkPolicy.UPDATE else ExistingPeriodicWorkPolicy.KEEP,
                demande
            )
        }
    }
}
