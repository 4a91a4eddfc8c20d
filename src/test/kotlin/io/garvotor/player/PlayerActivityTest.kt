package io.garvotor.player

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.garvotor.player.stubs.Portal
import io.garvotor.player.stubs.StandIns
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The player against the IPTV and backend stand-ins: ExoPlayer loads over HTTP; there are no decoders. */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val base = "http://iptv.example:8080"
    private val prefs get() = ctx.getSharedPreferences("pstv", 0)
    /**
     * Builds the panel's live stream address for a channel id.
     */
    private fun live(id: String) = "$base/live/anna/anna-line/$id.ts"

    @Before fun setUp() {
        StandIns.start(); StandIns.reset()
        Playlists.save(ctx, listOf(Playlist("p1", "Garvotor Main", base, "anna", "anna-line")))
        portalLogin(ctx)
    }

    private fun start(vararg extras: Pair<String, Any>) = Robolectric.buildActivity(PlayerActivity::class.java,
        Intent(ctx, PlayerActivity::class.java).apply {
            // Strings, ints and booleans become typed extras. Any other value is cast to a list
            // and stored as its items' strings, so a value of another type throws
            // ClassCastException.
            for ((k, v) in extras) when (v) {
                is String -> putExtra(k, v); is Int -> putExtra(k, v); is Boolean -> putExtra(k, v)
                else -> putStringArrayListExtra(k, ArrayList((v as List<*>).map { it.toString() }))
            }
        }).setup()

    /** Fake time passes on the main looper; the playback and loader threads catch up in real time. */
    private fun pass(ms: Long) = repeat((ms / 250).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); Thread.sleep(10)
    }
    private fun until(what: () -> Boolean) {
        // Gives up to 100 polls, 50 ms apart, idling the main looper between them, then asserts
        // once more, so a failure still reports through assertTrue.
        repeat(100) { if (what()) return; Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(what())
    }
    /**
     * Throws if there is no player or no current item.
     */
    private fun PlayerActivity.uri() = player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun liveZapMovesToTheNextChannel() {
        App.zapUrls = listOf(live("101"), live("102"), live("103"))
        App.zapNames = listOf("World News 24", "Business Today", "City Local")
        App.zapNums = listOf("1", "2", "3"); App.zapIcons = listOf("", "", "")
        val a = start("url" to live("101"), "name" to "World News 24", "live" to true, "zap_index" to 0).get()
        until { a.everReady }
        // Channel up moves from zap index 0 to 1. The banner, the now-playing name and the saved
        // last channel all follow.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP))
        assertEquals(live("102"), a.uri())
        assertEquals("Business Today", a.nowName.text.toString())
        assertEquals("2", a.text(R.id.bannerNum))
        assertEquals(live("102"), prefs.getString("last_url", null))
        assertEquals("Business Today", prefs.getString("last_name", null))
    }

    @Test fun arrowsZapOnlyWithTheControlsHiddenAndTheSettingOnAndWrapAround() {
        App.zapUrls = listOf(live("101"), live("102"), live("103"))
        // With no numbers or icons, the zap lists are null and zapping still has to work.
        App.zapNames = listOf("A", "B", "C"); App.zapNums = null; App.zapIcons = null
        val a = start("url" to live("101"), "name" to "A", "live" to true, "zap_index" to 0).get()
        val pv = a.findViewById<androidx.media3.ui.PlayerView>(R.id.playerView)
        pv.showController()
        // While the controller shows, the arrow goes to the controls and the stream stays the
        // same.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(live("101"), a.uri())
        // After hiding, one second of fake time passes before the next key.
        pv.hideController(); pass(1000)
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        // Down from index 0 wraps to the last entry, channel 103.
        assertEquals(live("103"), a.uri())
        prefs.edit().putBoolean("zap_arrows", false).apply()
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        // With zap_arrows off, up no longer changes the channel.
        assertEquals(live("103"), a.uri())
    }

    @Test fun movieShowsItsTitleAndResumes() {
        val a = start("url" to "$base/movie/anna/anna-line/1001.mp4", "name" to "Harbour Run (2019)",
            "w_type" to "movie", "w_id" to "1001", "w_meta" to "1h 42m", "resume" to 1).get()
        until { a.everReady }
        assertEquals("Harbour Run (2019)", a.text(R.id.barTitle))
        assertEquals("1h 42m", a.text(R.id.showInfo))
        // At least 1000 ms is asserted, because playback may already have moved past the resume
        // point.
        assertTrue(a.player!!.currentPosition >= 1000)
    }

    @Test fun positionIsRecordedOnExit() {
        val c = start("url" to "$base/movie/anna/anna-line/1001.mp4", "name" to "Harbour Run",
            "w_type" to "movie", "w_id" to "1001", "w_title" to "Harbour Run", "resume" to 1)
        until { c.get().everReady }
        // The full teardown is what makes the player write the watch record.
        c.pause().stop().destroy()
        until { Watch.list(ctx, "movie").isNotEmpty() }
        val w = Watch.list(ctx, "movie").single()
        // The stored position is at least the 1 s the movie resumed from.
        assertEquals("1001", w.itemId); assertEquals("Harbour Run", w.title); assertTrue(w.position >= 1)
    }

    @Test fun episodeQueuePlaysOnThenHandsOnToTheSeriesPage() {
        val eps = listOf("$base/series/anna/anna-line/501101.mp4", "$base/series/anna/anna-line/501102.mp4")
        val a = start("url" to eps[0], "name" to "E1", "playlist_urls" to eps, "playlist_names" to listOf("E1", "E2"),
            "playlist_metas" to listOf("", ""), "w_type" to "series", "w_id" to "501", "w_ep" to "501101",
            "w_title" to "The Lighthouse Keepers").get()
        until { a.everReady }
        // Fake time is advanced so the first episode can end and the queue moves to E2.
        pass(2500)
        until { a.nowName.text.toString() == "E2" }
        pass(2500)
        // After the last episode, the screen finishes and opens the series page.
        until { a.isFinishing }
        val next = shadowOf(ctx).nextStartedActivity
        assertEquals(SeriesDetailActivity::class.java.name, next.component!!.className)
        assertEquals("p1", next.getStringExtra("playlist")); assertEquals("501", next.getStringExtra("series"))
        // The series page is asked to select the last played episode and to continue
        // automatically.
        assertEquals("501102", next.getStringExtra("auto_ep")); assertTrue(next.getBooleanExtra("auto_next", false))
    }

    @Test fun archiveChannelOpensCatchupHistoryAndReplays() {
        val pl = Playlists.load(ctx).single()
        // A loaded catalogue is injected in which channel 101 has 3 archive days; this is what
        // makes the catch-up row appear.
        App.loaded["p1"] = App.Loaded(pl, emptyList(),
            mapOf("1" to listOf(Xtream.Channel("101", "World News 24", 1, "", "1", archiveDays = 3))), base)
        val a = start("url" to live("101"), "name" to "World News 24", "live" to true).get()
        until { a.everReady }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.catchRow).visibility)
        a.findViewById<View>(R.id.catchHistory).performClick()
        val d = ShadowDialog.getLatestDialog() as CatchupHistoryDialog
        // Depth-first search for the first RecyclerView in the dialog's view tree.
        fun find(v: View): RecyclerView? = v as? RecyclerView ?: (v as? ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val list = find(d.window!!.decorView)!!
        until { (list.adapter?.itemCount ?: 0) > 0 && list.childCount > 0 }
        // Clicks the last row of the history list.
        list.getChildAt(list.childCount - 1).performClick()
        // Expected shape: the timeshift path, a number, a date and time as yyyy-MM-dd:HH-mm, then
        // the channel id. The URI is the failure message.
        assertTrue(a.uri(), a.uri().matches(Regex("$base/timeshift/anna/anna-line/\\d+/\\d{4}-\\d\\d-\\d\\d:\\d\\d-\\d\\d/101.ts")))
        until { a.player!!.playbackState == androidx.media3.common.Player.STATE_READY }
        assertFalse(d.isShowing)
    }

    @Test fun badUrlShowsTheErrorState() {
        val a = start("url" to "$base/movie/anna/anna-line/9999.mp4", "name" to "Missing").get()
        // Ten seconds of fake time let the missing file fail and the error show.
        pass(10_000)
        assertTrue(a.text(R.id.bannerHint), a.text(R.id.bannerHint).startsWith("Can't play this"))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.chanBanner).visibility)
        // The error keeps the screen open with the banner visible instead of finishing.
        assertFalse(a.isFinishing)
    }

    @Test fun failingLiveStreamRetriesThenCountsAsOffAirAfterTwoMinutes() {
        val a = start("url" to live("999"), "name" to "Gone", "live" to true).get()
        pass(10_000)
        assertEquals("Reconnecting…", a.text(R.id.bannerHint))
        // A further 125 s carries the failures past two minutes, when the hint changes to off air.
        pass(125_000)
        assertEquals("Off air — retrying every minute", a.text(R.id.bannerHint))
    }

    @Test fun healthTickerLogsWhilePlaying() {
        val a = start("url" to live("101"), "name" to "World News 24", "live" to true).get()
        until { a.everReady }
        // Runs fake time past 301 s of playback so the health ticker fires.
        pass(301_000)
        // Portal.logs is read under its own lock, since entries are added from other threads.
        until { synchronized(Portal.logs) { Portal.logs.any { it.optString("tag") == "health" } } }
        val line = synchronized(Portal.logs) { Portal.logs.last { it.optString("tag") == "health" } }
        // The health line ends with the playing channel's name.
        assertTrue(line.optString("message"), line.optString("message").endsWith("World News 24"))
    }
}
