/*
 * Checks the text messageErreur returns for each kind of exception. IllegalStateException and
 * IOException keep their own message. Unknown host, timeout, and HTTP 401 and 404 get fixed texts.
 * Other HTTP codes appear inside a generic text, and any other exception falls back to its class
 * name.
 */
package be.evmeno.ui.liste

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class MessageErreurTest {
    /**
     * Builds a Retrofit HttpException with the given status and an empty body, which is all the
     * status-based messages need.
     */
    private fun http(code: Int) = HttpException(Response.error<Any>(code, "".toResponseBody()))

    @Test
    fun messageErreurParGenre() {
        assertEquals("Export introuvable", messageErreur(IllegalStateException("Export introuvable")))
        // An IllegalStateException without a message gives "Erreur".
        assertEquals("Erreur", messageErreur(IllegalStateException()))
        assertEquals("Pas de connexion Internet, ou URL Supabase incorrecte.", messageErreur(UnknownHostException("x.supabase.co")))
        assertEquals("Supabase ne répond pas (délai dépassé).", messageErreur(SocketTimeoutException("timeout")))
        assertEquals("Clé Supabase refusée (401). Vérifie les Paramètres.", messageErreur(http(401)))
        assertEquals("Vue introuvable (404) : schema.sql a-t-il été exécuté ?", messageErreur(http(404)))
        assertEquals("Erreur Supabase HTTP 500", messageErreur(http(500)))
        // UnknownHostException and SocketTimeoutException are IOException subclasses too, yet they
        // get the fixed texts above; a plain IOException keeps its message.
        assertEquals("disque plein", messageErreur(IOException("disque plein")))
        // With no message, the class simple name is shown instead.
        assertEquals("RuntimeException", messageErreur(RuntimeException()))
    }
}
