package io.garvotor.player

import android.content.Context

// Drop a stored playlist from Saved Playlists and, if that worked, from the playlist store. Returns true on
// success; otherwise the playlist store is left intact.
suspend fun Context.forgetPlaylist(playlist: Playlist): Boolean {
    val ok = SavedPlaylists.forget(this, playlist)
    // The playlist leaves the store only once Saved Playlists confirms; otherwise it stays.
    if (ok) Playlists.remove(this, playlist.id)
    return ok
}
