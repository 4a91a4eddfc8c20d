package io.garvotor.player

import android.content.Context
import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Server telemetry: crashes and app events go to /api/public/app-log, tagged with the device email
 * and the stable installId.
 *
 * Delivery is silent and best-effort:
 *  - no UI, no toast, nothing in the foreground.
 *  - a line is sent directly first; if that fails it is appended to a small on-disk JSONL queue,
 *    which a retry loop and a network callback drain later.
 *  - the queue is bounded by line count, size and age; the oldest lines are dropped first.
 */
object Diag {
    private const val MAX_LINES = 300          // ring high-water mark; oldest lines dropped past this
    private const val MAX_BYTES = 512 * 1024   // ring cap so a stuck device can't fill /data
    private const val MAX_AGE_MS = 7L * 24 * 3600 * 1000   // 7d retention: drop undeliverable older than this
    private const val QUEUE_FILE = "diag_queue.jsonl"
    private val client = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).callTimeout(6, TimeUnit.SECONDS).build()
    /** Guards all queue-file read/modify/write so concurrent event()/flush can't clobber each other. */
    private val qLock = Any()
    @Volatile private var retrying = false   // ensures only one retry-loop thread at a time
    @Volatile private var netCallback = false
    @Volatile private var flushing = false

    /** Always false: telemetry has no kill switch. */
    private val off get() = false
    /**
     * Keeps everything before the first "/api/" and appends the app-log path.
     */
    private fun url() = "https://portal.example/api/public/app-config".substringBefore("/api/") + "/api/public/app-log"

    fun device(): String = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL} · Android " +
        "${android.os.Build.VERSION.RELEASE} (SDK ${android.os.Build.VERSION.SDK_INT})"

    /** Records and uploads uncaught crashes, then chains into the previous default handler. */
    fun install(app: Context) {
        val ctx = app.applicationContext
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            // Bounded (≤5s): upload must never keep a crashed process alive.
            try {
                val th = Thread { runCatching { if (!off) {
                    val msg = e.message ?: e.javaClass.simpleName
                    // Persisted before the upload attempt so the crash survives even if the 5s
                    // join times out.
                    enqueue(ctx, line(ctx, "FATAL", "crash", msg, Log.getStackTraceString(e)))
                    flush(ctx)
                } } }
                th.start(); th.join(5000)
            } catch (_: Throwable) {}
            // Chains to the previous handler so the platform's normal crash handling still runs.
            prev?.uncaughtException(t, e)
        }
        // Any backlog from a prior outage goes out in the background.
        Thread { runCatching { flush(ctx) } }.start()
        watchNetwork(ctx)
    }

    /** Fire-and-forget event. Best-effort; queued + retried on failure. */
    fun event(ctx: Context, level: String, tag: String, msg: String, stack: String? = null) {
        if (off) return
        val app = ctx.applicationContext
        val l = line(app, level, tag, msg, stack)
        // Network I/O must stay off the main thread.
        Thread { runCatching { deliver(app, l) } }.start()
    }

    private fun line(ctx: Context, level: String, tag: String, msg: String, stack: String?): JSONObject {
        // `at` is snapshotted for age; it is dropped from the wire payload in post().
        return JSONObject()
            .put("email", ctx.getSharedPreferences("pstv", Context.MODE_PRIVATE)
                .getString("portal_email", "").orEmpty())
            .put("installId", DeviceId.installId(ctx))
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("device", device())
            .put("level", level)
            .put("tag", tag)
            .put("message", msg.take(8000))
            .put("stack", (stack ?: "").take(60000))
            .put("at", System.currentTimeMillis())
            .put("qid", "${System.currentTimeMillis()}-${synchronized(qLock) { ++seq }}")
    }

    private var seq = 0L

    /** Single ingest path: try to send, then flush the ring; on failure the line is queued. */
    private fun deliver(ctx: Context, l: JSONObject) {
        // Fast path: try the wire directly; success ⇒ drain any backlog that built up.
        if (post(l)) { flush(ctx); return }
        // Failure (unreachable/non-2xx): persist + arm retry.
        enqueue(ctx, l)
    }

    /** True only on a 2xx response. */
    private fun post(l: JSONObject): Boolean = runCatching {
        // `at`/`qid` are storage-only and stripped here; the line's age is sent instead.
        val now = System.currentTimeMillis()
        // Copies by re-parsing so removing `at`/`qid` leaves the caller's object intact; deliver()
        // enqueues that same object after a failed post, and flush() needs `at` for its age check.
        val wire = JSONObject(l.toString())
        // ageMs is how long the line waited, e.g. at=1,000, now=61,000 gives 60,000. It is clamped
        // at 0 if the clock moved backwards, and is 0 when `at` is absent.
        wire.put("ageMs", (now - wire.optLong("at", now)).coerceAtLeast(0)).apply { remove("at"); remove("qid") }
        client.newCall(Request.Builder().url(url())
            .post(wire.toString().toRequestBody("application/json".toMediaType())).build())
            .execute().use { it.isSuccessful }
    }.getOrDefault(false)

    // ── on-disk JSONL ring ────────────────────────────────────────────────────────────────────

    private fun queueFile(ctx: Context) = File(ctx.filesDir, QUEUE_FILE)

    /** Append + enforce retention (line count + size), then arm the retry loop. */
    private fun enqueue(ctx: Context, l: JSONObject) = runCatching {
        synchronized(qLock) {
            val f = queueFile(ctx)
            val lines = (if (f.exists()) f.readLines() else emptyList<String>())
                .filter { it.isNotBlank() }.toMutableList()
            lines.add(l.toString())
            // Keep only the most recent MAX_LINES and under MAX_BYTES (a single line always stays); drop oldest first.
            while (lines.size > MAX_LINES || (lines.sumOf { it.length + 1 } > MAX_BYTES && lines.size > 1)) {
                lines.removeAt(0)
            }
            f.writeText(lines.joinToString("\n", postfix = "\n"))
        }
        retryLoop(ctx)
    }

    /** One-at-a-time background trickle that keeps trying until the ring drains
        (60s poll, only while a backlog exists, only one instance). */
    private fun retryLoop(ctx: Context) {
        if (retrying) return
        retrying = true
        Thread {
            try {
                while (true) {
                    // flush() deletes the file only when it fully drains, so the loop ends once
                    // the backlog is gone.
                    if (!queueFile(ctx).exists()) break
                    Thread.sleep(60_000)
                    flush(ctx)
                }
            } catch (_: Throwable) { /* will re-arm on next enqueue */ }
            // Cleared on every exit so a later enqueue() can start a new loop.
            retrying = false
        }.apply { isDaemon = true }.start()
    }

    /** Send every queued line oldest-first; delete the file only once it fully drains. On the
        first failure, stop and leave the remainder queued. */
    fun flush(ctx: Context) {
        if (off) return
        // Taken under the queue lock, so two callers can't both start draining it.
        synchronized(qLock) { if (flushing) return; flushing = true }
        runCatching {
            val pending = synchronized(qLock) {
                val f = queueFile(ctx)
                // return@runCatching only leaves the lambda, so `flushing` is still reset below.
                if (!f.exists()) return@runCatching
                f.readLines().filter { it.isNotBlank() }
            }
            if (pending.isEmpty()) return@runCatching
            val now = System.currentTimeMillis()
            val sent = mutableSetOf<String>()
            for (s in pending) {
                val l = runCatching { JSONObject(s) }.getOrNull()
                if (l == null) { sent.add(s); continue }   // corrupt ⇒ drop, don't block the ring
                // Undeliverable past max age is dropped on a flush.
                if (now - l.optLong("at", now) > MAX_AGE_MS) { sent.add(s); continue }
                // Stop at the first failure so the oldest-first order stays intact for the next
                // attempt.
                if (!post(l)) break                         // still down ⇒ keep this + the rest
                sent.add(s)
            }
            if (sent.isEmpty()) return@runCatching
            // Re-read under the lock because enqueue() may have appended while posting ran
            // unlocked. Only lines that were sent or dropped are removed, by exact text, so new
            // lines survive.
            synchronized(qLock) {
                val f = queueFile(ctx)
                val remaining = (if (f.exists()) f.readLines() else emptyList())
                    .filter { it.isNotBlank() && it !in sent }
                if (remaining.isEmpty()) f.delete()
                else f.writeText(remaining.joinToString("\n", postfix = "\n"))
            }
        }
        flushing = false
    }

    /** Arm a default-network callback so the ring is drained when a network becomes available. */
    private fun watchNetwork(ctx: Context) {
        // registerDefaultNetworkCallback needs API 24; the flag keeps repeated install() calls
        // from registering twice.
        if (netCallback || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) return
        runCatching {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            cm.registerDefaultNetworkCallback(object : android.net.ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) {
                    // Wait a few seconds before flushing.
                    Thread { runCatching { Thread.sleep(3000); flush(ctx) } }.start()
                }
            })
            // Set only after registration succeeds, so a failed attempt can be retried.
            netCallback = true
        }
    }
}
