package be.evmeno.data

/** Enregistre une modification de recherche. */
internal fun DepotLocal.modifierRechercheSauvegarde() {
    // Shares one save path with the other edits; changing it changes them all.
    sauvegarderPerso()
}
