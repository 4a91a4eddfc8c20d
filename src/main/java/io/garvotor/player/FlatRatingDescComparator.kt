/*
 * Orders movies by rating descending, highest first, by swapping the compareValues arguments.
 */
package io.garvotor.player

class FlatRatingDescComparator : Comparator<Xtream.Movie> {
    override fun compare(a: Xtream.Movie, b: Xtream.Movie) = compareValues(b.rating, a.rating)
}
