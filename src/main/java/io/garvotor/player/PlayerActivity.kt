/*
 * Plays either one URL or a queue of URLs in an ExoPlayer, covering live channel zapping, catch-up
 * timeshift replay, resume and what happens when playback ends. onCreate builds the player with
 * buffer sizes from prefs, attaches listeners, then either loads the queue or calls tune, which
 * resets per-channel state and hands the URL to play. Player errors go to failed: a failed HLS
 * load records its host in hlsBad and retries as TS, a failed live stream goes to retryLive, and
 * anything else shows a held banner. All timed work (the one-second tick, the health ticker,
 * retries and banner hiding) runs on zapHandler; onStart posts it, onStop removes it, and
 * onDestroy clears it and releases the player. shiftStart and cursor are shared by the catch-up
 * keys, refresh and src.
 */
package io.garvotor.player

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.load
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * How long a live stream must keep failing, counted from failSince, before retryLive calls it off
 * air and slows retries to OFF_AIR_RETRY_MS.
 */
private const val OFF_AIR_AFTER_MS = 120_000L

/** Auto-retry interval while off air. */
private const val OFF_AIR_RETRY_MS = 60_000L

/** Live channels (zapping, catch-up), movies (resume) and episode queues (auto-next). */
class PlayerActivity : AppCompatActivity() {
    /**
     * Public so other classes can read it; each use in this class null-checks it because onDestroy
     * sets it back to null.
     */
    var player: ExoPlayer? = null
    /**
     * Set on the first STATE_READY and never reset in this class; record() writes nothing to
     * history until it is true.
     */
    var everReady = false
    /**
     * The analytics listener adds every completed load to this window.
     */
    val loadWin = DeviceDiag.LoadWindow()
    /**
     * Main-looper handler for the tick, health ticker, retries and banner hiding; onDestroy
     * removes everything posted to it.
     */
    val zapHandler = Handler(Looper.getMainLooper())
    lateinit var nowName: TextView
    private lateinit var pv: PlayerView
    private lateinit var bannerHint: TextView
    private lateinit var catchBar: CatchupBar
    private val prefs by lazy { getSharedPreferences("pstv", MODE_PRIVATE) }
    private val sources by lazy { DefaultMediaSourceFactory(this) }
    private val fps = FpsMeter()
    private val health = HealthTickerRunnable(this)
    private var live = false
    private var url = ""                 // the live channel or the first queued item
    private var name = ""
    private var zapIdx = -1
    private var days = 0                 // archive days of the live channel
    private var shiftStart = 0L          // catch-up replay start (epoch s); 0 = live
    /**
     * Catch-up bar selection in epoch seconds, moved with D-pad left/right; a value of 0 or below
     * means nothing is selected. tune, replay and goLive reset it to -1.
     */
    private var cursor = -1L
    /**
     * elapsedRealtime of the first failure in the current run of live failures; 0 means not
     * failing. STATE_READY, tune and replay clear it.
     */
    private var failSince = 0L
    private var guide: List<Xtream.Programme> = emptyList()
    /**
     * When non-empty, the player holds every item as one playlist, and the current index drives
     * titles() and curUrl().
     */
    private var queue: List<String> = emptyList()
    /**
     * Reposts itself every second until onStop removes it.
     */
    private val tick = object : Runnable {
        override fun run() { refresh(); zapHandler.postDelayed(this, 1000) }
    }
    /**
     * Rebuilds the source through src(), so a failed timeshift replay retries with a window that
     * ends at the current time.
     */
    private val retry = Runnable { play(src()) }
    private val hideBanner = Runnable { v<View>(R.id.chanBanner).visibility = View.GONE }

