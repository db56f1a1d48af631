package be.evmeno.data

import android.content.Context
import be.evmeno.BuildConfig
import java.io.File
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Dépôt fonctionnant 100 % en local, sans "mon serveur" en ligne.
 *
 * Flux :
 *  - les annonces sont téléchargées depuis une ressource JSON STATIQUE
 *    (raw GitHub). C'est une donnée pure, rien d'exécutable : le téléphone
 *    la parse, il ne l'exécute jamais.
 *  - tout le reste (statuts, notes, recherches, « déjà vu ») est
 *    stocké sur le téléphone.
 *  - « nouveau » : le premier contact avec une annonce l'inscrit comme vue ;
 *    les synchros suivantes signalent celles absentes d'avant.
 */
class DepotLocal(private val contexte: Context) : Depot {

    /**
     * Extra keys in the export are ignored. A null or unknown value for a non-nullable field with
     * a default falls back to that default. Null fields are left out when perso is written.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
    }

    // Cache de l'export de référence en mémoire, chargé paresseusement.
    private var annonces: List<Annonce> = emptyList()
    private var historiques: Map<String, List<PrixHistorique>> = emptyMap()
    private var communesCache: List<Commune> = emptyList()
    private var sources: List<EtatSource> = emptyList()
    private var genereLe: String? = null
    private var charge = false
    private val verrou = Mutex()

    // Fichier stockant ce qui vient de l'appli (statuts, recherches, …).
    private val fichierPerso = File(contexte.filesDir, "perso.json")

    // Cache téléchargé, pour ne pas redemander tout le réseau à chaque ouverture.
    internal val fichierExport = File(contexte.filesDir, "annonces.json")

    internal val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    val url: String
        get() = BuildConfig.RECENSEMENT_URL

    /**
     * Null until a loaded export contains genere_le.
     */
    override suspend fun derniereMiseAJour(): String? = genereLe

    /** Charge une seule fois, depuis le disque, les données perso et le dernier export en cache. */
    private suspend fun charger() {
        if (charge) return
        withContext(Dispatchers.IO) {
            if (fichierPerso.exists()) {
                perso = runCatching { json.decodeFromString(Perso.serializer(), fichierPerso.readText()) }.getOrDefault(Perso())
            }

            if (fichierExport.exists()) {
                runCatching { lireExport(fichierExport.readText()) }
            }
        }
        // Set even if either file failed to read. A corrupt perso becomes an empty Perso, and a
        // corrupt cache is ignored until the next successful sync.
        charge = true
    }

    /** Parse un export et le charge en mémoire. */
    private fun lireExport(texte: String) {
        val racine = json.parseToJsonElement(texte).jsonObject
        genereLe = racine["genere_le"]?.jsonPrimitive?.content
        communesCache =
            racine["communes"]?.let { json.decodeFromJsonElement(ListSerializer(Commune.serializer()), it) } ?: emptyList()
        sources =
            racine["sources"]?.let { json.decodeFromJsonElement(ListSerializer(EtatSource.serializer()), it) } ?: emptyList()

        // Sans liste d'annonces, on garde celles déjà en mémoire.
        racine["annonces"]?.jsonArray?.let { liste ->
            val hist = HashMap<String, List<PrixHistorique>>()
            // annonces and historiques are only assigned after the whole list decodes. A bad
            // element, such as a non-object that makes the cast throw, leaves both unchanged.
            annonces = liste.map { elem ->
                val obj = elem as JsonObject
                val annonce = json.decodeFromJsonElement(Annonce.serializer(), obj)
                // Listings without historique_prix get no entry, and historiquePrix then returns
                // an empty list.
                obj["historique_prix"]?.let {
                    hist[annonce.id] = json.decodeFromJsonElement(ListSerializer(PrixHistorique.serializer()), it)
                }
                annonce
            }
            historiques = hist
        }
    }

    @Serializable
    data class Perso(
        val statuts: MutableMap<String, StatutLocal> = mutableMapOf(),
        val recherches: MutableList<RechercheSauvegardee> = mutableListOf(),
        // « Déjà vu » : identifiants rencontrés au moins une fois. Sert à calculer
        // les nouveautés : présent dans l'export mais absent d'ici = jamais vu.
        val connus: MutableSet<String> = mutableSetOf(),
        // Dernier prix connu par annonce, pour détecter les baisses entre deux synchro.
        val prixConnus: MutableMap<String, Int> = mutableMapOf(),
        var derniereSynchro: String? = null,
    )

