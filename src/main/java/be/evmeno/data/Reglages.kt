package be.evmeno.data

import be.evmeno.BuildConfig

/** Réglages de l'app. */
data class Reglages(
    val supabaseUrl: String = "",
    val supabaseCle: String = "",
    val transaction: String = "location",
    val tri: String = "recent",
    val filtres: Filtres = Filtres(),
    val ntfyTopic: String = "",
    val theme: String = "systeme",
    // « recherches » : ne signale que ce qui correspond à une alerte enregistrée.
    val alertes: String = "recherches",
    val alerterBaisses: Boolean = true,       // signaler aussi les baisses de prix
    val frequenceHeures: Int = 1,             // période entre deux vérifications
    val heuresCalmes: Boolean = true,        // sourdine aux heures calmes
    val photosEnListe: Boolean = true,       // mini-photo dans la liste
    // Jeton GitHub, pour lancer la collecte d'un geste (facultatif).
    val githubToken: String = "",
) {
    /** Backend configuré ? (URL Supabase + clé). */
    val configure: Boolean get() =
        supabaseUrl.startsWith("http") && supabaseCle.length > 20

    /** Le backend intégré dans l'app est-il celui utilisé ? */
    val integree: Boolean get() =
        supabaseUrl == BuildConfig.SUPABASE_URL && BuildConfig.SUPABASE_URL.isNotBlank()
}
