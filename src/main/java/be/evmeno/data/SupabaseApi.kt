/*
 * Declares Retrofit suspend endpoints on the Supabase PostgREST API under rest/v1. They read
 * listings, communes, price history, saved searches and source state, and they write statuses and
 * saved searches. The default query values use PostgREST select and order syntax. Methods that
 * return a decoded body throw on a non-2xx reply, while those that return Response leave the
 * status check to the caller. enregistrerStatut is an upsert: merge-duplicates with
 * on_conflict=annonce_id overwrites the existing row for that listing.
 */
package be.evmeno.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Appels REST PostgREST de Supabase.
 */
interface SupabaseApi {

    // ---------- Annonces ----------

    /** Requête générique sur la vue des annonces. Les filtres sont les paramètres PostgREST. */
    @GET("rest/v1/v_annonces_liste")
    suspend fun annonces(@QueryMap filtres: Map<String, String>): List<Annonce>

    /** Recherche dans un rayon autour d'un point (RPC `annonces_dans_rayon`). */
    @POST("rest/v1/rpc/annonces_dans_rayon")
    suspend fun annoncesDansRayon(
        @Body arguments: Map<String, Double>,
        @QueryMap filtres: Map<String, String>,
    ): List<Annonce>

    /** Référentiel des communes. */
    @GET("rest/v1/communes")
    suspend fun communes(
        @Query("select") select: String = "nom,codes,latitude,longitude",
        @Query("order") ordre: String = "nom.asc",
    ): List<Commune>

    /**
     * annonce_id is passed through unchanged as a PostgREST filter, so it needs an operator, e.g.
     * eq.42. Rows come back oldest first.
     */
    @GET("rest/v1/historique_prix")
    suspend fun historiquePrix(
        @Query("annonce_id") annonceId: String,
        @Query("order") ordre: String = "date.asc",
        @Query("select") select: String = "prix,source,date",
    ): List<PrixHistorique>

    // ---------- Statuts ----------

    @Headers("Prefer: resolution=merge-duplicates,return=minimal")
    @POST("rest/v1/statuts")
    suspend fun enregistrerStatut(
        @Body statut: Statut,
        @Query("on_conflict") conflit: String = "annonce_id",
    ): Response<Unit>

    // ---------- Recherches sauvegardées ----------

    @GET("rest/v1/recherches_sauvegardees")
    suspend fun recherches(
        @Query("select") select: String = "*",
        @Query("order") ordre: String = "cree_le.desc",
    ): List<RechercheSauvegardee>

    /**
     * return=representation makes PostgREST echo the inserted row inside a JSON array, which is
     * why this returns a list.
     */
    @Headers("Prefer: return=representation")
    @POST("rest/v1/recherches_sauvegardees")
    suspend fun creerRecherche(@Body recherche: RechercheSauvegardee): List<RechercheSauvegardee>

    /**
     * id is a PostgREST filter such as eq.<id>, so every row it matches is patched. The body
     * carries only boolean columns.
     */
    @Headers("Prefer: return=minimal")
    @PATCH("rest/v1/recherches_sauvegardees")
    suspend fun modifierRecherche(
        @Query("id") id: String,
        @Body champs: Map<String, Boolean>,
    ): Response<Unit>

    /**
     * Like modifierRecherche, id carries the PostgREST operator. No body is parsed, so check the
     * Response status.
     */
    @DELETE("rest/v1/recherches_sauvegardees")
    suspend fun supprimerRecherche(@Query("id") id: String): Response<Unit>

    // ---------- Divers / État ----------

    @GET("rest/v1/v_etat_sources")
    suspend fun etatSources(@Query("order") ordre: String = "source.asc"): List<EtatSource>

    /** Test de connexion : lit une commune. */
    @GET("rest/v1/communes")
    suspend fun testerConnexion(
        @Query("select") select: String = "nom",
        @Query("limit") limite: Int = 1,
    ): Response<List<Map<String, String>>>
}
