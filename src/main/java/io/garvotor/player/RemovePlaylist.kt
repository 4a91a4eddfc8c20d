package io.garvotor.player

import android.content.Intent
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Forget a saved playlist. If that was the last playlist, go back to the login screen rather than leaving an
// empty, unusable app.
// If the playlist couldn't be forgotten, it is kept and the user is asked to try again.
suspend fun SettingsActivity.removePlaylist(playlist: Playlist) {
    val appContext = applicationContext
    val released = withContext(Dispatchers.IO) { appContext.forgetPlaylist(playlist) }

    if (!released) {
        Toast.makeText(this, "Could not remove the saved playlist. Check your connection and try again.", Toast.LENGTH_LONG).show()
        return
    }

    // In-memory data is dropped only after the saved copy is gone.
    App.loaded.remove(playlist.id)
    VodMem.movies.remove(playlist.id)
    VodMem.series.remove(playlist.id)
    // The store is reloaded after removal; if it is empty, no playlist is left.
    if (Playlists.load(this).isEmpty()) {
        startActivity(Intent(this, LoginActivity::class.java))
        // finishAffinity closes this task's activities, so Back cannot return to the empty app.
        finishAffinity()
    } else renderPlaylists()
}
