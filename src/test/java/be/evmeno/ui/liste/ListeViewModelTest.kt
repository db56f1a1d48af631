/*
 * Checks under Robolectric that ListeViewModel keeps the latest load's result when an earlier load
 * finishes late. A Depot that delegates to the local one holds the "location" listing until the
 * test releases it. The test switches to "achat" and waits for that list to appear. It then
 * releases the old load and checks that the list still holds only achat results.
 */
package be.evmeno.ui.liste

import android.os.Looper
import be.evmeno.Banc
import be.evmeno.data.Depot
import be.evmeno.data.Filtres
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListeViewModelTest {
    /**
     * Polls the condition and drains the main looper between tries, so work posted there runs. It
     * fails through check after 30 s.
     */
    private fun jusqua(condition: () -> Boolean) {
        val fin = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < fin) { "délai dépassé" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Le chargement des locations finit après celui des achats, lancé ensuite : il n'écrase pas la liste. */
    @Test
    fun unChargementDepasseNEcrasePasLeSuivant() {
        Banc.export()
        val local = Banc.app.depotLocal
        val entre = CompletableDeferred<Unit>()
        val retenu = CompletableDeferred<Unit>()
        // With `by`, every other Depot method goes straight to local; only listerAnnonces is
        // wrapped.
        val depot = object : Depot by local {
            override suspend fun listerAnnonces(transaction: String, tri: String, filtres: Filtres) =
                local.listerAnnonces(transaction, tri, filtres).also {
                    // The local result is already computed; for location the call signals entry,
                    // then suspends until retenu completes.
                    if (transaction == "location") { entre.complete(Unit); retenu.await() }
                }
        }
        val vm = ListeViewModel(depot, Banc.app.preferences)
        // Waits until the location load, which the view model started by itself, is held inside
        // the depot.
        jusqua { entre.isCompleted }
        vm.changerTransaction("achat")
        jusqua { vm.etat.value.annonces.isNotEmpty() && !vm.etat.value.chargement }
        // Only now may the outdated location load try to publish, after the achat list is shown.
        retenu.complete(Unit)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(setOf("achat"), vm.etat.value.annonces.map { it.transaction }.toSet())
    }
}
