/*
 * Robolectric tests of Diag's diagnostic reporting: the device line sent when the app starts,
 * crash lines from the default uncaught-exception handler, and the diag_queue.jsonl file that
 * holds lines while the backend is down and is flushed when it comes back. Each test restarts and
 * resets StandIns and clears the static registration flags, so the network watchers register
 * again. It then drives the app and polls the main looper until Portal has logged a line with the
 * wanted tag, and checks that line's fields. The queue test also writes the file by hand to check
 * how a flush treats stale, broken and good lines.
 */
package io.garvotor.player

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import io.garvotor.player.stubs.Portal
import io.garvotor.player.stubs.StandIns
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class DiagTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val queue get() = File(ctx.filesDir, "diag_queue.jsonl")

    @Before fun up() { StandIns.start(); StandIns.reset() }
    // Each test starts as a fresh process would: the network watchers register again.
    @Before fun freshProcess() = listOf(Diag::class.java to "netCallback", DeviceDiag::class.java to "watching")
        .forEach { (c, f) -> c.getDeclaredField(f).run { isAccessible = true; setBoolean(null, false) } }
    /**
     * Restarts StandIns after every test, because two tests stop it partway and a failed assertion
     * would otherwise leave it down for the tests that follow.
     */
    @After fun backUp() { StandIns.start() }

    /**
     * Filters while holding Portal's monitor, so the list is never read while code synchronized on
     * Portal is changing it.
     */
    private fun logged(tag: String) = synchronized(Portal) { Portal.logs.filter { it.optString("tag") == tag } }
    private fun <T> waitFor(get: () -> T?): T {
        // Polls up to 100 times, idling the main looper before each check and sleeping 100 ms
        // after a miss, which gives a condition about ten seconds; the first non-null result is
        // returned.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); get()?.let { return it }; Thread.sleep(100) }
        throw AssertionError("timed out")
    }

    @Test fun splashSendsTheDeviceLineAndCrashesAndEventsQueuedWhileTheBackendIsDownArriveWhenItIsBack() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val device = waitFor { logged("device").firstOrNull() }
        assertEquals(DeviceId.installId(ctx), device.getString("installId"))
        // The device message must carry net, band, thermal, tv, login, server and decoder in that
        // order. Band and tv may contain spaces; the other fields are single tokens.
        assertTrue(device.getString("message"), device.getString("message").matches(Regex("net=\\S+ band=.* thermal=\\S+ tv=.* login=\\S+ server=\\S+ decoder=\\S+")))

        // With StandIns stopped the event cannot be sent, so waiting for the file proves it was
        // queued before the backend returns.
        StandIns.stop()
        Diag.event(ctx, "WARN", "outage", "sent while the backend is down")
        waitFor { queue.takeIf { it.exists() } }
        StandIns.start()
        // Calling onAvailable on every registered callback stands for the network coming back. The
        // queued line must then arrive with no further call, and the file must be deleted once it
        // is drained.
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        assertEquals("sent while the backend is down", waitFor { logged("outage").firstOrNull() }.getString("message"))
        waitFor { queue.takeIf { !it.exists() } }

        // Calls the installed default handler directly, as a crash would. The crash line must
        // carry level FATAL, the exception message, and a stack that names the exception class.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val crash = waitFor { logged("crash").firstOrNull() }
        assertEquals("FATAL" to "boom", crash.getString("level") to crash.getString("message"))
        assertTrue(crash.getString("stack").contains("IllegalStateException"))
    }

    @Test fun aTransportChangeSendsAFreshDeviceLineOnceTheGapHasPassed() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { logged("device").firstOrNull() }
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val eth = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET) }
        // The active network now reports Ethernet, so the fresh device line's net field should
        // read ethernet.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, eth)
        // Moving the clock on five minutes gets past the gap since the first device line; only
        // after that may the capabilities change send a new line.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, eth) }
        waitFor { logged("device").firstOrNull { it.getString("message").startsWith("net=ethernet ") } }
    }

    @Test fun theQueueKeepsTheNewestLinesUnderItsCapsAndAFlushDropsStaleLinesAndStopsAtTheFirstFailure() {
        StandIns.stop()
        repeat(305) { Diag.event(ctx, "INFO", "cap", "line $it") }
        // 305 events with the backend down must leave exactly 300 non-blank lines, the newest
        // ones.
        waitFor { queue.takeIf { it.exists() && it.readLines().filter(String::isNotBlank).size == 300 } }
        // Each big line carries a 60,000-character extra, and the loop waits for each before
        // sending the next. Twelve of them, about 720,000 characters, exceed 512 KiB, so older
        // lines must be dropped, and every short cap line goes.
        repeat(12) { Diag.event(ctx, "INFO", "big", "big $it", "x".repeat(60_000)); waitFor<File> { queue.takeIf { q -> q.readText().contains("big $it") } } }
        assertTrue(queue.length() <= 512 * 1024)
        assertFalse(queue.readText().contains("\"cap\""))

        val now = System.currentTimeMillis()
        fun l(msg: String, at: Long) = JSONObject().put("tag", "flush").put("message", msg).put("at", at).toString()
        // The queue holds an eight-day-old line, an unparsable line and two current lines. A flush
        // with the backend down drops the first two, fails on a and stops there, keeping a and b.
        queue.writeText(listOf(l("old", now - 8L * 24 * 3600 * 1000), "{broken", l("a", now), l("b", now)).joinToString("\n", postfix = "\n"))
        Diag.flush(ctx)
        assertEquals(listOf(l("a", now), l("b", now)), queue.readLines().filter(String::isNotBlank))
        StandIns.start()
        // With the backend back, the flush sends a and then b, and deletes the emptied queue.
        Diag.flush(ctx)
        assertEquals(listOf("a", "b"), logged("flush").map { it.getString("message") })
        assertFalse(queue.exists())
    }
}
