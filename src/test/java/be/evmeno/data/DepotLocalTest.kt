/*
 * Exercises DepotLocal on the exported stub file, with perso.json and the annonces.json cache
 * deleted before each test. synchroniser compares downloaded listings with the known ids and
 * prices in perso.json and returns new listings and price drops. construire builds depots whose
 * HTTP client can be cut off by switching Panne.active. The tests cover the first run, recent and
 * forced syncs, offline fallback to the disk cache, and listing with sorting, price filtering and
 * status merging.
 */
package be.evmeno.data

import android.app.Application
import be.evmeno.Banc
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Sur l'export de stubs/annonces.json ; Application nue : pas de SyncWorker qui écrirait les mêmes fichiers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DepotLocalTest {
    init { Banc.export() }

    /**
     * Personal state and cached export live in filesDir, where the depot reads and writes them.
     */
    private val contexte = RuntimeEnvironment.getApplication()
    private val perso = File(contexte.filesDir, "perso.json")
    private val cache = File(contexte.filesDir, "annonces.json")

    /**
     * No personal state and no cache, so every test starts as a first launch.
     */
    @Before fun partirDeRien() { perso.delete(); cache.delete() }

    /** Coupe le réseau du seul client construit pendant [construire] (OkHttp lit le ProxySelector à sa création). */
    private object Panne : ProxySelector() {
        /**
         * Volatile because requests may run on other threads than the test.
         */
        @Volatile var active = false
        /**
         * The port comes from a socket that is closed at once, so nothing listens there and any
         * connection through this proxy fails.
         */
        private val mort = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", ServerSocket(0).use { it.localPort }))
        /**
         * Flipping active between calls cuts or restores the network for clients built with Panne
         * as their selector.
         */
        override fun select(uri: URI?): List<Proxy> = listOf(if (active) mort else Proxy.NO_PROXY)
        /**
         * Left empty: failed connections are expected while the proxy is active.
         */
        override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
    }

    /**
     * Panne is the default only while DepotLocal is constructed; the previous selector is restored
     * in finally, so other clients and tests keep their network.
     */
    private fun construire(): DepotLocal {
        val avant = ProxySelector.getDefault()
        ProxySelector.setDefault(Panne)
        try { return DepotLocal(contexte) } finally { ProxySelector.setDefault(avant) }
    }

    private fun ids(l: List<Annonce>) = l.map { it.id }

    /**
     * With no perso.json, everything downloaded is recorded as known without being reported, so
     * even a following forced sync returns empty lists.
     */
    @Test
    fun premierLancementInscritToutSansRienSignaler() = runBlocking {
        val depot = DepotLocal(contexte)
        assertEquals(DepotLocal.Nouveautes(emptyList(), emptyList()), depot.synchroniser())
        // Tout est désormais « connu » : une synchro forcée n'annonce toujours rien.
        assertEquals(DepotLocal.Nouveautes(emptyList(), emptyList()), depot.synchroniser(forcer = true))
    }

    /**
     * whise-77812 has a known price but is not in connus, so it still counts as new.
     * immoweb-10874512 goes from 900 to 850 and is the only drop; zimmo and 2ememain are not
     * reported.
     */
    @Test
    fun synchroSignaleNouvellesEtBaissesPuisSauteSiRecente() = runBlocking {
        perso.writeText("""{"connus": ["immoweb-10874512", "zimmo-5521873", "2ememain-m2203345", "immoweb-10544021"],
            "prixConnus": {"immoweb-10874512": 900, "zimmo-5521873": 1250, "2ememain-m2203345": 500, "whise-77812": 345000}}""")
        val depot = DepotLocal(contexte)
        val n = depot.synchroniser(forcer = true)
        assertEquals(setOf("whise-77812", "logicimmo-4410927", "immovlan-vbd90315", "agence-neufchateau-3387"),
            ids(n.nouvelles).toSet())
        assertEquals(listOf("immoweb-10874512" to 900), n.baisses.map { (a, ancien) -> a.id to ancien })
        assertEquals(850, n.baisses.single().first.prix)

        // Synchro récente : rien n'est retéléchargé (le cache effacé n'est pas réécrit).
        assertTrue(cache.delete())
        // Without forcer, a recent sync skips the download, which shows in the deleted cache
        // staying absent.
        assertEquals(DepotLocal.Nouveautes(emptyList(), emptyList()), depot.synchroniser())
        assertFalse(cache.exists())
        // forcer retélécharge ; le prix retenu est le dernier, la baisse n'est pas signalée deux fois.
        assertEquals(DepotLocal.Nouveautes(emptyList(), emptyList()), depot.synchroniser(forcer = true))
        assertTrue(cache.exists())
    }

    @Test
    fun echecDeTelechargementGardeLesDernieresDonnees() = runBlocking {
        val depot = construire()
        // A second depot, left unsynced until the network is cut, to check it reads the disk
        // cache.
        val horsLigne = construire()
        try {
            Panne.active = true
            // Panne is on and nothing is loaded yet, so the IOException escapes synchroniser.
            assertThrows(IOException::class.java) { runBlocking { depot.synchroniser() } }
            Panne.active = false
            // A successful download fills memory and the disk cache.
            depot.synchroniser()
            Panne.active = true
            // Once data is loaded, a failing forced sync returns nothing new instead of throwing,
            // and the 4 location listings stay available.
            assertEquals(DepotLocal.Nouveautes(emptyList(), emptyList()), depot.synchroniser(forcer = true))
            assertEquals(4, depot.listerAnnonces("location", "prix", Filtres()).size)
            // Un nouveau départ hors ligne relit l'export mis en cache sur le disque.
            assertEquals(DepotLocal.Nouveautes(emptyList(), emptyList()), horsLigne.synchroniser(forcer = true))
            assertEquals(3, horsLigne.listerAnnonces("achat", "prix", Filtres()).size)
        } finally {
            Panne.active = false
        }
    }

    @Test
    fun listerAnnoncesFiltreTrieEtFusionneLeStatut() = runBlocking {
        val depot = DepotLocal(contexte)
        assertEquals(listOf("2ememain-m2203345", "immoweb-10874512", "agence-neufchateau-3387", "zimmo-5521873"),
            ids(depot.listerAnnonces("location", "prix", Filtres())))
        assertEquals(listOf("logicimmo-4410927", "whise-77812", "immovlan-vbd90315"),
            ids(depot.listerAnnonces("achat", "prix", Filtres())))
        assertEquals(listOf("whise-77812", "logicimmo-4410927", "immovlan-vbd90315"),
            ids(depot.listerAnnonces("achat", "prix_desc", Filtres())))
        assertEquals(listOf("2ememain-m2203345", "immoweb-10874512"),
            ids(depot.listerAnnonces("location", "prix", Filtres(prixMax = 900))))

        depot.changerStatut("zimmo-5521873", StatutPerso.INTERESSE, "Visiter samedi")
        depot.changerStatut("immoweb-10874512", StatutPerso.VU, "  ")
        val parId = depot.listerAnnonces("location", "prix", Filtres()).associateBy { it.id }
        assertEquals("interesse" to "Visiter samedi", parId.getValue("zimmo-5521873").let { it.statut to it.note })
        assertEquals("vu" to null, parId.getValue("immoweb-10874512").let { it.statut to it.note })
        assertEquals("nouveau" to null, parId.getValue("2ememain-m2203345").let { it.statut to it.note })
    }
}
