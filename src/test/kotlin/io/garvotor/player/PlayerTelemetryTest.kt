package io.garvotor.player

import android.content.Intent
import android.os.Looper
import io.garvotor.player.stubs.Portal
import io.garvotor.player.stubs.StandIns
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class PlayerTelemetryTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Read under the Portal monitor, keyed by DeviceId.installId. A null result means the portal
     * holds no now-playing entry for this device.
     */
    private val playing: JSONObject? get() = synchronized(Portal) { Portal.playing[DeviceId.installId(ctx)] }

    @Before fun up() { StandIns.start(); StandIns.reset() }

    /**
     * Polls up to 100 times, 100 ms apart, so the limit is about 10 s. It idles the main looper
     * before each check and returns the first non-null value. Null keeps it polling, and running
     * out of tries fails the test.
     */
    private fun <T> waitFor(get: () -> T?): T {
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); get()?.let { return it }; Thread.sleep(100) }
        throw AssertionError("timed out")
    }

    @Test fun aPlayReportsNowPlayingThenAHealthLineEveryFiveMinutesAndStopsOnLeaving() {
        val player = Robolectric.buildActivity(PlayerActivity::class.java, Intent(ctx, PlayerActivity::class.java)
            .putExtra("url", "http://iptv.example:8080/live/anna/anna-line/201.ts").putExtra("name", "Sports One")
            .putExtra("live", true).putExtra("w_type", "live").putExtra("w_id", "201")).setup()
        assertEquals("live" to "Sports One", waitFor { playing }.let { it.getString("kind") to it.getString("title") })
        // Advances the looper clock by five minutes so the five-minute health timer fires without
        // a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        val health = waitFor { synchronized(Portal) { Portal.logs.firstOrNull { it.optString("tag") == "health" } } }
        // Decoder, speed and the other readings vary from run to run, so only the shape is
        // matched. The first argument puts the actual message into the failure output.
        assertTrue(health.getString("message"), health.getString("message")
            .matches(Regex("decoder=\\S+ host=iptv\\.example .* · speed=\\S+ need=\\S+ signal=\\S+ thermal=\\S+ storage=\\S+ · Sports One")))
        player.pause().stop()
        // Unit stands in for "gone" because waitFor only returns on a non-null value.
        waitFor { if (playing == null) Unit else null }
    }

    @Test fun theSamePlayIsResentOnlyAfter55SecondsWhileANewTitleGoesStraightThrough() {
        NowPlaying.playing(ctx, "movie", "Alpha")
        waitFor { playing }
        // Clearing the map means any resend shows up as a fresh entry.
        synchronized(Portal) { Portal.playing.clear() }
        NowPlaying.playing(ctx, "movie", "Alpha")
        // A fixed sleep rather than a poll, because the assertion is that nothing arrives.
        Thread.sleep(500)
        assertNull(playing)
        // 56 s moves the clock past the 55 s window, so the same title counts as new again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(56))
        NowPlaying.playing(ctx, "movie", "Alpha")
        waitFor { playing }
        // A different title is not held back, so Beta must show up without any clock change.
        NowPlaying.playing(ctx, "movie", "Beta")
        waitFor { playing?.takeIf { it.getString("title") == "Beta" } }
        NowPlaying.stopped(ctx)
        waitFor { if (playing == null) Unit else null }
    }
}
