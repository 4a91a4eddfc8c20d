package io.garvotor.player

import java.util.concurrent.ConcurrentHashMap

/**
 * In-process VOD / series caches, keyed by string. Each entry keeps the category
 * list, the items grouped by category and the time it was stored.
 */
object VodMem {
    /**
     * The at value records when the entry was stored, so readers can judge its age.
     */
    class Entry<T>(val cats: List<Xtream.Category>?, val grouped: Map<String, List<T>>?, val at: Long)
    val movies = ConcurrentHashMap<String, Entry<Xtream.Movie>>()
    val series = ConcurrentHashMap<String, Entry<Xtream.Series>>()

    /**
     * The two maps are cleared one after the other, not atomically.
     */
    fun clear() { movies.clear(); series.clear() }
}
