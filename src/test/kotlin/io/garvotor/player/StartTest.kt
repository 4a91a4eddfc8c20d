package io.garvotor.player

import android.content.ComponentCallbacks2
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import io.garvotor.player.stubs.Portal
import io.garvotor.player.stubs.StandIns
import org.json.JSONObject
import org.junit.After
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
import java.time.Duration

/** The launcher's routes and the rules they rest on, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun up() { StandIns.start(); StandIns.reset() }
    @After fun down() = StandIns.reset()

    /** The next activity the app starts within [ms] of running the main looper. */
    private fun started(ms: Long = 10_000): Intent? {
        // Bounded by wall-clock time. Each round advances the looper 100 ms and sleeps 50 ms so
        // background threads can post their results.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    @Test fun newUserSeesTheSplashThenLogin() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Connecting…", a.findViewById<TextView>(R.id.status).text.toString())
        // With no saved playlist, the splash routes to Login.
        assertEquals(LoginActivity::class.java.name, started()?.component?.className)
    }

    @Test fun returningUserGoesToHomeReconciledWithTheLastChannelOnTop() {
        Playlists.add(app, Playlist("p1", "Garvotor Main", "http://old.example", "anna", "anna-line"))
        // With open_last set and a last channel stored, launch also starts the player on that
        // channel.
        app.getSharedPreferences("pstv", 0).edit().putBoolean("open_last", true)
            .putString("last_url", "http://iptv.example:8080/live/anna/anna-line/1.ts").putString("last_name", "News").commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The player is started last, on top of Home.
        val player = started()!!
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals(HomeActivity::class.java.name, started()?.component?.className)
        // The player gets the saved name and is flagged as live.
        assertEquals("News", player.getStringExtra("name"))
        assertTrue(player.getBooleanExtra("live", false))
        // Config mode: the saved server follows the config's URL for that server name.
        assertEquals("http://iptv.example:8080", Playlists.load(app).single().serverUrl)
    }

    @Test fun aSplashClosedBeforeItsRouteStartsNothing() {
        // The splash is torn down before its route fires, so for 4 s no activity must start.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        assertNull(started(4000))
    }

    @Test fun maintenanceStopsAtTheSplashWithTheOperatorsMessage() {
        // Reflection reaches Portal's private config so maintenance mode can be switched on.
        val config = Portal::class.java.getDeclaredField("config").apply { isAccessible = true }
        (config.get(null) as JSONObject).put("maintenance", JSONObject().put("on", true).put("message", "Back at six"))
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val status = a.findViewById<TextView>(R.id.status)
        val end = System.currentTimeMillis() + 8000
        // Polls for up to 8 s for the operator's message to replace the status text.
        while (status.text.toString() != "Back at six" && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50)
        }
        assertEquals("Back at six", status.text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.progress).visibility)
        // In maintenance mode the progress spinner is hidden and no route starts.
        assertNull(started(2500))
    }

    @Test fun portalReconcileTakesTheAccountsLineAndDropsCachedLists() {
        App.config = AppConfig.fetch("https://backend.example/api/public/app-config")
        Playlists.add(app, Playlist("p1", "Garvotor Main", "http://iptv.example:8080", "anna", "old-line"))
        portalLogin(app)
        // A cached movie entry for p1 should not survive the reconcile.
        VodMem.movies["p1"] = VodMem.Entry(emptyList(), emptyMap(), 1L)
        Session.reconcileOnLaunch(app)
        // The saved line's password is replaced with the account's current one, "anna-line".
        assertEquals("anna-line", Playlists.load(app).first { it.username == "anna" }.password)
        assertTrue(VodMem.movies.isEmpty())
    }

    @Test fun memoryTrimDropsTheVodCacheOnlyUnderPressure() {
        val pstv = app as PstvApp
        VodMem.movies["p1"] = VodMem.Entry(emptyList(), emptyMap(), 1L)
        // The moderate, UI-hidden and background levels leave the cache in place.
        for (level in intArrayOf(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE, ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN, ComponentCallbacks2.TRIM_MEMORY_BACKGROUND))
            pstv.onTrimMemory(level)
        assertEquals(1, VodMem.movies.size)
        // TRIM_MEMORY_RUNNING_LOW is the level that clears it.
        pstv.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertTrue(VodMem.movies.isEmpty())
    }
}
