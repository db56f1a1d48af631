package be.evmeno.data

/** Sauvegarde les données personnelles après la synchronisation. */
internal fun DepotLocal.synchroniserSauvegarde() {
    // Same save as the manual edits, run once after the sync.
    sauvegarderPerso()
}
