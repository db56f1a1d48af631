/*
 * Sorts listings by their first-detection value, largest first; a missing value is compared as an
 * empty string.
 */
package be.evmeno.data

import java.util.Comparator

import kotlin.comparisons.compareValues

class DepotLocalDateDescComparator<T> : Comparator<Annonce> {
    override fun compare(a: Annonce, b: Annonce): Int =
        compareValues(b.premiereDetection ?: "", a.premiereDetection ?: "")
}
