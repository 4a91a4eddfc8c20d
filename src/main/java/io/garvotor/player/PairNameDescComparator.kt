/*
 * Orders pairs by movie name descending by swapping arguments to the supplied comparator; the
 * first element is unused.
 */
package io.garvotor.player

class PairNameDescComparator(private val comparator: Comparator<String>) : Comparator<Pair<*, Xtream.Movie>> {
    override fun compare(a: Pair<*, Xtream.Movie>, b: Pair<*, Xtream.Movie>) = comparator.compare(b.second.name, a.second.name)
}
