/*
 * Orders pairs by movie rating descending, highest first; the first element is ignored.
 */
package io.garvotor.player

class PairRatingDescComparator : Comparator<Pair<*, Xtream.Movie>> {
    override fun compare(a: Pair<*, Xtream.Movie>, b: Pair<*, Xtream.Movie>) = compareValues(b.second.rating, a.second.rating)
}
