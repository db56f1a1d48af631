package be.evmeno.data

import java.time.Instant
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Dépôt distant adossé à Supabase (PostgREST).
 *
 * Le client Retrofit est construit paresseusement à partir des réglages :
 * si Supabase n'est pas configuré, chaque appel échoue avec un message
 * invitant à ouvrir les réglages. Un changement de clé recrée le client.
 */
class DepotSupabase(
    private val preferences: Preferences,
) : Depot {

    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true // null envoyé là où on attend une valeur par défaut → on garde le défaut
        // Null properties are left out when encoding, so they are not sent as JSON null.
        explicitNulls = false
    }

    private var apiCache: SupabaseApi? = null

    private var cleCache: String = ""

    private suspend fun api(): SupabaseApi {
        val reglages = preferences.lire()
        if (!reglages.configure) {
            throw IllegalStateException("Supabase n'est pas configuré (voir Paramètres).")
        }
        // Url and key together form the cache key, so changing either one rebuilds the client on
        // the next call.
        val cle = "${reglages.supabaseUrl}|${reglages.supabaseCle}"
        val existant = apiCache
        if (existant != null && cleCache == cle) return existant

        val nouveau = construire(reglages.supabaseUrl, reglages.supabaseCle)
        apiCache = nouveau
        cleCache = cle
        return nouveau
    }

    private fun construire(url: String, cleAnon: String): SupabaseApi {
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            // PostgREST exige apikey + Authorization sur chaque requête.
            .addInterceptor { chain ->
                val requete = chain.request().newBuilder()
                    .header("apikey", cleAnon)
                    .header("Authorization", "Bearer $cleAnon")
                    .header("Accept", "application/json")
                    .build()
                chain.proceed(requete)
            }
            .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
            .build()

        return Retrofit.Builder()
            .baseUrl("$url/")
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(SupabaseApi::class.java)
    }

    override suspend fun listerAnnonces(transaction: String, tri: String, filtres: Filtres): List<Annonce> {
        // Any value of tri other than the two price options sorts by detection date. The same
        // three choices are sorted again locally after merging. For prix_desc, the reversed
        // nullsFirst places null prices last, matching nullslast on the server.
        val ordre = when (tri) {
            "prix" -> "prix.asc.nullslast"
            "prix_desc" -> "prix.desc.nullslast"
            else -> "premiere_detection.desc"
        }
        val requeteBase = buildMap {
            put("select", "*")
            put("transaction", "eq.$transaction")
            put("actif", "eq.true")
            put("order", ordre)
            // The limit applies to each request separately, so merging communes and radius can
            // return up to 600 listings.
            put("limit", "300")
            putAll(filtres.versRequete())
        }
        val service = api()
        // Les communes et le rayon sont interrogés chacun à part, puis réunis
        // sans doublon (par identifiant d'annonce).
        val parId = LinkedHashMap<String, Annonce>()
        // Counts the requests sent. Zero means neither filter applied.
        var requete = 0

        if (filtres.communes.isNotEmpty()) {
            // Names are quoted so a commune containing a comma or parenthesis stays a single item
            // in the in.() list.
            val valeurs = filtres.communes.joinToString(",") { "\"$it\"" }
            val page = service.annonces(requeteBase + ("commune" to "in.($valeurs)"))
            // If an id appears in several requests, the later copy replaces the earlier one but
            // keeps its first position.
            page.forEach { parId[it.id] = it }
            requete++
        }
        // The !! below assume rayonDefini means centre and radius are all set. Otherwise they
        // throw NullPointerException.
        if (filtres.rayonDefini) {
            val page = service.annoncesDansRayon(
                mapOf(
                    "lat" to filtres.centreLat!!,
                    "lon" to filtres.centreLon!!,
                    "km" to filtres.rayonKm!!,
                ),
                requeteBase,
            )
            page.forEach { parId[it.id] = it }
            requete++
        }
        // Ni commune ni rayon → requête sur tout le périmètre.
        if (requete == 0) {
            service.annonces(requeteBase).forEach { parId[it.id] = it }
        }

        // La fusion multi-requêtes brouille l'ordre : on le rétablit ici.
        return when (tri) {
            "prix" -> parId.values.sortedWith(compareBy(nullsLast()) { it.prix })
            "prix_desc" -> parId.values.sortedWith(compareByDescending(nullsFirst<Int>()) { it.prix })
            else -> parId.values.sortedByDescending { it.premiereDetection.orEmpty() }
        }
    }

    override suspend fun communes(): List<Commune> = api().communes()

    override suspend fun recherches(): List<RechercheSauvegardee> = api().recherches()

    /**
     * first() throws NoSuchElementException if the response array is empty.
     */
    override suspend fun creerRecherche(r: RechercheSauvegardee): RechercheSauvegardee =
        api().creerRecherche(r).first()

    override suspend fun modifierRecherche(id: String, champs: Map<String, Boolean>) {
        val reponse = api().modifierRecherche("eq.$id", champs)
        if (!reponse.isSuccessful) {
            throw IllegalStateException("Modification refusée (HTTP ${reponse.code()})")
        }
    }

    override suspend fun supprimerRecherche(id: String) {
        val reponse = api().supprimerRecherche("eq.$id")
        if (!reponse.isSuccessful) {
            throw IllegalStateException("Suppression refusée (HTTP ${reponse.code()})")
        }
    }

    /**
     * No actif filter here, so an inactive listing is still returned by id.
     */
    override suspend fun annonce(id: String): Annonce? =
        api().annonces(mapOf("select" to "*", "id" to "eq.$id")).firstOrNull()

    override suspend fun historiquePrix(id: String): List<PrixHistorique> =
        api().historiquePrix("eq.$id")

    override suspend fun changerStatut(id: String, statut: StatutPerso, note: String?) {
        val reponse = api().enregistrerStatut(
            Statut(
                annonceId = id,
                statut = statut.code,
                note = note?.ifBlank { null },
                modifieLe = Instant.now().toString(),
            ),
        )
        if (!reponse.isSuccessful) {
            // Cas fréquent : policies.sql n'a pas été appliqué, donc l'anon ne peut
            // pas écrire dans la table statuts.
            throw IllegalStateException(
                "Supabase a refusé l'écriture (HTTP ${reponse.code()}). " +
                    "Les règles RLS (policies.sql) sont-elles installées ?",
            )
        }
    }

    override suspend fun etatSources(): List<EtatSource> = api().etatSources()

    /**
     * Vérifie les réglages fraîchement saisis : atteint PostgREST et confirme
     * que les tables attendues existent. null si tout va bien, sinon un message.
     */
    suspend fun testerConnexion(url: String, cle: String): String? = try {
        // Trailing slashes are stripped because construire appends one, and Retrofit needs a base
        // URL ending in a single slash. A bad URL or network error is thrown here and turned into
        // the message returned below.
        val service = construire(url.trim().trimEnd('/'), cle.trim())
        val reponse = service.testerConnexion()
        when {
            reponse.isSuccessful -> null
            reponse.code() == 401 || reponse.code() == 403 ->
                "Clé refusée (HTTP ${reponse.code()}). Vérifie la clé anon."
            reponse.code() == 404 ->
                "Table « communes » introuvable : schema.sql n'a pas été exécuté ?"
            else -> "Réponse inattendue : HTTP ${reponse.code()}"
        }
    } catch (e: Exception) {
        "Connexion impossible : ${e.message}"
    }
}
