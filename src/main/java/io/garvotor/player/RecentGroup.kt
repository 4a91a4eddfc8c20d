package io.garvotor.player

import android.content.Context
import java.net.URI
import java.net.URLEncoder

/**
 * Group a Recently-Watched list by playlist/account (each entry's URL embeds /user/), using the
 * saved playlists, by matching against enabled accounts on the same host.
 */
object RecentGroup {

    /**
     * A blank or malformed URL yields null instead of throwing.
     */
    private fun host(url: String?): String? =
        if (url.isNullOrBlank()) null else runCatching { URI(url).host?.lowercase() }.getOrNull()

    /** The playlist an item came from: an enabled account whose user segment appears in its URL and whose
     *  host matches its server; otherwise the first user match, otherwise the first host match. */
    fun playlistFor(ctx: Context, url: String): Playlist? {
        val pls = Playlists.load(ctx).filter { it.enabled }
        // The username is URL-encoded and wrapped in slashes, so "bob" never matches "/bobby/". A
        // username "a b" is looked for as "/a+b/".
        val byUser = pls.filter { url.contains("/" + URLEncoder.encode(it.username, "UTF-8") + "/") }
        val h = host(url)
        return byUser.firstOrNull { hostMatch(h, it) }
            ?: byUser.firstOrNull()
            ?: pls.firstOrNull { hostMatch(h, it) }
    }

    private fun hostMatch(h: String?, p: Playlist): Boolean {
        if (h == null) return false
        // The item's host may match either the saved server URL or the loaded stream base.
        return host(p.serverUrl) == h || host(App.loaded[p.id]?.streamBase) == h
    }

    /**
     * Build interleaved rows: with more than one group, a [GridRow.Header] (the server name) above
     * each group; a single group stays header-less. [card] maps each item to a [GridRow.Card].
     */
    fun rows(ctx: Context, items: List<Watch.Item>, card: (Watch.Item) -> GridRow.Card): List<GridRow> {
        val pls = Playlists.load(ctx).filter { it.enabled }
        val buckets = LinkedHashMap<String, Pair<String, MutableList<Watch.Item>>>()  // key → (name, items)
        for (item in items) {
            val p = playlistFor(ctx, item.url)
            // Unmatched items share one bucket per host, so items from one unknown server stay
            // together.
            val key = p?.id ?: ("other:" + (host(item.url) ?: "?"))
            val name = p?.serverName ?: host(item.url) ?: "Other"
            buckets.getOrPut(key) { name to mutableListOf() }.second.add(item)
        }
        // Enabled playlists keep their saved order. Buckets with no matching playlist id follow in
        // first-seen order.
        val order = (pls.map { it.id } + buckets.keys.filter { k -> pls.none { it.id == k } }).distinct()
        val groups = order.mapNotNull { k -> buckets[k]?.takeIf { it.second.isNotEmpty() } }
        val showHeaders = groups.size > 1
        val out = ArrayList<GridRow>()
        for (g in groups) {
            if (showHeaders) out.add(GridRow.Header(g.first, g.second.size))
            for (item in g.second) out.add(card(item))
        }
        return out
    }
}
