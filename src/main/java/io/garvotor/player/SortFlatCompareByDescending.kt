/*
 * Orders series by name in reverse by handing them to the comparator swapped.
 */
package io.garvotor.player

import java.util.Comparator

class SortFlatCompareByDescending(private val cmp: Comparator<String>) : Comparator<Any> {
    override fun compare(a: Any, b: Any) =
        cmp.compare((b as Xtream.Series).name, (a as Xtream.Series).name)
}
