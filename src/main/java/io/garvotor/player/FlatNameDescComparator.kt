/*
 * Orders movies by name descending by swapping the arguments to the supplied comparator.
 */
package io.garvotor.player

class FlatNameDescComparator(private val comparator: Comparator<String>) : Comparator<Xtream.Movie> {
    override fun compare(a: Xtream.Movie, b: Xtream.Movie) = comparator.compare(b.name, a.name)
}
