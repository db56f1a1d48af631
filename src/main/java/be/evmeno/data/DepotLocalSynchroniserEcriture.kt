package be.evmeno.data

/** Écrit le texte téléchargé des annonces dans le fichier d'export. */
internal fun DepotLocal.ecrireExport(texte: String) {
    // Replaces the whole file rather than appending, encoded as UTF-8.
    fichierExport.writeText(texte)
}
