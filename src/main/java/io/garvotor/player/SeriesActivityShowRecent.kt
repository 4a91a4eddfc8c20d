package io.garvotor.player

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Rebuilds the Recent rail from the watch history.
internal suspend fun SeriesActivity.showRecent(selection: Int) {
    // The read runs off the main thread, so the user may change category before it returns.
    val items = withContext(Dispatchers.IO) { Watch.list(this@showRecent, "series", false) }
    if (selection != categorySelection) return // a slow read must not paint over something else
    status.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    if (items.isEmpty()) {
        status.text = "Nothing here yet — play an episode and it appears here to continue"
    }
    val rows = withContext(Dispatchers.IO) {
        RecentGroup.rows(this@showRecent, items) { recentCard(it) }
    }
    // Building rows also suspends, so the selection is checked again before replacing the adapter.
    if (selection != categorySelection) return
    grid.adapter = SearchGridAdapter(rows)
}
