/*
 * Once any pending channelJob finishes, loads each playlist's channels, refreshing nav counts and
 * logging totals.
 */
package io.garvotor.player

import java.util.concurrent.CancellationException

internal suspend fun GuideActivity.loadChannels(playlists: List<Playlist>) {
    channelJob?.join()
    // A failing playlist is skipped silently so that later playlists still load, and only
    // cancellation stops the loop.
    playlists.forEach { p ->
        try {
            when (val loaded = LiveCatalog.channels(this, p, null)) {
                is App.Loaded -> {
                    nav?.updateCounts()
                    Diag.event(this, "INFO", "catalog", "Live totals ready for ${p.serverName}: ${loaded.total} channels")
                }
                else -> {}
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }
}
