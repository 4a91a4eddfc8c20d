/*
 * Orders strings by their integer value, so "10" comes after "9"; a non-numeric string counts as
 * 0.
 */
package io.garvotor.player

import kotlin.comparisons.compareValues

class SeriesDetailKeyComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as String).toIntOrNull() ?: 0, (b as String).toIntOrNull() ?: 0)
    }
}
