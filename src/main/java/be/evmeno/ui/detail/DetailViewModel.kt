/*
 * Loads one listing and its price history from the depot into a single state flow, and patches
 * that state locally after status changes. Loading starts at construction, and effacerMessage
 * clears the one-shot message.
 */
package be.evmeno.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import be.evmeno.data.Depot
import be.evmeno.data.StatutPerso
import be.evmeno.ui.liste.messageErreur
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DetailViewModel(private val depot: Depot, private val id: String) : ViewModel() {

    private val _etat = MutableStateFlow(DetailEtat())
    val etat: StateFlow<DetailEtat> = _etat.asStateFlow()

    init {
        charger()
    }

    fun charger() {
        viewModelScope.launch {
            // Clears the old error for a retry; any listing already shown stays while loading.
            _etat.update { it.copy(chargement = true, erreur = null) }
            try {
                val a = depot.annonce(id)
                // A history failure becomes an empty list, so only a listing failure reaches the
                // catch.
                val h = runCatching { depot.historiquePrix(id) }.getOrDefault(emptyList())
                // A null listing is not an exception: loading ends with a not-found error.
                _etat.update {
                    it.copy(
                        annonce = a,
                        historique = h,
                        chargement = false,
                        erreur = if (a == null) "Annonce introuvable." else null,
                    )
                }
            } catch (e: Exception) {
                _etat.update { it.copy(chargement = false, erreur = messageErreur(e)) }
            }
        }
    }

    fun changerStatut(statut: StatutPerso, note: String?) {
        viewModelScope.launch {
            try {
                depot.changerStatut(id, statut, note)
                // Reflecter le changement immediatement dans l'etat local.
                _etat.update {
                    // Runs only after the depot call succeeds; with no listing loaded, annonce
                    // stays null.
                    it.copy(
                        annonce = it.annonce?.copy(statut = statut.code, note = note),
                        message = "Statut enregistré : ${statut.libelle}",
                    )
                }
            } catch (e: Exception) {
                // Failures go to message rather than erreur, so the loaded screen and its status
                // stay unchanged.
                _etat.update { it.copy(message = messageErreur(e)) }
            }
        }
    }

    fun effacerMessage() = _etat.update { it.copy(message = null) }
}
