/*
 * Serves movie and series catalogs for a playlist by checking the in-memory VodMem map first, then
 * VodCache on disk, then the provider through Xtream and VodCatalog. The two cache methods merge
 * memory and disk into one entry, and the other methods build on them, refetching only when data
 * is missing or stale. Each write first checks that the coroutine is still active, so a cancelled
 * request publishes nothing.
 */
package io.garvotor.player

import android.content.Context

import java.io.IOException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore

/**
 * Loads VOD and series catalogs for a playlist, backed by the in-memory
 * [VodMem] entries and the on-disk [VodCache].
 */
object CatalogStore {
    val bulk = Semaphore(1)

    /** True when [at] is set and lies within the last 24 hours. */
    internal fun fresh(at: Long): Boolean = at > 0L && System.currentTimeMillis() - at in 0 until VodCache.TTL_MS

    /**
     * Keeps each part already in memory and loads only the missing parts from disk; a stored time
     * of zero or less counts as missing, so the disk save time is used instead.
     */
    suspend fun movieCache(ctx: Context, p: Playlist): VodMem.Entry<Xtream.Movie> =
        CatalogRequests.get(ctx, p, "movie cache") {
            val old = VodMem.movies[p.id]
            val e = VodMem.Entry(old?.cats ?: VodCache.loadCats(ctx, p, "vod"), old?.grouped ?: VodCache.loadMovies(ctx, p), old?.at?.takeIf { at -> at > 0L } ?: VodCache.savedAt(ctx, p, "vod"))
            coroutineContext.ensureActive(); VodMem.movies[p.id] = e; e
        }

    /**
     * Works the same way as movieCache, using the series map and the "series" cache kind.
     */
    suspend fun seriesCache(ctx: Context, p: Playlist): VodMem.Entry<Xtream.Series> =
        CatalogRequests.get(ctx, p, "series cache") {
            val old = VodMem.series[p.id]
            val e = VodMem.Entry(old?.cats ?: VodCache.loadCats(ctx, p, "series"), old?.grouped ?: VodCache.loadSeries(ctx, p), old?.at?.takeIf { at -> at > 0L } ?: VodCache.savedAt(ctx, p, "series"))
            coroutineContext.ensureActive(); VodMem.series[p.id] = e; e
        }

    suspend fun categories(ctx: Context, p: Playlist, kind: String): List<Xtream.Category> =
        CatalogRequests.get(ctx, p, "$kind categories") {
            val hot = if (kind == "vod") movieCache(ctx, p).cats else seriesCache(ctx, p).cats
            // Cached categories are returned only when the list is non-empty and VodCache still
            // marks it fresh.
            if (!hot.isNullOrEmpty() && VodCache.catsFresh(ctx, p, kind)) return@get hot
            val x = p.xtream()
            val cs: List<Xtream.Category> = CatalogRequests.cancellable(x) { if (kind == "vod") x.vodCategories() else x.seriesCategories() }
            // An empty reply counts as a failure, so it never replaces the saved categories.
            if (cs.isEmpty()) throw IOException("Empty categories")
            coroutineContext.ensureActive(); VodCache.saveCats(ctx, p, kind, cs)
            // Replaces only the categories and keeps the grouped items and their time; with no
            // prior entry the time is 0, which fresh rejects.
            if (kind == "vod") { val old = VodMem.movies[p.id]; VodMem.movies[p.id] = VodMem.Entry(cs, old?.grouped, old?.at ?: 0L) }
            else { val old = VodMem.series[p.id]; VodMem.series[p.id] = VodMem.Entry(cs, old?.grouped, old?.at ?: 0L) }
            cs
        }

    suspend fun movies(ctx: Context, p: Playlist): Map<String, List<Xtream.Movie>> =
        CatalogRequests.get(ctx, p, "movie snapshot") {
            val hot = movieCache(ctx, p)
            // A time of 0, a time in the future, or an age of VodCache.TTL_MS or more fails fresh
            // and forces a full reload.
            if (hot.grouped != null && fresh(hot.at)) return@get hot.grouped!!
            val g = VodCatalog.movies(ctx, p, null).groupBy { it.categoryId }
            if (g.isEmpty()) throw IOException("Empty full catalog")
            // The new snapshot keeps the current categories and is stamped with the current time,
            // so calls within the TTL are served from memory.
            coroutineContext.ensureActive(); VodMem.movies[p.id] = VodMem.Entry(VodMem.movies[p.id]?.cats, g, System.currentTimeMillis()); VodCache.saveMovies(ctx, p, g); g
        }

    suspend fun series(ctx: Context, p: Playlist): Map<String, List<Xtream.Series>> =
        CatalogRequests.get(ctx, p, "series snapshot") {
            val hot = seriesCache(ctx, p)
            if (hot.grouped != null && fresh(hot.at)) return@get hot.grouped!!
            val g = VodCatalog.series(ctx, p, null).groupBy { it.categoryId }
            if (g.isEmpty()) throw IOException("Empty full catalog")
            coroutineContext.ensureActive(); VodMem.series[p.id] = VodMem.Entry(VodMem.series[p.id]?.cats, g, System.currentTimeMillis()); VodCache.saveSeries(ctx, p, g); g
        }
}
