/*
 * Orders pairs of a string and a series by the series name using the given comparator, ignoring
 * the string.
 */
package io.garvotor.player

import java.util.Comparator

class SortSeriesCompareBy(private val cmp: Comparator<String>) : Comparator<Any> {
    override fun compare(a: Any, b: Any) =
        cmp.compare((a as Pair<String, Xtream.Series>).second.name, (b as Pair<String, Xtream.Series>).second.name)
}
