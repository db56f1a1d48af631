package be.evmeno.data

/**
 * Source unique de données.
 */
interface Depot {
    /** Liste les annonces d'une transaction, triées et filtrées. */
    suspend fun listerAnnonces(
        transaction: String,
        tri: String,
        filtres: Filtres
    ): List<Annonce>

    /** Historique des prix d'une annonce. */
    suspend fun historiquePrix(id: String): List<PrixHistorique>

    /** Rafraîchit les données ; sans effet par défaut. */
    suspend fun rafraichir() {}

    /** Date de génération des données affichées (ISO) ; null par défaut. */
    suspend fun derniereMiseAJour(): String? = null

    /** L'annonce à jour, ou null. */
    suspend fun annonce(id: String): Annonce?

    /** Liste les recherches sauvegardées. */
    suspend fun recherches(): List<RechercheSauvegardee>

    /** Sauve une recherche et renvoie la recherche créée. */
    suspend fun creerRecherche(r: RechercheSauvegardee): RechercheSauvegardee

    /** Met à jour des champs booléens d'une recherche. */
    suspend fun modifierRecherche(id: String, champs: Map<String, Boolean>)

    /**
     * Removes the saved search with this id.
     */
    suspend fun supprimerRecherche(id: String)

    /** Référentiel des communes pour l'autocomplétion. */
    suspend fun communes(): List<Commune>

    /** État des sources. */
    suspend fun etatSources(): List<EtatSource>

    /** Pose le statut perso + note libre. */
    suspend fun changerStatut(id: String, statut: StatutPerso, note: String?)
}
