package be.evmeno.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Santé d'un portail : de quand date le dernier passage ? Si ça s'est mal passé, pourquoi ? */
@Serializable
data class EtatSource(
    val source: String,
    @SerialName("derniere_collecte") val derniereCollecte: String? = null,
    @SerialName("derniere_ok") val derniereOk: Boolean = false,
    val bloque: Boolean = false,
    val erreur: String? = null,
    @SerialName("nb_trouvees") val nbTrouvees: Int = 0,
    @SerialName("nb_nouvelles") val nbNouvelles: Int = 0,
    @SerialName("derniere_reussite") val derniereReussite: String? = null,
    @SerialName("nb_actives") val nbActives: Int = 0,
)
