package io.garvotor.player

import android.widget.LinearLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fills the box with the config rails and the user's Continue Watching, in the
 *  given order. The Continue Watching rail only appears if "continue" is in
 *  the order (and where it sits in it). */
suspend fun HomeActivity.populateDiscoveryRails(order: List<String>, box: LinearLayout, cfg: AppConfig?) {
    // The Continue Watching list is read off the main thread, and only when the order includes it.
    val cont = if (order.contains("continue")) {
        withContext(Dispatchers.IO) { loadContinueWatching(this@populateDiscoveryRails) }
    } else emptyList()
    // Views are cleared only after that load returns, so the old rails stay on screen while it
    // runs.
    box.removeAllViews()
    val pls = Playlists.load(this).filter { it.enabled }
    for (key in order) {
        if (key == "continue") {
            if (cont.isNotEmpty()) addRail(box, "Continue Watching", cont.map { railCardContinue(it) })
            continue
        }
        // Keys with no matching config rail, or a null config, add nothing.
        val rail = cfg?.rails?.firstOrNull { it.key == key } ?: continue
        // A rail bound to a panel uses the first playlist of that panel; an unbound rail uses the first playlist.
        val pl = pls.firstOrNull { !rail.panel.isBlank() && it.serverName.startsWith(rail.panel, true) }
            ?: (if (rail.panel.isBlank()) pls.firstOrNull() else null) ?: continue
        val items = rail.items.filterNot { Parental.isAdult(it.name) }
        // A rail left empty by the adult filter is not added, so no header appears without cards.
        if (items.isNotEmpty()) {
            addRail(box, rail.title, items.map { railCardVod(it, rail.kind, pl) })
        }
    }
}
