package io.garvotor.player

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

    // Loads the recently watched movies off the main thread and shows them as grid rows.
    // Results are dropped if the category selection changed while loading.
suspend fun MoviesActivity.showRecent(myPos: Int) {
        val items = withContext(Dispatchers.IO) { Watch.list(this@showRecent, "movie", false) }
        // The selection can change while the list loads, and this check drops the stale result.
        if (myPos != categorySelection) return
        status.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        if (items.isEmpty()) {
            status.text = "Nothing here yet — play a movie and it appears here to continue where you left off"
        }
        // The rows are built on the IO dispatcher.
        val rows = withContext(Dispatchers.IO) {
            RecentGroup.rows(this@showRecent, items) { recentCard(it) }
        }
        // The selection is checked again because building the rows also suspends.
        if (myPos != categorySelection) return
        grid.adapter = SearchGridAdapter(rows)
    }
