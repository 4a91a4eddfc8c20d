package io.garvotor.player

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/**
 * Warms the live and VOD/series catalog caches of every enabled playlist in the
 * background. See [warm].
 */
object Prefetch {

    /**
     * SupervisorJob keeps the scope usable for later warms if one run fails, for example if
     * Playlists.load throws.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    /** Cancels a running warm. */
    @Synchronized fun cancel() { job?.cancel(); job = null }

    @Synchronized fun warm(ctx: Context) {
        // Don't re-launch a warm run while the previous one is still going.
        job?.takeIf { it.isActive }?.let { return }
        // Holding the application context keeps the background job from retaining an Activity.
        val app = ctx.applicationContext
        job = scope.launch {
            val ps = Playlists.load(app).filter { it.enabled }
            // Each fetch is wrapped so one failing fetch can't cancel
            // the rest (supervisorScope).
            supervisorScope {
                // Each playlist gets six concurrent fetches. With no enabled playlists, the run
                // ends at once.
                for (p in ps) {
                    launch { safely { LiveCatalog.categories(app, p) } }
                    launch { safely { CatalogStore.categories(app, p, "vod") } }
                    launch { safely { CatalogStore.categories(app, p, "series") } }
                    launch { safely { LiveCatalog.channels(app, p, null) } }
                    launch { safely { CatalogStore.series(app, p) } }
                    launch { safely { CatalogStore.movies(app, p) } }
                }
            }
        }
    }

    /** Runs [block], rethrowing cancellation and swallowing any other exception. */
    internal suspend fun safely(block: suspend () -> Unit) {
        // Rethrowing cancellation lets cancel() stop in-flight fetches. Swallowing it would keep
        // the coroutine running after a cancel.
        try { block() } catch (ce: CancellationException) { throw ce } catch (_: Exception) {}
    }
}
