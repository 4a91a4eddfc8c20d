/*
 * Reverse name order for string–series pairs: the comparator gets the second pair first, so larger
 * names lead.
 */
package io.garvotor.player

import java.util.Comparator

class SortSeriesCompareByDescending(private val cmp: Comparator<String>) : Comparator<Any> {
    override fun compare(a: Any, b: Any) =
        cmp.compare((b as Pair<String, Xtream.Series>).second.name, (a as Pair<String, Xtream.Series>).second.name)
}
