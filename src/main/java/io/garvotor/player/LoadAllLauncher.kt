/*
 * Starts the movie screen loads in the given scope: a favorites refresh on IO, one
 * cache-then-fetch category load per playlist, and a grouped-movie fetch for all playlists.
 */
package io.garvotor.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoadAllLauncher(
    private val playlists: List<Playlist>,
    private val activity: MoviesActivity
) {
    suspend fun execute(scope: CoroutineScope) {
        // Launch returns at once, so execute does not wait for any load.
        scope.launch(Dispatchers.IO) {
            LoadGroupsAndRefresh(activity, playlists).execute()
        }

        for (p in playlists) {
            scope.launch {
                LoadPlaylistCategories(activity, playlists, p).execute(this)
            }
        }

        scope.launch {
            FetchGroupsForAll(activity, playlists).execute()
        }
    }
}
