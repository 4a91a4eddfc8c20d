/*
 * Refreshes favorites in the calling context, then switches to the main dispatcher to rebuild the
 * activity's navigation.
 */
package io.garvotor.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadGroupsAndRefresh(
    private val activity: MoviesActivity,
    private val playlists: List<Playlist>
) {
    suspend fun execute() {
        Favorites.refresh(activity)
        withContext(Dispatchers.Main) {
            BuildNavOnMain(activity, playlists).execute()
        }
    }
}
