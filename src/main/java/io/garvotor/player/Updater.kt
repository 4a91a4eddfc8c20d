/*
 * Checks a version endpoint for the newest build, downloads an APK into the app cache on a
 * background thread with resume-on-drop and backoff between attempts, and hands the finished file
 * to the system installer. fetchLatest stands alone; downloadAndInstall returns a DownloadHandle
 * whose cancel flag and current Call are shared between the caller and the download thread, which
 * checks the flag before each request, after each read and during backoff. Progress, error and
 * completion callbacks are posted to the UI thread. launchInstaller runs only after a pass marks
 * the download done and the file is non-empty.
 */
package io.garvotor.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * In-app update. Downloads the APK from a fixed URL, reports progress, hands
 * off to the system package installer. No checksum.
 */
object Updater {

    /**
     * Filled from the "versionCode" and "versionName" fields of the version response.
     */
    data class Latest(val code: Int, val name: String)

    /**
     * Keeps everything before "/api/", so only the scheme and host remain; it is recomputed on
     * each access because it is a getter.
     */
    private val base: String
        get() = "https://portal.example/api/public/app-config".substringBefore("/api/")

    /**
     * Used only for the version check; the 120 s call timeout caps the whole request, body
     * included.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .build()

    /** Resumable download client: retries on connection failure, keeps no idle connections. */
    private val dlClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
        .retryOnConnectionFailure(true)
        .build()

    private const val MAX_ATTEMPTS = 6

    /**
     * Any failure yields null, whether network, a non-JSON body or a parse error, and so does a
     * response whose "ok" is false or missing; a missing versionCode becomes 0.
     */
    fun fetchLatest(): Latest? = try {
        client.newCall(Request.Builder().url("$base/api/public/app-version?channel=prod").build())
            .execute().use { r ->
                val j = JSONObject(r.body?.string().orEmpty())
                if (j.optBoolean("ok")) Latest(j.optInt("versionCode"), j.optString("versionName")) else null
            }
    } catch (_: Exception) { null }

