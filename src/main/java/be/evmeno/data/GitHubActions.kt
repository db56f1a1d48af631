package be.evmeno.data

import be.evmeno.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Permet à l'app de lancer une collecte immédiatement,
 * en déclenchant l'« événement workflow_dispatch » du yml de collecte
 * (.github/workflows/collecte.yml) avec le jeton GitHub de l'utilisateur.
 */
object GitHubActions {

    private val client = OkHttpClient()

    /** « propriétaire/depôt », déduit de l'URL raw du recensement. */
    fun depot(): String {
        // Takes the first two path segments after the host as owner and repo:
        // ".../proprio/depot/main/f.json" gives "proprio/depot". With no match, the fixed fallback
        // repo is used instead.
        val m = Regex("""githubusercontent\.com/([^/]+)/([^/]+)/""")
            .find(BuildConfig.RECENSEMENT_URL)
        return if (m != null) "${m.groupValues[1]}/${m.groupValues[2]}"
               else "exemple-utilisateur/EvmeNo"
    }

    /** Demande à GitHub de lancer la collecte. Lève une erreur lisible sinon. */
    suspend fun lancerCollecte(jeton: String) = withContext(Dispatchers.IO) {
        // The workflow is dispatched on the main branch.
        val corps = """{"ref":"main"}""".toRequestBody("application/json".toMediaType())
        val requete = Request.Builder()
            .url("${BuildConfig.GITHUB_API}/repos/${depot()}/actions/workflows/collecte.yml/dispatches")
            .header("Authorization", "Bearer ${jeton.trim()}")
            .header("Accept", "application/vnd.github+json")
            .post(corps)
            .build()

        // use closes the response; only the status code is read.
        client.newCall(requete).await().use { r ->
            // 204 = demande acceptée. Tout autre code veut dire quelque chose de
            // précis qu'il vaut mieux dire clairement qu'un « erreur HTTP ».
            if (r.code != 204) {
                val raison = when (r.code) {
                    401  -> "jeton refusé"
                    403  -> "le jeton n'a pas le droit « Actions » sur le dépôt"
                    404  -> "dépôt ou workflow introuvable (jeton sans accès ?)"
                    else -> "HTTP ${r.code}"
                }
                // Throws IllegalStateException carrying the readable reason to the caller.
                error(raison)
            }
        }
    }
}
