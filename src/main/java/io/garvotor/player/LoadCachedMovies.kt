/*
 * Returns the cached movie entry for one playlist from CatalogStore.
 */
package io.garvotor.player

class LoadCachedMovies(
    private val activity: MoviesActivity,
    private val p: Playlist
) {
    suspend fun execute(): VodMem.Entry<Xtream.Movie> {
        return CatalogStore.movieCache(activity, p)
    }
}
