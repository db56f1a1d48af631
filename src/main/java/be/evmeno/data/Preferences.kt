package be.evmeno.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Réglages mémorisés sur l'appareil (SharedPreferences), [Filtres] en JSON.
 * Une clé absente vaut la valeur par défaut de [Reglages].
 */
class Preferences(contexte: Context) {

    private val stockage = contexte.getSharedPreferences("reglages", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    // Incrémenté à chaque enregistrement, pour que [flux] réémette.
    private val version = MutableStateFlow(0)

    /** Réglages courants, réémis après chaque enregistrement. */
    val flux: Flow<Reglages> = version.map { lire() }

    /** Lit les réglages, hors du fil principal. */
    suspend fun lire(): Reglages = withContext(Dispatchers.IO) {
        val d = Reglages()
        fun texte(cle: String, defaut: String) = stockage.getString(cle, defaut) ?: defaut
        Reglages(
            supabaseUrl = texte("supabaseUrl", d.supabaseUrl),
            supabaseCle = texte("supabaseCle", d.supabaseCle),
            transaction = texte("transaction", d.transaction),
            tri = texte("tri", d.tri),
            filtres = stockage.getString("filtres", null)
                ?.let { runCatching { json.decodeFromString(Filtres.serializer(), it) }.getOrNull() } ?: d.filtres,
            ntfyTopic = texte("ntfyTopic", d.ntfyTopic),
            theme = texte("theme", d.theme),
            alertes = texte("alertes", d.alertes),
            alerterBaisses = stockage.getBoolean("alerterBaisses", d.alerterBaisses),
            frequenceHeures = stockage.getInt("frequenceHeures", d.frequenceHeures),
            heuresCalmes = stockage.getBoolean("heuresCalmes", d.heuresCalmes),
            photosEnListe = stockage.getBoolean("photosEnListe", d.photosEnListe),
            githubToken = texte("githubToken", d.githubToken),
        )
    }

    suspend fun enregistrerTransaction(transaction: String) = ecrire { putString("transaction", transaction) }

    suspend fun enregistrerTri(tri: String) = ecrire { putString("tri", tri) }

    suspend fun enregistrerFiltres(filtres: Filtres) =
        ecrire { putString("filtres", json.encodeToString(Filtres.serializer(), filtres)) }

    /** Enregistre les réglages de l'écran Paramètres (transaction, tri et filtres ont les leurs). */
    suspend fun enregistrer(r: Reglages) = ecrire {
        putString("supabaseUrl", r.supabaseUrl.trim().trimEnd('/'))
        putString("supabaseCle", r.supabaseCle.trim())
        putString("ntfyTopic", r.ntfyTopic)
        putString("theme", r.theme)
        putString("alertes", r.alertes)
        putBoolean("alerterBaisses", r.alerterBaisses)
        putInt("frequenceHeures", r.frequenceHeures)
        putBoolean("heuresCalmes", r.heuresCalmes)
        putBoolean("photosEnListe", r.photosEnListe)
        putString("githubToken", r.githubToken)
    }

    private suspend fun ecrire(modification: SharedPreferences.Editor.() -> Unit) {
        withContext(Dispatchers.IO) { stockage.edit().apply(modification).commit() }
        version.update { it + 1 }
    }
}
