package be.evmeno.data

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** Exécute l'appel sans bloquer et renvoie la réponse ; l'annulation de la coroutine annule l'appel. */
suspend fun Call.await(): Response = suspendCancellableCoroutine { suite ->
    suite.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) = suite.resume(response)
        override fun onFailure(call: Call, e: IOException) = suite.resumeWithException(e)
    })
}
