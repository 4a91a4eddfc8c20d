package io.garvotor.player

import java.util.concurrent.CancellationException

// Returns true when loading the playlist's channels failed.
internal suspend fun GuideActivity.channelsFailed(p: Playlist) = try {
    // The result is discarded; cancellation rethrows instead of counting as failure.
    LiveCatalog.channels(this, p, null)
    false
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    true
}
