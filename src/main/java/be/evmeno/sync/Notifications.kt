/*
 * Builds and posts Android notifications about listings: a new match, a price drop, or a summary
 * count. The public functions format a title and text from an Annonce and pass them to envoyer.
 * envoyer checks permission, builds a tap intent to MainActivity carrying the listing id, and
 * posts on the single channel CANAL. creerCanal must have run first, since Android 8+ drops posts
 * on a channel that doesn't exist.
 */
package be.evmeno.sync

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import be.evmeno.MainActivity
import be.evmeno.R
import be.evmeno.data.Annonce
import be.evmeno.util.Format

/** Alertes push des nouvelles annonces et baisses de prix. */
object Notifications {
    const val CANAL = "evmeno_annonces"

    fun creerCanal(contexte: Context) {
        val canal = NotificationChannel(
            CANAL,
            "Nouvelles annonces",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = "Nouvelles annonces et baisses de prix correspondant à tes recherches" }
        contexte.getSystemService(NotificationManager::class.java).createNotificationChannel(canal)
    }

    /**
     * Below API 33 there is no runtime notification permission, so this returns true there.
     */
    fun autorisees(contexte: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                contexte, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

    fun nouvelleAnnonce(contexte: Context, a: Annonce, nomRecherche: String?) {
        // Null parts are dropped, e.g. 3 bedrooms with no surface gives "type · price · 3 ch.".
        val details = listOfNotNull(
            Format.type(a.type),
            Format.prix(a.prix, a.transaction),
            a.chambres?.let { "$it ch." },
            a.surface?.let { "$it m²" }
        ).joinToString(" · ")
        envoyer(
            contexte,
            id = a.id.hashCode(),
            titre = (nomRecherche?.let { "$it : " } ?: "Nouveau : ") + a.lieu,
            texte = "$details\n${a.titre ?: ""}",
            annonceId = a.id
        )
    }

    fun baissePrix(contexte: Context, a: Annonce, ancien: Int) {
        envoyer(
            contexte,
            id = a.id.hashCode() + 1,
            titre = "Prix baissé : ${a.lieu}",
            texte = "${Format.prix(ancien, a.transaction)} → ${Format.prix(a.prix, a.transaction)}\n${a.titre ?: ""}",
            annonceId = a.id
        )
    }

    fun resume(contexte: Context, nb: Int) {
        // The fixed id 1 makes each summary replace the previous one.
        envoyer(contexte, 1, "EvmeNo", "$nb nouvelles annonces correspondent à tes recherches", null)
    }

    private fun envoyer(contexte: Context, id: Int, titre: String, texte: String, annonceId: String?) {
        if (!autorisees(contexte)) return
        val intent = Intent(contexte, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            annonceId?.let { putExtra("annonce_id", it) }
        }
        val pending = PendingIntent.getActivity(
            contexte, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif: Notification = NotificationCompat.Builder(contexte, CANAL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(titre)
            .setContentText(texte.lines().first())
            .setStyle(NotificationCompat.BigTextStyle().bigText(texte))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(contexte).notify(id, notif)
        } catch (_: SecurityException) {
            // Autorisation retirée entre-temps : on ignore.
        }
    }
}
