/*
 * Fetches a playlist's categories and then rebuilds navigation; cancellation is rethrown, and
 * other failures offer a retry message only when no playlist is current.
 */
package io.garvotor.player

import java.util.concurrent.CancellationException

internal suspend fun GuideActivity.loadCategories(p: Playlist, playlists: List<Playlist>) {
    try {
        LiveCatalog.categories(this, p)
        buildNav(playlists)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (curPlaylist == null) message("${p.serverName}: couldn't refresh categories. Select to retry.") { loadAll() }
    }
}
