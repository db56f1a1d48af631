package be.evmeno.data

/**
 * Choisit le dépôt actif selon la configuration : Supabase si les réglages sont
 * configurés, sinon le dépôt local. Relit les préférences à chaque appel pour
 * réagir aux changements de réglages.
 */
class DepotRouteur(
    private val preferences: Preferences,
    private val supabase: DepotSupabase,
    private val local: DepotLocal,
) : Depot {
    /**
     * Preferences are read again on every call and the choice is never cached, so a settings
     * change applies to the next call. Two successive calls, such as listing then changing a
     * status, may reach different depots.
     */
    private suspend fun actif(): Depot =
        if (preferences.lire().configure) supabase else local

    /**
     * Each method resolves the depot exactly once, so a single call never mixes both depots.
     */
    override suspend fun rafraichir() = actif().rafraichir()
    override suspend fun derniereMiseAJour() = actif().derniereMiseAJour()
    override suspend fun listerAnnonces(transaction: String, tri: String, filtres: Filtres) =
        actif().listerAnnonces(transaction, tri, filtres)
    override suspend fun annonce(id: String) = actif().annonce(id)
    override suspend fun historiquePrix(id: String) = actif().historiquePrix(id)
    override suspend fun changerStatut(id: String, statut: StatutPerso, note: String?) =
        actif().changerStatut(id, statut, note)
    override suspend fun etatSources() = actif().etatSources()
    override suspend fun communes() = actif().communes()
    override suspend fun recherches() = actif().recherches()
    override suspend fun creerRecherche(r: RechercheSauvegardee) = actif().creerRecherche(r)
    override suspend fun modifierRecherche(id: String, champs: Map<String, Boolean>) =
        actif().modifierRecherche(id, champs)
    override suspend fun supprimerRecherche(id: String) = actif().supprimerRecherche(id)
}
