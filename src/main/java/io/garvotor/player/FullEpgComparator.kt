/*
 * Orders Xtream.Programme values by startTs, earliest first; any other element type fails the cast
 * with ClassCastException.
 */
package io.garvotor.player

import kotlin.comparisons.compareValues

class FullEpgComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as Xtream.Programme).startTs, (b as Xtream.Programme).startTs)
    }
}
