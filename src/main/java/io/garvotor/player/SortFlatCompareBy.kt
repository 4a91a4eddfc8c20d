package io.garvotor.player

import java.util.Comparator

// Orders series by name with the given name comparator.
class SortFlatCompareBy(private val cmp: Comparator<String>) : Comparator<Any> {
    /**
     * Elements must be Xtream.Series, or the cast throws ClassCastException.
     */
    override fun compare(a: Any, b: Any) =
        cmp.compare((a as Xtream.Series).name, (b as Xtream.Series).name)
}
