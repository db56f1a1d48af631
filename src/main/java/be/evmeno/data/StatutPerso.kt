/*
 * Pairs each stored status code with the label shown to the user for the statuses a user gives a
 * listing.
 */
package be.evmeno.data

/** Statuts personnels qu'on peut attribuer à une annonce. */
enum class StatutPerso(val code: String, val libelle: String) {
    NOUVEAU("nouveau", "Nouveau"),
    VU("vu", "Vu"),
    INTERESSE("interesse", "Intéressé"),
    CONTACTE("contacte", "Contacté"),
    VISITE_PREVUE("visite_prevue", "Visite prévue"),
    REFUSE("refuse", "Refusé"),
    ;

    companion object {
        /**
         * A null or unmatched code, such as "archive", gives NOUVEAU instead of failing.
         */
        fun depuisCode(code: String?): StatutPerso =
            entries.firstOrNull { it.code == code } ?: NOUVEAU
    }
}
