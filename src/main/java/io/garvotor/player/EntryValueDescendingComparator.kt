package io.garvotor.player

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Orders map entries by value, largest first. */
class EntryValueDescendingComparator<K> : Comparator<Map.Entry<K, Long>> {
    /**
     * Arguments are swapped (b, a), so larger values sort first.
     */
    override fun compare(a: Map.Entry<K, Long>, b: Map.Entry<K, Long>): Int = compareValues(b.value, a.value)
}
