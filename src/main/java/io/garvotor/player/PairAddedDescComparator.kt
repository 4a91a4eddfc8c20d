/*
 * Orders pairs by their movie's added value descending; the first element is ignored.
 */
package io.garvotor.player

class PairAddedDescComparator : Comparator<Pair<*, Xtream.Movie>> {
    override fun compare(a: Pair<*, Xtream.Movie>, b: Pair<*, Xtream.Movie>) = compareValues(b.second.added, a.second.added)
}
