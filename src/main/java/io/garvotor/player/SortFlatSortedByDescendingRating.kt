/*
 * Orders series by rating, highest first; compareValues receives the two series swapped.
 */
package io.garvotor.player

import java.util.Comparator

class SortFlatSortedByDescendingRating : Comparator<Any> {
    override fun compare(a: Any, b: Any) =
        compareValues((b as Xtream.Series).rating, (a as Xtream.Series).rating)
}
