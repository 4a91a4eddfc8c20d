/*
 * Orders Xtream.EpisodeX values by episode num, lowest first; any other element type fails the
 * cast.
 */
package io.garvotor.player

import kotlin.comparisons.compareValues

class SeriesDetailNumComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as Xtream.EpisodeX).num, (b as Xtream.EpisodeX).num)
    }
}