    @Serializable
    data class StatutLocal(
        val statut: String,
        val note: String? = null,
        val modifieLe: String,
    )

    private var perso: Perso = Perso()

    internal fun sauvegarderPerso() {
        fichierPerso.writeText(json.encodeToString(Perso.serializer(), perso))
    }

    /**
     * Télécharge l'export et calcule nouveautés + baisses.
     *
     * `maxAge` : pas de nouveau téléchargement si la dernière synchro est plus
     * récente, sauf si `forcer` ou si aucune annonce n'est en mémoire.
     */
    suspend fun synchroniser(forcer: Boolean = false, maxAge: Duration = Duration.ofMinutes(15)): Nouveautes = verrou.withLock {
        charger()

        // Si une synchro a déjà eu lieu depuis `maxAge`, on ne refait rien :
        // la vue en mémoire est déjà bonne, on évite une requête réseau.
        val derniere = perso.derniereSynchro?.let { runCatching { Instant.parse(it) }.getOrNull() }
        // A missing or unparseable timestamp leaves derniere null, which always triggers a
        // download.
        val tropRecent = derniere != null && Duration.between(derniere, Instant.now()) < maxAge
        // A skipped sync returns no new listings and no drops, so these are only reported by the
        // sync that actually downloads.
        if (tropRecent && !forcer && annonces.isNotEmpty()) return Nouveautes(emptyList(), emptyList())
        val texte = try {
            withContext(Dispatchers.IO) {
                val requete = Request.Builder().url(url).build()
                client.newCall(requete).execute().use { reponse ->
                    if (!reponse.isSuccessful) throw IOException("HTTP ${reponse.code}")
                    reponse.body!!.string()
                }
            }
        } catch (e: Exception) {
            // Récupération impossible : on garde la dernière donnée connue, déjà en mémoire
            // ou déjà sur disque, plutôt que d'effacer l'écran. On ne relance l'erreur que
            // si aucune annonce n'est disponible.
            if (annonces.isEmpty()) throw e
            // derniereSynchro is not updated here, so the next call tries the download again
            // instead of waiting out maxAge.
            return Nouveautes(emptyList(), emptyList())
        }
        // This snapshot must be taken before lireExport replaces the listings in memory.
        val anciensIds = annonces.map { it.id }.toSet()
        // Taken before the export is read into memory, so it reflects the state before this
        // download. It is true only when nothing has ever been seen and no listing is cached. In
        // that case the first fill marks everything as seen without reporting any of it as new.
        val premierLancement = perso.connus.isEmpty() && anciensIds.isEmpty()

        // On travaille sur le texte déjà téléchargé : un seul appel réseau pour tout.
        lireExport(texte)

        // Met le texte téléchargé en cache sur disque.
        withContext(Dispatchers.IO) { fichierExport.writeText(texte) }

        val nouvelles = mutableListOf<Annonce>()
        val baisses = mutableListOf<Pair<Annonce, Int>>()

        for (a in annonces) {
            // Nouveauté : jamais vue avant (et ce n'est pas le tout premier
            // remplissage, qui n'est pas « nouveau » de l'avis de l'utilisateur).
            if (a.id !in perso.connus) {
                perso.connus.add(a.id)
                if (!premierLancement) nouvelles.add(a)
            } else {
                val ancien = perso.prixConnus[a.id]
                // A drop is only counted for ids that were already known. On first sighting the
                // price is just recorded.
                if (ancien != null && a.prix != null && a.prix < ancien) {
                    baisses.add(a to ancien)
                }
            }
            // The price is stored after the comparison, so the next sync compares against this
            // one. A listing without a price keeps its previous known price.
            a.prix?.let { perso.prixConnus[a.id] = it }
        }

        perso.derniereSynchro = Instant.now().toString()
        withContext(Dispatchers.IO) { sauvegarderPerso() }
        Nouveautes(nouvelles, baisses)
    }