    /**
     * Downloads the APK on a background thread, resuming with a Range header
     * after a drop. Gives up after [MAX_ATTEMPTS] attempts in a row that
     * brought no new bytes.
     */
    fun downloadAndInstall(activity: Activity, onProgress: (Int) -> Unit,
                           onError: (String) -> Unit, onDone: () -> Unit = {}): DownloadHandle {
        // Returned to the caller at once; the thread below keeps using the same handle.
        val h = DownloadHandle()
        val app = activity.applicationContext
        Thread {
            // The same file is later shared with the installer through FileProvider.
            val apk = File(activity.cacheDir, "update.apk")
            val url = "https://portal.example/Stream.apk"
            runCatching { apk.delete() }            // every start begins from zero
            val startWall = System.currentTimeMillis()
            var total = -1L
            var downloaded = 0L
            var attempt = 0
            var lastPct = -1
            var lastEmitAt = 0L
            Diag.event(app, "INFO", "updater", "download start ${BuildConfig.VERSION_NAME} (b${BuildConfig.VERSION_CODE}) <- $url")
            // Each iteration is one HTTP attempt; cancellation ends the loop between attempts.
            while (!h.isCanceled()) {
                attempt++
                val rangeAtStart = downloaded
                var done = false
                try {
                    // With "Connection: close" and dlClient's pool of zero idle connections, each
                    // attempt opens a fresh connection.
                    val rb = Request.Builder().url(url).header("Connection", "close")
                    // After 1,000,000 bytes on disk this sends "bytes=1000000-".
                    if (downloaded > 0) rb.header("Range", "bytes=$downloaded-")
                    val call = dlClient.newCall(rb.build())
                    // Published so that DownloadHandle.cancel() can abort a blocking execute or
                    // read.
                    h.current = call
                    if (h.isCanceled()) {   // cancel raced ahead — don't write
                        runCatching { call.cancel() }
                        return@Thread
                    }
                    call.execute().use { resp ->
                        // 416: the saved offset is past the end of the source.
                        // Complete if we already hold the whole file, otherwise
                        // restart from zero on the next pass.
                        if (resp.code == 416) {
                            // With total 5,000,000 and downloaded 5,000,000 the file is complete.
                            // Otherwise the reset makes the pass count as one without progress.
                            if (total in 1..downloaded) { done = true; return@use }
                            downloaded = 0; total = -1
                            runCatching { apk.delete() }
                            throw IOException("HTTP 416 (source changed)")
                        }
                        // Any other non-2xx status throws, is logged below, and leads to a retry.
                        if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                        val body = resp.body ?: throw IOException("empty body")
                        var append = false
                        if (downloaded > 0) {
                            val partial = resp.code == 206
                            val serverStart = if (partial) contentRangeStart(resp.header("Content-Range")) else -1L
                            // For "bytes=1000000-", a Content-Range of "bytes
                            // 1000000-4999999/5000000" appends. A plain 200 resets to zero and
                            // rewrites the file within this same pass.
                            if (partial && serverStart == downloaded) append = true
                            else {
                                downloaded = 0; total = -1; runCatching { apk.delete() }
                                // A range from another offset isn't the file's start: restart from zero on the next pass.
                                if (partial) throw IOException("HTTP 206 at the wrong offset")
                            }
                        }
                        // Stays -1 when the server gives no length, since contentLength() returns
                        // -1 when it is unknown.
                        if (total < 0) total = when {
                            resp.code == 206 -> contentRangeTotal(resp.header("Content-Range"))
                            else -> body.contentLength()
                        }
                        // 256 KB read buffer
                        FileOutputStream(apk, append).use { fos ->
                            val input = body.byteStream()
                            val buf = ByteArray(256 * 1024)
                            var lastLog = System.currentTimeMillis()
                            var lastLogBytes = downloaded
                            while (true) {
                                val n = input.read(buf)
                                if (n == -1) break
                                // Leaves without calling onError; the partial file remains on
                                // disk.
                                if (h.isCanceled()) return@Thread  // canceled: stop without writing more
                                fos.write(buf, 0, n)
                                downloaded += n
                                val now = System.currentTimeMillis()
                                if (total > 0) {
                                    // Example: 2,500,000 of 5,000,000 bytes gives 50.
                                    val pct = (downloaded * 100 / total).toInt()
                                    // Sends at most one update per 300 ms, and only when the
                                    // percentage changes.
                                    if (pct != lastPct && now - lastEmitAt >= 300) {
                                        lastPct = pct; lastEmitAt = now
                                        activity.runOnUiThread { onProgress(pct) }
                                    }
                                }
                                if (now - lastLog >= 5_000) {
                                    // Example: 1,280,000 bytes over 5,000 ms is 256,000 B/s, or
                                    // 250 KB/s.
                                    val kbps = (downloaded - lastLogBytes) * 1000.0 / (now - lastLog) / 1024.0
                                    Diag.event(app, "INFO", "updater",
                                        "progress $downloaded" +
                                            (if (total > 0) "/$total" else "") +
                                            " bytes, ${kbps.toInt()} KB/s " +
                                            "(attempt $attempt)")
                                    lastLog = now; lastLogBytes = downloaded
                                }
                            }
                        }
                        // With an unknown total, reaching end of stream counts as complete. With a
                        // known total, a short stream leaves done false, and the next pass resumes
                        // through Range.
                        if (total <= 0 || downloaded >= total) done = true
                    }
                } catch (e: Exception) {
                    // Cancelling the call makes execute or read throw, so a canceled download
                    // exits here without logging.
                    if (h.isCanceled()) return@Thread
                    Diag.event(app, "WARN", "updater",
                        "stall/err at $downloaded" + (if (total > 0) "/$total" else "") +
                            " attempt $attempt: ${e.message}")
                }
                // Reached after both clean passes and caught exceptions; a 416 with the whole file
                // already on disk also lands here.
                if (done && apk.exists() && apk.length() > 0L) {
                    if (h.isCanceled()) return@Thread
                    val took = (System.currentTimeMillis() - startWall) / 1000
                    Diag.event(app, "INFO", "updater", "download complete ${apk.length()} bytes in ${took}s, $attempt attempt(s)")
                    activity.runOnUiThread {
                        // Skips the callbacks if the activity died while the download ran.
                        if (!activity.isDestroyed && !activity.isFinishing) {
                            onProgress(100)
                            launchInstaller(activity, apk, onError)
                            onDone()
                        }
                    }
                    return@Thread
                }
                // Resetting attempt to 0 means the next pass counts from 1. Six passes in a row
                // without new bytes end the download with onError.
                if (downloaded > rangeAtStart) attempt = 0 else if (attempt >= MAX_ATTEMPTS) {
                    Diag.event(app, "ERROR", "updater", "giving up at $downloaded" +
                        (if (total > 0) "/$total" else "") + " after $attempt attempts")
                    activity.runOnUiThread {
                        if (!activity.isDestroyed && !activity.isFinishing)
                            onError("Update failed after $MAX_ATTEMPTS tries — check your connection and try again.")
                    }
                    return@Thread
                }
                // Backoff is 1 s per attempt, capped at 4 s: after progress attempt is 0, raised
                // to 1, so 1 s; attempt 3 gives 3 s; attempt 5 gives 4 s.
                var slept = 0L; val backoff = (1000L * attempt.coerceAtLeast(1)).coerceAtMost(4_000L)
                // Sleeps in 120 ms slices so a cancel is noticed quickly; a 1,000 ms backoff runs
                // 9 slices, or 1,080 ms.
                while (slept < backoff && !h.isCanceled()) { runCatching { Thread.sleep(120) }; slept += 120 }
            }
        }.start()
        // The handle is returned before any network work has happened.
        return h
    }

    /** Parse total from "bytes start-end/total". */
    private fun contentRangeTotal(h: String?): Long =
        h?.substringAfter('/', "")?.trim()?.toLongOrNull() ?: -1L

    /** Parse the start offset from "bytes start-end/total". */
    private fun contentRangeStart(h: String?): Long =
        h?.substringAfter("bytes ", "")?.substringBefore('-', "")?.trim()?.toLongOrNull() ?: -1L

    /**
     * Called from runOnUiThread, so onError also runs on the UI thread.
     */
    private fun launchInstaller(activity: Activity, apk: File, onError: (String) -> Unit) {
        try {
            if (!apk.exists() || apk.length() == 0L) { onError("Download incomplete — please try again."); return }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !activity.packageManager.canRequestPackageInstalls()) {
                onError("Turn on “allow from this source”, then tap Update again.")
                runCatching {
                    activity.startActivity(Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
                }
                return
            }
            // The authority must match "<package>.fileprovider". getUriForFile throws if the file
            // lies outside the provider's paths, and the catch below reports that through onError.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
            val i = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI; NEW_TASK starts it in
                // its own task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(i)
        } catch (e: Exception) { onError(e.message ?: "Install failed") }
    }

    /**
     * Shared between the caller and the download thread; both fields are volatile so each thread
     * sees the other's writes.
     */
    class DownloadHandle {
        @Volatile private var canceled = false
        @Volatile internal var current: Call? = null
        fun cancel() { canceled = true; runCatching { current?.cancel() } }
        fun isCanceled() = canceled
    }
}
