/*
 * Sorts listings by price in the reverse of the supplied comparator's order, by passing the two
 * prices swapped.
 */
package be.evmeno.data

import java.util.Comparator

class DepotLocalPrixDescComparator<T>(val comparator: Comparator<T>) : Comparator<Annonce> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Annonce, b: Annonce): Int =
        (comparator as Comparator<Any?>).compare(b.prix, a.prix)
}