    /** Fusionne les données perso (statut, note) dans une annonce. */
    private fun enrichir(a: Annonce): Annonce {
        val s = perso.statuts[a.id]
        val statut = s?.statut ?: "nouveau"

        // « Nouvelle » : pas encore traitée ET détectée il y a moins de 48 h.
        val pdet = a.premiereDetection?.let { runCatching { Instant.parse(it) }.getOrNull() }
        val baisse = a.prixBaisseLe?.let { runCatching { Instant.parse(it) }.getOrNull() }
        val maintenant = Instant.now()
        return a.copy(
            statut = statut,
            note = s?.note,
            badgeNouveau = statut == "nouveau" && pdet != null && Duration.between(pdet, maintenant) < Duration.ofHours(48),
            badgePrixBaisse = baisse != null && Duration.between(baisse, maintenant) < Duration.ofDays(7),
        )
    }

    /** Nouveautés issues du dernier rafraîchissement. */
    data class Nouveautes(val nouvelles: List<Annonce>, val baisses: List<Pair<Annonce, Int>>)

    /** Force un téléchargement. */
    override suspend fun rafraichir() {
        synchroniser(forcer = true)
    }

    override suspend fun listerAnnonces(transaction: String, tri: String, filtres: Filtres): List<Annonce> {
        // On synchronise avant de filtrer et trier ; la synchro est ignorée si elle est récente.
        synchroniser()
        val base = annonces.asSequence()
            .filter { it.actif && it.transaction == transaction }
            .map { enrichir(it) }
            .filter { filtres.correspond(it) }
            .toList()
        return when (tri) {
            "prix" -> base.sortedWith(compareBy(nullsLast()) { it.prix })
            "prix_desc" -> base.sortedWith(compareByDescending(nullsFirst()) { it.prix })
            else -> base.sortedByDescending { it.premiereDetection }
        }
    }

    override suspend fun annonce(id: String): Annonce? {
        charger()
        return annonces.firstOrNull { it.id == id }?.let { enrichir(it) }
    }

    override suspend fun historiquePrix(id: String): List<PrixHistorique> {
        charger()
        return historiques[id] ?: emptyList()
    }

    override suspend fun changerStatut(id: String, statut: StatutPerso, note: String?) = verrou.withLock {
        charger()
        // A blank note is stored as null.
        perso.statuts[id] = StatutLocal(statut.code, note?.takeIf { it.isNotBlank() }, Instant.now().toString())
        withContext(Dispatchers.IO) { sauvegarderPerso() }
    }

    override suspend fun etatSources(): List<EtatSource> {
        synchroniser()
        return sources
    }

    override suspend fun communes(): List<Commune> {
        // Le référentiel vient de l'export : au tout premier lancement, il faut l'avoir téléchargé.
        synchroniser()
        return communesCache
    }

    override suspend fun recherches(): List<RechercheSauvegardee> {
        charger()
        // Returns a copy, so callers cannot modify the stored list.
        return perso.recherches.toList()
    }

    override suspend fun creerRecherche(r: RechercheSauvegardee): RechercheSauvegardee = verrou.withLock {
        charger()
        val nouvelle = r.copy(id = UUID.randomUUID().toString())
        // Inserted at the front, so the newest search comes first. Any id passed in is replaced.
        perso.recherches.add(0, nouvelle)
        withContext(Dispatchers.IO) { sauvegarderPerso() }
        nouvelle
    }

    override suspend fun modifierRecherche(id: String, champs: Map<String, Boolean>) = verrou.withLock {
        charger()
        val i = perso.recherches.indexOfFirst { it.id == id }
        if (i >= 0) {
            val r = perso.recherches[i]
            perso.recherches[i] = r.copy(
                notifier = champs["notifier"] ?: r.notifier,
                actif = champs["actif"] ?: r.actif,
            )
            withContext(Dispatchers.IO) { sauvegarderPerso() }
        }
    }

    override suspend fun supprimerRecherche(id: String) = verrou.withLock {
        charger()
        // The file is rewritten even when no search matched.
        perso.recherches.removeAll { it.id == id }
        withContext(Dispatchers.IO) { sauvegarderPerso() }
    }

    /** Recherches actives à notifier. */
    suspend fun recherchesANotifier(): List<RechercheSauvegardee> {
        charger()
        return perso.recherches.filter { it.actif && it.notifier }
    }
}
