/*
 * Orders string–series pairs by the series' rating, highest first, by swapping the arguments; the
 * string is never read.
 */
package io.garvotor.player

import java.util.Comparator

class SortSeriesSortedByDescendingRating : Comparator<Any> {
    override fun compare(a: Any, b: Any) =
        compareValues(
            (b as Pair<String, Xtream.Series>).second.rating,
            (a as Pair<String, Xtream.Series>).second.rating,
        )
}
