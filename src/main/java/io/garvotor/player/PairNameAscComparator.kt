/*
 * Orders pairs by their movie's name ascending with the supplied comparator; the first element is
 * never compared.
 */
package io.garvotor.player

class PairNameAscComparator(private val comparator: Comparator<String>) : Comparator<Pair<*, Xtream.Movie>> {
    override fun compare(a: Pair<*, Xtream.Movie>, b: Pair<*, Xtream.Movie>) = comparator.compare(a.second.name, b.second.name)
}
