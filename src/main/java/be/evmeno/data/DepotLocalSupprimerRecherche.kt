package be.evmeno.data

/** Enregistre la suppression d'une recherche. */
internal fun DepotLocal.supprimerRechercheSauvegarde() {
    // Shares one save path with the other edits; changing it changes them all.
    sauvegarderPerso()
}
