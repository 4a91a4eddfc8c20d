package io.garvotor.player

import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * "Update Guide / EPG" button handler.
 *
 * Fetches per-service guide counts in parallel off the main thread, then re-enables
 * the button, renders the counts and reports how many services have guide data.
 */
internal suspend fun SettingsActivity.updateEpgCounts(updateEpg: Button, epgLabel: TextView) {
    val list = Playlists.load(this).filter { it.enabled }
    // Fetching runs on IO, and the view updates below run back on the caller's context.
    val counts = withContext(Dispatchers.IO) { allCounts(list, this@updateEpgCounts) }
    updateEpg.isEnabled = true
    updateEpg.text = "↻ Update Guide / EPG"
    SettingsActivity.renderCounts(epgLabel, counts)
    // Null and zero guide counts both count as missing; an empty list reports "all 0 OK".
    val ok = counts.count { (it.second ?: 0) > 0 }
    Toast.makeText(this, if (ok == counts.size) "Guide updated — all $ok services OK"
    else "Guide updated — $ok of ${counts.size} services have data", Toast.LENGTH_SHORT).show()
}
