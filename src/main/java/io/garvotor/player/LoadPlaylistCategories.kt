/*
 * Shows one playlist's cached categories and groups right away, then launches a fresh category
 * fetch in the caller's scope.
 */
package io.garvotor.player

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoadPlaylistCategories(
    private val activity: MoviesActivity,
    private val playlists: List<Playlist>,
    private val p: Playlist
) {
    suspend fun execute(scope: CoroutineScope) {
        val cached = withContext(Dispatchers.IO) {
            LoadCachedMovies(activity, p).execute()
        }
        // Null cache parts leave existing entries untouched, so a cache miss never clears loaded
        // data.
        cached.cats?.let { activity.cats[p.id] = it }
        cached.grouped?.let { activity.grouped[p.id] = it }

        activity.buildNav(playlists)

        // An empty cached list does not count, so the status view stays until a fetch supplies
        // categories.
        if (activity.curEmpty && !activity.cats[p.id].isNullOrEmpty()) {
            activity.status.visibility = View.GONE
            activity.openFirst(playlists)
        }

        scope.launch {
            FetchCategories(activity, p, playlists).execute()
        }
    }
}
