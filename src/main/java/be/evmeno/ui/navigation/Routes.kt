package be.evmeno.ui.navigation

/** Itinéraires de navigation. Les paramètres du détail passent dans le chemin. */
object Routes {
    const val PRINCIPAL = "principal?onglet={onglet}"
    const val FILTRES = "filtres"
    const val DETAIL = "detail/{id}"
    const val PARAMETRES = "parametres"
    const val SOURCES = "sources"

    /**
     * Builds concrete paths that must match the DETAIL and PRINCIPAL patterns. For example,
     * principal() yields "principal?onglet=liste".
     */
    fun detail(id: String) = "detail/$id"
    fun principal(onglet: String = "liste") = "principal?onglet=$onglet"
}
