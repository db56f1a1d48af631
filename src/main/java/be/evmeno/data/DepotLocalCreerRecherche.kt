package be.evmeno.data

/** Enregistre la création d'une recherche sauvegardée. */
internal fun DepotLocal.creerRechercheSauvegarde() {
    // Shares one save path with the other edits; changing it changes them all.
    sauvegarderPerso()
}
