package be.evmeno.ui.liste

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import be.evmeno.data.Depot
import be.evmeno.data.Filtres
import be.evmeno.data.GitHubActions
import be.evmeno.data.Preferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

/** Alimente l'écran liste à partir du dépôt et des préférences. */
class ListeViewModel(
    private val depot: Depot,
    private val preferences: Preferences,
) : ViewModel() {

    private val _etat = MutableStateFlow(ListeEtat())
    val etat: StateFlow<ListeEtat> = _etat.asStateFlow()

    init {
        // Restaure les réglages mémorisés, charge les données, et suit
        // l'option d'affichage des photos dans la liste.
        viewModelScope.launch {
            val r = preferences.lire()
            _etat.update {
                it.copy(transaction = r.transaction, tri = r.tri, filtres = r.filtres)
            }
            // Runs only after the saved transaction, sort and filters are in the state, so the
            // first load uses them.
            charger()
            // A failed commune lookup is dropped; the listing still loads and communes keeps its
            // previous value.
            runCatching { depot.communes() }
                .onSuccess { c -> _etat.update { it.copy(communes = c) } }
        }
        viewModelScope.launch {
            preferences.flux.collect { r ->
                _etat.update { it.copy(photosEnListe = r.photosEnListe) }
            }
        }
    }

    // Numéro du dernier chargement lancé : seul celui-là écrit son résultat.
    private var dernierChargement = 0

    /** Charge les annonces. Avec [forcer], le dépôt est rafraîchi
     *  avant de relire. */
    fun charger(forcer: Boolean = false) {
        val numero = ++dernierChargement
        viewModelScope.launch {
            _etat.update { it.copy(chargement = true, erreur = null) }
            try {
                // Criteria are read once; a change made during the load starts its own load, and an
                // older load that ends after it is dropped, so it cannot bring back outdated results.
                val e = _etat.value
                // If the refresh throws, listing is skipped and the catch shows the error.
                if (forcer) depot.rafraichir()
                val liste = depot.listerAnnonces(e.transaction, e.tri, e.filtres)
                val maj = depot.derniereMiseAJour()
                if (numero == dernierChargement) {
                    _etat.update { it.copy(chargement = false, annonces = liste, derniereMiseAJour = maj) }
                }
            } catch (ex: Exception) {
                if (numero == dernierChargement) _etat.update {
                    it.copy(chargement = false, erreur = messageErreur(ex))
                }
            }
        }
    }

    /**
     * Lance à la demande une collecte sur GitHub Actions.
     * Renvoie le message à afficher à l'utilisateur.
     */
    suspend fun collecterMaintenant(): String {
        val jeton = preferences.lire().githubToken
        // An empty or whitespace-only token never reaches GitHub.
        if (jeton.isBlank()) {
            return "Ajoute un jeton GitHub dans les paramètres pour lancer une collecte."
        }
        return try {
            GitHubActions.lancerCollecte(jeton)
            "Collecte lancée sur GitHub : les nouvelles annonces arrivent dans " +
                "3 à 5 minutes (tire la liste vers le bas pour actualiser)."
        } catch (e: Exception) {
            "Impossible de lancer la collecte : ${e.message}"
        }
    }

    fun changerTransaction(transaction: String) {
        // Reselecting the current value skips both the save and the reload.
        if (transaction == _etat.value.transaction) return
        // The state changes before charger() so the load reads the new value; saving the
        // preference is not awaited.
        _etat.update { it.copy(transaction = transaction) }
        viewModelScope.launch { preferences.enregistrerTransaction(transaction) }
        charger()
    }

    fun changerFiltres(filtres: Filtres) {
        _etat.update { it.copy(filtres = filtres) }
        viewModelScope.launch { preferences.enregistrerFiltres(filtres) }
        charger()
    }

    /** Définit un nouveau rayon (en km), en conservant le centre en cours. */
    fun definirRayon(km: Double) {
        val f = _etat.value.filtres
        // A radius needs a centre; without one the call does nothing.
        if (f.centreLat == null) return
        // Kept within 0.5–60 km: 100 becomes 60.0 and 0.2 becomes 0.5.
        changerFiltres(f.copy(rayonKm = km.coerceIn(0.5, 60.0)))
    }

    /** Supprime le filtre par rayon autour d'un point. */
    fun retirerRayon() {
        changerFiltres(_etat.value.filtres.copy(centreLat = null, centreLon = null, rayonKm = null))
    }

    /** Définit le centre du filtre par rayon sur un point de la carte. */
    fun definirCentre(lat: Double, lon: Double) {
        val f = _etat.value.filtres
        // Moving the centre keeps the current radius, or 15 km if none is set.
        changerFiltres(f.copy(centreLat = lat, centreLon = lon, rayonKm = f.rayonKm ?: 15.0))
    }

    fun changerTri(tri: String) {
        if (tri == _etat.value.tri) return
        _etat.update { it.copy(tri = tri) }
        viewModelScope.launch { preferences.enregistrerTri(tri) }
        charger()
    }
}

/** Message clair pour l'utilisateur depuis une exception brute (réseau, Supabase…). */
fun messageErreur(e: Exception): String = when (e) {
    is IllegalStateException -> e.message ?: "Erreur"
    is UnknownHostException -> "Pas de connexion Internet, ou URL Supabase incorrecte."
    is SocketTimeoutException -> "Supabase ne répond pas (délai dépassé)."
    is HttpException -> when (e.code()) {
        // Only 401 and 404 get specific hints. Any other HTTP code falls back to a generic message
        // with the code, e.g. 500 gives "Erreur Supabase HTTP 500".
        401 -> "Clé Supabase refusée (401). Vérifie les Paramètres."
        404 -> "Vue introuvable (404) : schema.sql a-t-il été exécuté ?"
        else -> "Erreur Supabase HTTP ${e.code()}"
    }
    else -> e.message ?: e.javaClass.simpleName
}
