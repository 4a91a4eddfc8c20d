package io.garvotor.player

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Reports what, if anything, this device is playing right now. Fire-and-forget: one POST per play, the same
 *  play re-sent at most every 55 seconds, and a "stop" report when playback ends. Failures are ignored. */
object NowPlaying {
  private val url: String get() = "https://service.example/api/public/app-config".substringBefore("/api/") + "/api/public/app-playing"
  private val client = OkHttpClient.Builder()
      .connectTimeout(4, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).callTimeout(6, TimeUnit.SECONDS).build()
  /**
   * One thread sends reports in call order, so a stop cannot overtake the play before it.
   */
  private val exec = Executors.newSingleThreadExecutor()

  @Volatile private var lastKey: String = ""   // "<kind>|<title>" last reported
  @Volatile private var lastAt: Long = 0L      // elapsedRealtime of last report (or refresh)

  /** Report what's playing. The identical play is re-sent at most every 55 seconds; a changed title always
   *  goes through. */
  fun playing(ctx: Context, kind: String, title: String) {
    // Titles are capped at 160 characters; blank ones are never reported.
    val t = title.trim().take(160); if (t.isEmpty()) return
    val key = "$kind|$t"
    val now = SystemClock.elapsedRealtime()
    // The same play is dropped within 55 s: calls at 0 s, 40 s and 56 s send at 0 s and 56 s.
    if (key == lastKey && now - lastAt < 55_000) return
    lastKey = key; lastAt = now
    send(ctx, kind, t)
  }

  /** Clear. No-op if nothing was reported. */
  fun stopped(ctx: Context) {
    // An empty key means nothing was reported or a stop already went out, so stop is sent once.
    if (lastKey.isEmpty()) return
    lastKey = ""; lastAt = 0L
    send(ctx, "stop", "")
  }

  private fun send(ctx: Context, kind: String, title: String) {
    val app = ctx.applicationContext
    // The outer runCatching covers a rejected execute; the inner one covers JSON and network
    // errors.
    runCatching {
      exec.execute {
        runCatching {
          val body = JSONObject().put("installId", DeviceId.installId(app)).put("kind", kind).put("title", title)
          val req = Request.Builder().url(url).post(body.toString().toRequestBody("application/json".toMediaType())).build()
          client.newCall(req).execute().close()
        }
      }
    }
  }
}
