package io.garvotor.player

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Deduplicates catalog startup work.
 *
 * The pending Deferred of each request is stored per server, user, stage and
 * parental mode, so identical callers share it rather than starting another request.
 */
object CatalogRequests {
    private data class Key(
        val server: String,
        val user: String,
        val pass: String,
        val stage: String,
        val parental: Boolean,
    )

    /**
     * SupervisorJob keeps one failed request from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pending = HashMap<Key, Deferred<Any>>()

    /** Authenticates Xtream through the shared requests and stores the resulting stream base. */
    suspend fun authenticate(ctx: Context, p: Playlist, xt: Xtream) {
        get(ctx, p, "catalog authentication") {
            // A non-null result from authenticate is treated as failure.
            if (cancellable(xt) { xt.authenticate() } != null) {
                throw IOException("Catalog authentication failed")
            }
            xt.streamBase
        }.also { xt.streamBase = it }
    }

    /**
     * Runs a blocking request; if the calling coroutine is cancelled, the
     * Xtream request is cancelled as well.
     */
    suspend fun <T> cancellable(xt: Xtream, fetch: () -> T): T {
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { xt.cancelRequest() }
            // fetch blocks this thread until it returns; cancellation meanwhile calls
            // cancelRequest.
            continuation.resumeWith(runCatching(fetch))
        }
    }

    fun cancelAll() {
        synchronized(pending) {
            val active = pending.values.toList()
            pending.clear()
            active.forEach { it.cancel() }
        }
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun <T> get(
        ctx: Context,
        p: Playlist,
        stage: String,
        fetch: suspend () -> T,
    ): T {
        // Only the application context is captured, since the shared task may outlive the caller.
        val app = ctx.applicationContext
        val key = Key(p.serverUrl, p.username, p.password, stage, Parental.on)
        val deferred = synchronized(pending) {
            pending[key] ?: scope.async(start = CoroutineStart.LAZY) {
                val started = System.currentTimeMillis()
                try {
                    fetch().also {
                        Diag.event(app, "INFO", "catalog", "$stage OK for ${p.serverName} in ${System.currentTimeMillis() - started}ms")
                    } as Any
                } catch (e: Exception) {
                    Diag.event(app, "WARN", "catalog", "$stage failed for ${p.serverName} in ${System.currentTimeMillis() - started}ms (${e.javaClass.simpleName})")
                    throw e
                }
            }.also { task ->
                pending[key] = task
                task.invokeOnCompletion {
                    // Remove only if the entry is still this task; cancelAll or a later request
                    // may already have replaced it.
                    synchronized(pending) { if (pending[key] === task) pending.remove(key) }
                }
                // Started lazily so the entry and completion handler exist before fetch can
                // finish.
                task.start()
            }
        }
        // Callers sharing a stage must expect the same result type.
        return deferred.await() as T
    }
}
