package be.evmeno.ui.liste

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.HttpException

/** Message clair pour l'utilisateur depuis une exception brute (réseau, Supabase…). */
fun messageErreur(e: Exception): String = when (e) {
    is IllegalStateException -> e.message ?: "Erreur"
    is UnknownHostException -> "Pas de connexion Internet, ou URL Supabase incorrecte."
    is SocketTimeoutException -> "Supabase ne répond pas (délai dépassé)."
    is HttpException -> when (e.code()) {
        // Only 401 and 404 get specific hints. Any other HTTP code falls back to a generic message
        // with the code, e.g. 500 gives "Erreur Supabase HTTP 500".
        401 -> "Clé Supabase refusée (401). Vérifie les Paramètres."
        404 -> "Vue introuvable (404) : schema.sql a-t-il été exécuté ?"
        else -> "Erreur Supabase HTTP ${e.code()}"
    }
    else -> e.message ?: e.javaClass.simpleName
}
