/*
 * Downloads the listings feed from url with the shared client and returns the response body as
 * text, raising an error on a non-success HTTP status.
 */
package be.evmeno.data

import okhttp3.Request

/** Télécharge le flux d'annonces sous forme de texte. */
internal suspend fun DepotLocal.texteAnnonces(): String {
    val reponse = client.newCall(Request.Builder().url(url).build()).await()
    if (!reponse.isSuccessful) {
        // The response is closed before throwing so its resources are released.
        reponse.close()
        error("Téléchargement des annonces refusé (HTTP ${reponse.code}). Le dépôt GitHub est-il public et la collecte a-t-elle déjà tourné ?")
    }
    // A missing body gives an empty string rather than null.
    return reponse.body?.string().orEmpty()
}
