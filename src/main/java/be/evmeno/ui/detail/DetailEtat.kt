/*
 * Immutable state of one listing's detail screen; it starts loading, with no data, error or
 * message.
 */
package be.evmeno.ui.detail

import be.evmeno.data.Annonce
import be.evmeno.data.PrixHistorique

data class DetailEtat(
    val annonce: Annonce? = null,
    val historique: List<PrixHistorique> = emptyList(),
    val chargement: Boolean = true,
    val erreur: String? = null,
    val message: String? = null,
)
