/*
 * Calls LiveCatalog.cached for every playlist in order, one suspending call after another.
 */
package io.garvotor.player

internal suspend fun GuideActivity.cacheAll(playlists: List<Playlist>) {
    playlists.forEach { playlist ->
        LiveCatalog.cached(this, playlist)
    }
}
