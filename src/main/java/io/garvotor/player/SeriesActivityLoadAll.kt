/*
 * Fills the activity's per-playlist cats and grouped maps from three concurrent sources: the
 * stored series cache, a category fetch, and a full-series fetch. After each write the nav is
 * rebuilt, and while curEmpty holds, the first source to deliver content hides the status view and
 * calls openFirst.
 */
package io.garvotor.player

import android.view.View

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Paints cache, ensures category names, then loads the full catalog in the background. */
internal fun SeriesActivity.loadAll(scope: CoroutineScope, playlists: List<Playlist>) {
    // Runs apart from the catalog loads, so the nav may be built before or after they write.
    scope.launch(Dispatchers.IO) {
        Favorites.refresh(this@loadAll)
        withContext(Dispatchers.Main) { buildNav(playlists) }
    }
    for (p in playlists) {
        scope.launch {
            val cached = withContext(Dispatchers.IO) { CatalogStore.seriesCache(this@loadAll, p) }
            cached.cats?.let { cats[p.id] = it }
            cached.grouped?.let { grouped[p.id] = it }
            buildNav(playlists)
            if (curEmpty && !cats[p.id].isNullOrEmpty()) {
                status.visibility = View.GONE
                openFirst(playlists)
            }
            // Launched after the cache step finishes, so the cached maps are already set when this
            // starts.
            launch {
                var ok = false
                try {
                    cats[p.id] = CatalogStore.categories(this@loadAll, p, "series")
                    failed.remove(p.id)
                    buildNav(playlists)
                    if (curEmpty) { status.visibility = View.GONE; openFirst(playlists) }
                    ok = true
                } catch (e: CancellationException) { throw e } catch (e: Exception) {}
                // A thrown fetch leaves the playlist unmarked if cached data exists; any later
                // success removes the mark.
                if (!ok && cats[p.id] == null && grouped[p.id] == null) { failed.add(p.id); buildNav(playlists) }
            }
        }
    }
    // Full catalog in the background.
    scope.launch {
        // Playlists load one after another; an exception marks only that playlist and the loop
        // continues.
        for (p in playlists) {
            var ok = false
            try {
                val g = CatalogStore.series(this@loadAll, p)
                grouped[p.id] = g
                // Uses each group key as both category fields, and only when no category list has
                // arrived.
                if (cats[p.id] == null) cats[p.id] = g.keys.map { Xtream.Category(it, it) }
                failed.remove(p.id)
                buildNav(playlists)
                if (curEmpty) { status.visibility = View.GONE; openFirst(playlists) }
                ok = true
            } catch (e: CancellationException) { throw e } catch (e: Exception) {}
            if (!ok && grouped[p.id] == null) { failed.add(p.id); buildNav(playlists) }
        }
    }
}
