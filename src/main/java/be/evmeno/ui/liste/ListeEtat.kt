package be.evmeno.ui.liste

import be.evmeno.data.Annonce
import be.evmeno.data.Commune
import be.evmeno.data.Filtres

/** État de l'écran liste, porté par le ViewModel. */
data class ListeEtat(
    val transaction: String = "location",
    val tri: String = "recent",
    val filtres: Filtres = Filtres(),
    val annonces: List<Annonce> = emptyList(),
    val communes: List<Commune> = emptyList(),
    val chargement: Boolean = false,
    val erreur: String? = null,
    val photosEnListe: Boolean = true,
    val derniereMiseAJour: String? = null,
)
