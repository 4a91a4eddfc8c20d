package io.garvotor.player

import android.content.Context
import kotlinx.coroutines.sync.withPermit

/**
 * Movie / series catalog fetches for a playlist. Every entry point is a
 * **suspend** function and goes through [CatalogRequests.get], keyed by kind and
 * category ("all" when no category is given).
 */
object VodCatalog {

    /**
     * Movies for a playlist. A single category is requested directly; the whole
     * library is fetched under the shared bulk permit so only a bounded number of
     * full-library reads run at once.
     */
    suspend fun movies(
        ctx: Context,
        p: Playlist,
        category: String?
    ): List<Xtream.Movie> =
        CatalogRequests.get(ctx, p, "movies ${category ?: "all"}") {
            val xt = p.xtream()
            // Login finishes before either branch starts, so the bulk permit is only taken once
            // authentication has returned, not held while it runs.
            CatalogRequests.authenticate(ctx, p, xt)
            if (category != null) CatalogRequests.cancellable(xt) { xt.vodStreams(category) }
            else CatalogStore.bulk.withPermit {
                // A null category requests the whole movie library. withPermit releases the permit
                // when the block returns or throws.
                CatalogRequests.cancellable(xt) { xt.vodStreams(null) }
            }
        }

    /**
     * Series for a playlist. Same shape as [movies]: a category is requested on
     * its own, the full list is fetched under the bulk permit.
     */
    suspend fun series(
        ctx: Context,
        p: Playlist,
        category: String?
    ): List<Xtream.Series> =
        CatalogRequests.get(ctx, p, "series ${category ?: "all"}") {
            val xt = p.xtream()
            CatalogRequests.authenticate(ctx, p, xt)
            if (category != null) CatalogRequests.cancellable(xt) { xt.seriesList(category) }
            else CatalogStore.bulk.withPermit {
                // The full series list comes from allSeries rather than seriesList(null), but it
                // waits on the same bulk permit as the full movie read.
                CatalogRequests.cancellable(xt) { xt.allSeries() }
            }
        }
}
