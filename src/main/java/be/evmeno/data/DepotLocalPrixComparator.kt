/*
 * Sorts listings by price, handing each pair of prices to the supplied comparator through an
 * unchecked cast.
 */
package be.evmeno.data

import java.util.Comparator

class DepotLocalPrixComparator<T>(val comparator: Comparator<T>) : Comparator<Annonce> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Annonce, b: Annonce): Int =
        (comparator as Comparator<Any?>).compare(a.prix, b.prix)
}
