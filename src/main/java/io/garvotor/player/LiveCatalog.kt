/*
 * Keeps each playlist's live TV catalog in App.loaded, backed by ChannelCache on disk, and
 * refetches categories or channels when the stored copy is older than fifteen minutes or a refresh
 * is forced. categories and channels each read the cached entry on the IO dispatcher, decide
 * whether it is fresh, then fetch through CatalogRequests.get. They merge the result into the
 * previous entry via save. save re-reads the latest entry under guard before writing, so two
 * overlapping refreshes merge with each other instead of one dropping the other's data.
 */
package io.garvotor.player

import android.content.Context
import java.io.IOException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object LiveCatalog {
    /**
     * Fifteen minutes in milliseconds.
     */
    private const val TTL = 15 * 60_000L
    private val guard = Any()

    /**
     * A zero timestamp means never loaded. A timestamp in the future gives a negative difference
     * and also counts as stale.
     */
    private fun recent(at: Long) = at > 0 && System.currentTimeMillis() - at in 0 until TTL

    // Reloads from the disk cache when nothing is held or the playlist's server or credentials changed.
    fun cached(ctx: Context, p: Playlist): App.Loaded? = synchronized(guard) {
        App.loaded[p.id]?.takeIf {
            it.playlist.serverUrl == p.serverUrl &&
            it.playlist.username == p.username &&
            it.playlist.password == p.password
        } ?: ChannelCache.load(ctx, p)?.also { App.loaded[p.id] = it }
    }

    private fun save(ctx: Context, p: Playlist, f: (App.Loaded?) -> App.Loaded): App.Loaded = synchronized(guard) {
        f(cached(ctx, p)).also {
            App.loaded[p.id] = it
            ChannelCache.save(ctx, p, it)
        }
    }

    suspend fun categories(ctx: Context, p: Playlist, force: Boolean = false): App.Loaded {
        val old = withContext(Dispatchers.IO) { cached(ctx, p) }
        // The cache is served only when it holds categories that were fetched within the TTL.
        if (!force && old != null && old.categories.isNotEmpty() && recent(old.categoriesAt)) return old
        return CatalogRequests.get(ctx, p, "live categories") {
            val x = p.xtream()
            val cats = CatalogRequests.cancellable(x) { x.liveCategories() }
            if (cats.isEmpty()) throw IOException("Empty category response")
            // This runs after the network call, so a request cancelled meanwhile writes nothing to
            // the cache.
            currentCoroutineContext().ensureActive()
            save(ctx, p) { prev ->
                App.Loaded(p, cats, prev?.channelsByCat ?: emptyMap(), prev?.streamBase ?: p.serverUrl,
                    prev?.complete ?: false, System.currentTimeMillis(), prev?.fullAt ?: 0, prev?.categoryAt ?: emptyMap())
            }
        }
    }

    suspend fun channels(ctx: Context, p: Playlist, cat: String?, force: Boolean = false): App.Loaded {
        val old = withContext(Dispatchers.IO) { cached(ctx, p) }
        // A single category is fresh if either the full list or that category loaded recently. For
        // example, fullAt 10:00 and that category at 10:12 give 10:12, which is still fresh at
        // 10:20.
        val scopeAt = if (cat == null) old?.fullAt ?: 0L else max(old?.fullAt ?: 0L, old?.categoryAt?.get(cat) ?: 0L)
        // A full request also needs complete, because entries built only from single categories
        // are partial.
        if (!force && old != null && recent(scopeAt) && (cat != null || old.complete)) return old
        return CatalogRequests.get(ctx, p, "live channels ${cat ?: "all"}") {
            val start = System.currentTimeMillis()
            val x = p.xtream()
            CatalogRequests.authenticate(ctx, p, x)
            val list = CatalogRequests.cancellable(x) { x.liveChannels(cat) }
            // An empty single category is kept, but an empty full list is treated as a failure.
            if (cat == null && list.isEmpty()) throw IOException("Empty full channel response")
            currentCoroutineContext().ensureActive()
            save(ctx, p) { prev ->
                val grouped = if (cat == null) list.groupBy { it.categoryId }.toMutableMap()
                    else (prev?.channelsByCat ?: emptyMap()).toMutableMap().apply { put(cat, list) }
                if (cat == null && prev != null) {
                    // Categories saved after this full fetch started hold newer lists, so they
                    // overwrite the regrouped ones.
                    prev.categoryAt.filterValues { it > start }.keys.forEach { id -> prev.channelsByCat[id]?.let { grouped[id] = it } }
                }
                // Once a full load succeeds, complete stays true. fullAt takes the start time,
                // matching the comparison above.
                App.Loaded(p, prev?.categories ?: emptyList(), grouped, x.streamBase, cat == null || prev?.complete == true,
                    prev?.categoriesAt ?: 0, if (cat == null) start else prev?.fullAt ?: 0,
                    if (cat == null) prev?.categoryAt ?: emptyMap() else (prev?.categoryAt ?: emptyMap()) + (cat to System.currentTimeMillis()))
            }
        }
    }
}
