/*
 * Orders movies by added value descending, largest first, by swapping the compareValues arguments.
 */
package io.garvotor.player

class FlatAddedDescComparator : Comparator<Xtream.Movie> {
    override fun compare(a: Xtream.Movie, b: Xtream.Movie) = compareValues(b.added, a.added)
}