    private fun <T : View> v(id: Int): T = findViewById(id)
    private fun ex(k: String) = intent.getStringExtra(k).orEmpty()
    private fun idOf(u: String) = u.substringAfterLast('/').substringBefore('.')
    /**
     * Formats epoch seconds as a time in the device's own time format.
     */
    private fun hm(ts: Long) = android.text.format.DateFormat.getTimeFormat(this).format(Date(ts * 1000))

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_player)
        pv = v(R.id.playerView); nowName = v(R.id.nowName); bannerHint = v(R.id.bannerHint)
        catchBar = v(R.id.catchBar)
        url = ex("url"); name = ex("name"); live = intent.getBooleanExtra("live", false)
        // Stays -1 when there is no zap list, which turns off zapping in dispatchKeyEvent.
        zapIdx = if (App.zapUrls.isNullOrEmpty()) -1 else intent.getIntExtra("zap_index", -1)
        queue = intent.getStringArrayListExtra("playlist_urls").orEmpty()
        // buffer_secs (default 20) becomes 20000 ms, used below as both the minimum and maximum
        // buffer; start is used for both the initial and the after-rebuffer playback thresholds.
        val buf = prefs.getInt("buffer_secs", 20) * 1000
        val start = prefs.getInt("startbuf_ms", 2500)
        val p = ExoPlayer.Builder(this, PlayerRenderers(this)).setMediaSourceFactory(sources)
            .setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(buf, buf, start, start).build())
            .build()
        player = p; pv.player = p
        pv.controllerShowTimeoutMs = prefs.getInt("ctrl_timeout", 4) * 1000
        // The clock and now-playing boxes show and hide together with the controller.
        pv.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { vis ->
            v<View>(R.id.clockBox).visibility = vis; v<View>(R.id.nowBox).visibility = vis
        })
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) {
                    // Reaching READY resets the failure timer, so the next failure starts a new
                    // off-air count, and clears and hides any held reconnect or error banner.
                    everReady = true; failSince = 0
                    if (bannerHint.text.isNotEmpty()) { bannerHint.text = ""; hideBanner.run() }
                }
                if (state == Player.STATE_ENDED) ended()
            }
            override fun onPlayerError(e: PlaybackException) = failed(e)
            override fun onIsPlayingChanged(playing: Boolean) {
                // The w_type extra wins when present; otherwise the type is "live" or "movie" from
                // the live flag.
                if (playing) NowPlaying.playing(this@PlayerActivity, ex("w_type").ifBlank { if (live) "live" else "movie" }, name)
            }
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                // Items without a local URI are ignored.
                val u = item?.localConfiguration?.uri?.toString() ?: return
                Standalone.notePlaying(this@PlayerActivity, u); DeviceDiag.playerHost = DeviceDiag.hostOf(u)
                // In queue mode each item change refreshes the titles for the new index.
                if (queue.isNotEmpty()) titles(p.currentMediaItemIndex)
            }
        })
        p.addAnalyticsListener(object : AnalyticsListener {
            override fun onLoadCompleted(t: AnalyticsListener.EventTime, info: LoadEventInfo, data: MediaLoadData) =
                loadWin.add(info, data)
            override fun onVideoDecoderInitialized(t: AnalyticsListener.EventTime, decoder: String, at: Long, took: Long) {
                DeviceDiag.playerDecoder = DeviceDiag.decoderLabel(decoder)
            }
        })
        controls()
        if (live) v<View>(R.id.progRow).visibility = View.GONE
        if (queue.isNotEmpty()) {
            // The queue always starts at its first item, at the resume extra (seconds) times 1000
            // ms.
            p.setMediaItems(queue.map { MediaItem.fromUri(it) }, 0, intent.getIntExtra("resume", 0) * 1000L)
            p.prepare(); p.playWhenReady = true
        } else tune(intent.getIntExtra("resume", 0) * 1000L, ex("now"))
    }

    /** Titles, banner and guide for [url], then plays it. */
    private fun tune(startMs: Long = 0, now: String = "") {
        // Clears timeshift, cursor, failure timer and guide so nothing from the previous channel
        // carries over.
        shiftStart = 0; cursor = -1; failSince = 0; guide = emptyList()
        titles(-1)
        v<TextView>(R.id.nowProg).text = now
        v<TextView>(R.id.nextInfo).text = ""
        if (live) {
            prefs.edit().putString("last_url", url).putString("last_name", name).apply()
            // days is only set here for live channels; the catch-up row below shows only when it
            // is above 0.
            days = App.archiveDaysFor(idOf(url))
            v<TextView>(R.id.bannerNum).text = App.zapNums?.getOrNull(zapIdx).orEmpty()
            banner("")
            loadGuide()
        }
        v<View>(R.id.catchRow).visibility = if (days > 0) View.VISIBLE else View.GONE
        play(url, startMs)
    }

    private fun titles(i: Int) {
        // Keeps the current name when the names list is missing or shorter than the queue.
        if (i >= 0) name = intent.getStringArrayListExtra("playlist_names")?.getOrNull(i) ?: name
        val meta = if (i >= 0) intent.getStringArrayListExtra("playlist_metas")?.getOrNull(i).orEmpty() else ex("w_meta")
        v<TextView>(R.id.barTitle).text = name; nowName.text = name; v<TextView>(R.id.bannerName).text = name
        v<TextView>(R.id.showInfo).text = meta
        // The channel icon is used only for live; otherwise the poster extra, and a blank value
        // passes null to load.
        val icon = App.zapIcons?.getOrNull(zapIdx)?.takeIf { live } ?: ex("w_poster")
        v<ImageView>(R.id.nowPoster).load(icon.ifBlank { null })
        v<ImageView>(R.id.chLogo).load(icon.ifBlank { null })
    }

    /**
     * During a replay, builds a timeshift URL from shiftStart up to now; otherwise the plain URL.
     */
    private fun src() = if (shiftStart > 0) shiftUrl(shiftStart, System.currentTimeMillis() / 1000) else url

    private fun play(u: String, startMs: Long = 0) {
        val p = player ?: return
        // HLS is tried only for live, non-timeshift URLs ending in ".ts", when the live_use_ts
        // pref is off, the host is not in hlsBad and the factory supports HLS.
        val hls = live && shiftStart == 0L && u.endsWith(".ts") && !prefs.getBoolean("live_use_ts", false) &&
            DeviceDiag.hostOf(u) !in hlsBad && C.CONTENT_TYPE_HLS in sources.supportedTypes
        p.setMediaItem(MediaItem.fromUri(if (hls) u.dropLast(3) + ".m3u8" else u), startMs)
        p.prepare(); p.playWhenReady = true
    }

    private fun failed(e: PlaybackException) {
        val cur = player?.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()
        // Adding the host to hlsBad makes the next play(src()) pick TS; the return skips retryLive
        // for this error.
        if (cur.endsWith(".m3u8")) { hlsBad += DeviceDiag.hostOf(cur).orEmpty(); return play(src()) }
        if (live) retryLive() else banner("Can't play this: ${e.errorCodeName}", hold = true)
    }

    /** Retries a failed live stream; after OFF_AIR_AFTER_MS it counts as off air. */
    private fun retryLive() {
        val now = SystemClock.elapsedRealtime()
        if (failSince == 0L) failSince = now
        // E.g. first failure at 1,000,000 ms and another at 1,120,000 ms: 120,000 ≥ 120,000, so it
        // is off air and retries every 60 s instead of every 5 s.
        val off = now - failSince >= OFF_AIR_AFTER_MS
        banner(if (off) "Off air — retrying every minute" else "Reconnecting…", hold = true)
        // Removing first keeps repeated failures from stacking several retries.
        zapHandler.removeCallbacks(retry)
        zapHandler.postDelayed(retry, if (off) OFF_AIR_RETRY_MS else 5_000)
    }

    private fun ended() {
        when {
            // A finished replay goes back to live, a live stream that ended is retried, and a
            // series queue opens the series page before this screen finishes.
            shiftStart > 0 -> goLive()
            live -> retryLive()
            ex("w_type") == "series" -> {
                // The queue ran out: the series page picks the episode after the last one played.
                val pl = RecentGroup.playlistFor(this, curUrl())
                if (pl != null) startActivity(Intent(this, SeriesDetailActivity::class.java)
                    .putExtra("playlist", pl.id).putExtra("series", ex("w_id"))
                    .putExtra("name", ex("w_title").ifBlank { name })
                    .putExtra("auto_ep", idOf(curUrl())).putExtra("auto_next", true))
                finish()
            }
            else -> finish()
        }
    }

    /**
     * The current queue item, or url when the queue is empty or the index falls outside it.
     */
    private fun curUrl() = queue.getOrNull(player?.currentMediaItemIndex ?: 0) ?: url

    private fun banner(hint: String, hold: Boolean = false) {
        bannerHint.text = hint
        v<View>(R.id.chanBanner).visibility = View.VISIBLE
        zapHandler.removeCallbacks(hideBanner)
        // With hold the banner stays up until something hides it, such as STATE_READY clearing the
        // hint.
        if (!hold) zapHandler.postDelayed(hideBanner, 4000)
    }

    private fun zap(d: Int) {
        val urls = App.zapUrls ?: return
        // Saves the channel being left before switching away from it.
        record()
        // Wraps both ways, e.g. 10 channels, zapIdx 0, d = -1: (0 - 1 + 10) % 10 = 9.
        zapIdx = (zapIdx + d + urls.size) % urls.size
        url = urls[zapIdx]; name = App.zapNames?.getOrNull(zapIdx).orEmpty()
        tune()
    }

    /** Now and next for the live channel. */
    private fun loadGuide() {
        val id = idOf(url)
        val xt = RecentGroup.playlistFor(this, url)?.xtream() ?: return
        lifecycleScope.launch {
            val rows = withContext(Dispatchers.IO) { runCatching { xt.shortEpg(id) }.getOrDefault(emptyList()) }
            // Drops the result if the user zapped to another channel while the guide was loading.
            if (id != idOf(url)) return@launch
            guide = rows
            val now = System.currentTimeMillis() / 1000
            rows.firstOrNull { it.isNow(now) }?.let { v<TextView>(R.id.nowProg).text = it.title }
            rows.firstOrNull { it.startTs > now }?.let { v<TextView>(R.id.nextInfo).text = "Next: ${hm(it.startTs)} ${it.title}" }
        }
    }

    /** The panel's catch-up URL for [from]..[to] (epoch s) of the live channel. */
    private fun shiftUrl(from: Long, to: Long): String {
        // Needs at least two path segments after "/live/" (user and password); with fewer, the
        // destructuring throws.
        val (u, pw) = url.substringAfter("/live/").split('/')
        val t = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(from * 1000))
        // Duration is in whole minutes rounded up, e.g. a 3601 s window gives (3601 + 59) / 60 =
        // 61; the start is formatted in the device time zone.
        return "${url.substringBefore("/live/")}/timeshift/$u/$pw/${(to - from + 59) / 60}/$t/${idOf(url)}.ts"
    }

    private fun replay(from: Long, to: Long) {
        shiftStart = from; cursor = -1; failSince = 0
        play(shiftUrl(from, to))
    }

    private fun goLive() { shiftStart = 0; cursor = -1; play(url) }

    private fun history() {
        // lateinit lets load() and the dialog callbacks refer to the dialog before it is built.
        lateinit var d: CatchupHistoryDialog
        fun load() {
            d.loading()
            // Without an Xtream source for this URL the dialog goes straight to its failed state.
            val xt = RecentGroup.playlistFor(this, url)?.xtream() ?: return d.failed()
            lifecycleScope.launch {
                val rows = withContext(Dispatchers.IO) { runCatching { xt.archiveEpg(idOf(url)) }.getOrNull() }
                val now = System.currentTimeMillis() / 1000
                if (rows == null) d.failed()
                else d.loaded(CatchupHistory.timeline(rows, days, now), if (shiftStart > 0) position() else now)
            }
        }
        d = CatchupHistoryDialog(this, name, { d.dismiss(); replay(it.startTs, it.stopTs) },
            { d.dismiss(); goLive() }, { load() })
        d.show(); load()
    }

    /**
     * Replay start plus playback seconds, e.g. shiftStart 1000 and 90,000 ms played gives 1090.
     */
    private fun position() = shiftStart + (player?.currentPosition ?: 0) / 1000

    private fun controls() {
        v<View>(R.id.catchHistory).setOnClickListener { history() }
        v<View>(R.id.catchLive).setOnClickListener { goLive() }
        v<View>(R.id.catchRestart).setOnClickListener {
            // In a replay this restarts the replayed window; live, it replays the programme now
            // airing, if the guide has one.
            if (shiftStart > 0) player?.seekTo(0)
            else guide.firstOrNull { it.isNow(System.currentTimeMillis() / 1000) }?.let { replay(it.startTs, it.stopTs) }
        }
        catchBar.setOnKeyListener { _, code, e ->
            val now = System.currentTimeMillis() / 1000
            // Each left or right press moves the cursor 300 s (5 minutes).
            val step = when (code) { KeyEvent.KEYCODE_DPAD_LEFT -> -300L; KeyEvent.KEYCODE_DPAD_RIGHT -> 300L; else -> 0L }
            when {
                e.action != KeyEvent.ACTION_DOWN -> false
                step != 0L -> {
                    // Starts from the existing cursor, else the replay position, else now, then
                    // clamps to the archive, e.g. days = 2 allows now - 172,800 up to now.
                    cursor = ((if (cursor > 0) cursor else position().takeIf { shiftStart > 0 } ?: now) + step)
                        .coerceIn(now - days * 86_400L, now); refresh(); true
                }
                (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) && cursor > 0 -> {
                    // A cursor within 60 s of now goes live; otherwise it replays from the cursor
                    // to now.
                    if (cursor >= now - 60) goLive() else replay(cursor, now); true
                }
                else -> false
            }
        }
        v<View>(R.id.optToggle).setOnClickListener {
            val row = v<LinearLayout>(R.id.playerOptions)
            row.visibility = if (row.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        v<View>(R.id.optAudio).setOnClickListener { tracks(C.TRACK_TYPE_AUDIO, "Audio") }
        v<View>(R.id.optCC).setOnClickListener { tracks(C.TRACK_TYPE_TEXT, "Subtitles") }
        v<TextView>(R.id.optAspect).setOnClickListener { a ->
            val i = (ASPECT.indexOf(pv.resizeMode) + 1) % ASPECT.size
            pv.resizeMode = ASPECT[i]; (a as TextView).text = ASPECT_NAMES[i]
        }
        v<View>(R.id.optSettings).setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
    }

    /** Audio or subtitle track menu; subtitles also offer Off. */
    private fun tracks(type: Int, title: String) {
        val p = player ?: return
        val opts = ArrayList<Opt>()
        // Only tracks the device reports as supported are offered.
        for (g in p.currentTracks.groups) if (g.type == type) for (i in 0 until g.length) if (g.isTrackSupported(i)) {
            val f = g.getTrackFormat(i)
            // The label falls back to the language, then to "Track n" counted by position in the
            // menu.
            opts += Opt(f.label ?: f.language ?: "Track ${opts.size + 1}", g, i)
        }
        val off = type == C.TRACK_TYPE_TEXT
        val labels = (if (off) listOf("Off") else emptyList()) + opts.map { it.label }
        // Only the audio menu can be empty, because subtitles always offer Off.
        if (labels.isEmpty()) return banner("No other $title tracks")
        AlertDialog.Builder(this).setTitle(title).setItems(labels.toTypedArray()) { _, w ->
            val o = opts.getOrNull(if (off) w - 1 else w)
            p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(type, o == null)
                .apply { if (o != null) setOverrideForType(TrackSelectionOverride(o.group.mediaTrackGroup, o.idx)) }
                .build()
        }.show()
    }

    /** The once-a-second refresh: clock, quality, catch-up bar. */
    private fun refresh() {
        val now = System.currentTimeMillis()
        v<TextView>(R.id.clockTime).text = hm(now / 1000)
        v<TextView>(R.id.clockDate).text = SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(Date(now))
        val p = player ?: return
        fps.sample(p)
        // E.g. "1080p · 50fps"; either part is dropped when unknown or 0 fps.
        v<TextView>(R.id.quality).text = listOfNotNull(p.videoFormat?.let { "${it.height}p" },
            fps.fps.takeIf { it > 0 }?.let { "${it}fps" }).joinToString(" · ")
        if (days > 0) {
            val s = now / 1000
            val pos = if (shiftStart > 0) position() else s
            // Window from days back to now, with the current position and the cursor marked.
            catchBar.set(s - days * 86_400L, s, s, pos, cursor)
            v<TextView>(R.id.catchPos).text = hm(pos)
            // Shows minutes behind live during a replay, else "LIVE".
            v<TextView>(R.id.catchDur).text = if (shiftStart > 0) "-${(s - pos) / 60} min" else "LIVE"
        }
    }

    /**
     * Public for the health ticker's log line.
     */
    fun healthHead(p: ExoPlayer): String =
        "decoder=${DeviceDiag.playerDecoder ?: "-"} host=${DeviceDiag.playerHost ?: "-"} " +
            "video=${p.videoFormat?.let { "${it.width}x${it.height}" } ?: "-"} fps=${fps.fps} " +
            "buffer=${p.totalBufferedDuration / 1000}s"

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        if (e.action == KeyEvent.ACTION_DOWN && live && zapIdx >= 0) {
            // When the controller is fully shown, D-pad up/down are left to the controller instead
            // of zapping.
            val arrows = prefs.getBoolean("zap_arrows", true) && !pv.isControllerFullyVisible
            val d = when (e.keyCode) {
                KeyEvent.KEYCODE_CHANNEL_UP -> 1
                KeyEvent.KEYCODE_CHANNEL_DOWN -> -1
                KeyEvent.KEYCODE_DPAD_UP -> if (arrows) 1 else 0
                KeyEvent.KEYCODE_DPAD_DOWN -> if (arrows) -1 else 0
                else -> 0
            }
            // Zap keys are consumed so the view never sees them.
            if (d != 0) { zap(d); return true }
        }
        return super.dispatchKeyEvent(e)
    }

    /** Resume position (or the live channel) into the watch history. */
    private fun record() {
        val p = player ?: return
        val type = ex("w_type")
        // Nothing is recorded without a w_type extra or before playback was ever ready.
        if (type.isBlank() || !everReady) return
        val cur = curUrl()
        // Live entries store the channel id and name with zero position and duration; a queue
        // item's episode id comes from its URL.
        Watch.record(this, type, if (live) idOf(url) else ex("w_id"), if (live) name else ex("w_title").ifBlank { name },
            cur, ex("w_poster"), epId = if (queue.isNotEmpty()) idOf(cur) else ex("w_ep"),
            position = if (live) 0 else (p.currentPosition / 1000).toInt(),
            duration = if (live) 0 else (p.duration.coerceAtLeast(0) / 1000).toInt())
    }

    override fun onStart() {
        super.onStart()
        zapHandler.post(tick)
        // The first health entry comes five minutes after start.
        zapHandler.postDelayed(health, 5 * 60_000L)
    }

    override fun onPause() {
        super.onPause()
        // Saving on pause keeps the resume point even if the activity is then destroyed.
        record()
    }

    override fun onStop() {
        super.onStop()
        zapHandler.removeCallbacks(tick); zapHandler.removeCallbacks(health)
        // Paused on stop; onRestart resumes playback.
        player?.pause()
        NowPlaying.stopped(this)
    }

    override fun onRestart() {
        super.onRestart()
        player?.play()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes every pending tick, health run, retry and banner hide before the player is
        // released.
        zapHandler.removeCallbacksAndMessages(null)
        player?.release(); player = null
    }

    companion object {
        /** Hosts whose live HLS failed; they play TS until Settings resets this. */
        private val hlsBad = HashSet<String>()
        fun resetHlsMemory() = hlsBad.clear()
        /**
         * Order matches ASPECT_NAMES index for index.
         */
        private val ASPECT = intArrayOf(AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM)
        private val ASPECT_NAMES = arrayOf("Fit", "Stretch", "Zoom")
    }
}
