/*
 * Filters the stored playlists to enabled ones, computes their counts on the IO dispatcher, then
 * renders them into the given label.
 */
package io.garvotor.player

import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SettingsActivity.onCreateShowCount(epgLabel: TextView) {
    val playlists = Playlists.load(this@onCreateShowCount).filter { it.enabled }
    val counts = withContext(Dispatchers.IO) { showCounts(this@onCreateShowCount, playlists) }
    SettingsActivity.renderCounts(epgLabel, counts)
}
