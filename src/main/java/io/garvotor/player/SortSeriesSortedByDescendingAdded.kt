/*
 * Orders string–series pairs by the series' added value, largest first, by swapping the arguments;
 * the string is never read.
 */
package io.garvotor.player

import java.util.Comparator

class SortSeriesSortedByDescendingAdded : Comparator<Any> {
    override fun compare(a: Any, b: Any) =
        compareValues(
            (b as Pair<String, Xtream.Series>).second.added,
            (a as Pair<String, Xtream.Series>).second.added,
        )
}
