/*
 * Loads grouped movies for each playlist in turn, stores the groups and fills in categories from
 * group keys when none exist. A failure on one playlist does not stop the loop.
 */
package io.garvotor.player

import android.view.View
import java.util.concurrent.CancellationException

class FetchGroupsForAll(
    private val activity: MoviesActivity,
    private val playlists: List<Playlist>
) {
    suspend fun execute() {
        for (p in playlists) {
            try {
                val g = CatalogStore.movies(activity, p)
                activity.grouped[p.id] = g
                if (activity.cats[p.id] == null) {
                    // Each group key is passed as both arguments of the category.
                    activity.cats[p.id] = g.keys.map { Xtream.Category(it, it) }
                }
                activity.failed.remove(p.id)
                activity.buildNav(playlists)
                if (activity.curEmpty) {
                    activity.status.visibility = View.GONE
                    activity.openFirst(playlists)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A playlist is marked failed only when no groups were stored for it earlier.
                if (activity.grouped[p.id] == null) {
                    activity.failed.add(p.id)
                    activity.buildNav(playlists)
                }
            }
        }
    }
}
