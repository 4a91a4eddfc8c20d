/*
 * Orders series by added value, largest first, by swapping the arguments.
 */
package io.garvotor.player

import java.util.Comparator

class SortFlatSortedByDescendingAdded : Comparator<Any> {
    override fun compare(a: Any, b: Any) = compareValues((b as Xtream.Series).added, (a as Xtream.Series).added)
}
