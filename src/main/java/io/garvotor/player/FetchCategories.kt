/*
 * Fetches vod categories for one playlist, stores them in the activity, clears its failed mark and
 * rebuilds navigation, opening the first entry if nothing is shown yet.
 */
package io.garvotor.player

import android.view.View
import java.util.concurrent.CancellationException

class FetchCategories(
    private val activity: MoviesActivity,
    private val p: Playlist,
    private val playlists: List<Playlist>
) {
    suspend fun execute() {
        try {
            val cs = CatalogStore.categories(activity, p, "vod")
            activity.cats[p.id] = cs
            activity.failed.remove(p.id)
            activity.buildNav(playlists)
            if (activity.curEmpty) {
                activity.status.visibility = View.GONE
                activity.openFirst(playlists)
            }
        } catch (e: CancellationException) {
            // Rethrown so the generic handler below never records a cancelled fetch as a failure.
            throw e
        } catch (e: Exception) {
            // Only mark as failed when nothing has been loaded for this playlist
            if (activity.cats[p.id] == null && activity.grouped[p.id] == null) {
                activity.failed.add(p.id)
                activity.buildNav(playlists)
            }
        }
    }
}
