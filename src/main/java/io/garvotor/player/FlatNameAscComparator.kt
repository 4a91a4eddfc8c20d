/*
 * Orders movies by name ascending, delegating entirely to the supplied string comparator.
 */
package io.garvotor.player

class FlatNameAscComparator(private val comparator: Comparator<String>) : Comparator<Xtream.Movie> {
    override fun compare(a: Xtream.Movie, b: Xtream.Movie) = comparator.compare(a.name, b.name)
}
