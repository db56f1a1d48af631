package be.evmeno.data

/** Enregistre une mise à jour du statut personnel d'une annonce. */
internal fun DepotLocal.changerStatutSauvegarde() {
    // Shares one save path with the other edits; changing it changes them all.
    sauvegarderPerso()
}
