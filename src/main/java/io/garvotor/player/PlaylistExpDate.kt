/*
 * Authenticates the playlist's xtream client, then reads expDate; any thrown failure yields 0.
 */
package io.garvotor.player

suspend fun Playlist.playlistExpDate(): Long =
    runCatching {
        val xt = xtream()
        xt.authenticate()
        xt.expDate
    }.getOrDefault(0L)
