/*
 * Binds one saved search to an apply callback, giving a no-argument function that applies it when
 * invoked.
 */
package be.evmeno.ui.recherches

import be.evmeno.data.RechercheSauvegardee

/**
 * Action d'application d'une recherche sauvegardée.
 */
internal class AppliquerRechercheAction(
    private val appliquer: (RechercheSauvegardee) -> Unit,
    private val r: RechercheSauvegardee,
) : () -> Unit {
    /**
     * Each invocation passes the same captured search again.
     */
    override fun invoke() { appliquer(r) }
}
